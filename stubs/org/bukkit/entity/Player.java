// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

/**
 * A player of the stand-in server. The host sets the public state from its console lines.
 */
public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    public final Set<String> permissions = new HashSet<>();
    public final Set<String> metadata = new HashSet<>();
    public final Set<PotionEffectType> potionEffects = new HashSet<>();
    public boolean op;
    public boolean online;
    public boolean playedBefore;
    public Location location;
    public Player killer;
    public EntityDamageEvent lastDamageCause;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // Offline-mode servers derive the UUID from the name in the same way.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = new Location(new World("world"), 0.5, 64, 0.5);
    }

    @Override public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    @Override public void sendMessage(String message) { server.print("[to " + name + "] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(Server.legacy(message)); }
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
    public boolean isOp() { return op; }
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public void transfer(String host, int port) { server.print("[transfer] " + name + " -> " + host + ":" + port); }
    public boolean isOnline() { return online; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean hasMetadata(String key) { return metadata.contains(key); }
    public Player getKiller() { return killer; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public PlayerInventory getInventory() { return inventory; }
    public boolean hasPotionEffect(PotionEffectType type) { return potionEffects.contains(type); }
    /** The text on this player's death screen; the plugin finds this method by reflection. */
    public void sendDeathScreenMessage(Component message) { server.print("[death screen] " + name + ": " + Server.legacy(message)); }

    /** Only a channel that the plugin registered for outgoing messages may be used. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin has not registered to send on " + channel);
        }
        server.print("[plugin message] " + name + " " + channel + " " + HexFormat.of().formatHex(message));
    }
}
