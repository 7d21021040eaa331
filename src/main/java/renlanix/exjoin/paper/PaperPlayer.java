/*
 * Thin wrapper over one Bukkit Player that the core uses for messaging, permission checks,
 * location lookups and server transfer. Each method reads the live handle, so a wrapper keeps no
 * player state of its own.
 */
package renlanix.exjoin.paper;

import renlanix.exjoin.common.ExLocation;
import renlanix.exjoin.common.ExPlayer;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PaperPlayer implements ExPlayer {
    private final Player player;
    private final JavaPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    
    public PaperPlayer(Player player, JavaPlugin plugin) {
        this.player = player;
        this.plugin = plugin;
    }
    
    @Override public String getName() { return player.getName(); }
    @Override public UUID getUniqueId() { return player.getUniqueId(); }
    @Override public void sendMessage(Component message) { player.sendMessage(message); }

    @Override
    public void sendMessage(String message) {
        // Any § or &, or no '<' at all, selects legacy parsing with & turned into §, so '&aHi'
        // becomes green 'Hi'; only text with '<' and neither colour character goes to MiniMessage.
        if (message.contains("§") || message.contains("&") || !message.contains("<")) {
            player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(message.replace("&", "§")));
        } else {
            player.sendMessage(miniMessage.deserialize(message));
        }
    }

    @Override public boolean hasPermission(String permission) { return player.hasPermission(permission); }
    @Override public void performCommand(String command) { player.performCommand(command); }

    @Override
    public ExLocation getLocation() {
        Location loc = player.getLocation();
        // Only the world name and coordinates are copied; yaw and pitch are dropped.
        return new ExLocation(loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
    }

    @Override
    public void transfer(String host, int port) {
        player.transfer(host, port);
    }

    @Override public boolean isOnline() { return player.isOnline(); }
    @Override public boolean hasPlayedBefore() { return player.hasPlayedBefore(); }
    /**
     * True if the player carries metadata under either of the two keys.
     */
    @Override public boolean isVanished() { return player.hasMetadata("vanished") || player.hasMetadata("isVanished"); }
    @Override public boolean isOp() { return player.isOp(); }
    public Player getHandle() { return player; }

    @Override
    public String getServerName() { return "*"; }
}
