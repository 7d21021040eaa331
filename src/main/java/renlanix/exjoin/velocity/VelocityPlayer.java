/*
 * Adapts a Velocity Player to ExPlayer, where a null player means the proxy console. A console
 * instance reports the name Console, a null UUID, every permission, online status and server "*".
 * Messages and commands for the console go to the console source. Locations, transfers, vanish and
 * play history return fixed values or do nothing.
 */
package renlanix.exjoin.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import renlanix.exjoin.common.ExLocation;
import renlanix.exjoin.common.ExPlayer;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class VelocityPlayer implements ExPlayer {
    private final Player player;
    private final ProxyServer server;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public VelocityPlayer(Player player, ProxyServer server) {
        this.player = player;
        this.server = server;
    }

    @Override public String getName() { return player != null ? player.getUsername() : "Console"; }
    @Override public UUID getUniqueId() { return player != null ? player.getUniqueId() : null; }

    @Override 
    public void sendMessage(Component message) {
        if (player != null) {
            player.sendMessage(message);
        } else {
            server.getConsoleCommandSource().sendMessage(message);
        }
    }

    @Override 
    public void sendMessage(String message) {
        if (player != null) {
            // MiniMessage is used only for text that has '<' and no § or & codes. "<green>Hi" is
            // parsed as tags, while "&a<b>" is treated as legacy text.
            if (message.contains("§") || message.contains("&") || !message.contains("<")) {
                player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(message.replace("&", "§")));
            } else {
                player.sendMessage(miniMessage.deserialize(message));
            }
        } else {
            server.getConsoleCommandSource().sendMessage(LegacyComponentSerializer.legacySection().deserialize(message.replace("&", "§")));
        }
    }

    @Override public boolean hasPermission(String permission) { return player == null || player.hasPermission(permission); }
    @Override 
    public void performCommand(String command) {
        if (player != null) {
            // The command runs with the player as its source rather than the console.
            server.getCommandManager().executeAsync(player, command);
        } else {
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), command);
        }
    }
    @Override public ExLocation getLocation() { return null; }
    @Override public void transfer(String host, int port) {}
    @Override public boolean isOnline() { return player == null || player.isActive(); }
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public boolean isVanished() { return false; }
    /**
     * A player counts as op only if the "*" permission is granted.
     */
    @Override public boolean isOp() { return player == null || player.hasPermission("*"); }
    @Override public String getServerName() { 
        if (player == null) return "*";
        // A player not yet connected to a backend server also reports "*".
        return player.getCurrentServer().map(c -> c.getServerInfo().getName()).orElse("*"); 
    }
}
