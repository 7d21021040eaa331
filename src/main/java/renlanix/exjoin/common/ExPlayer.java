/*
 * Presents a single player in a platform-neutral way: identity, messaging, permission checks,
 * location, server transfer, and the state flags the core reads during events.
 */
package renlanix.exjoin.common;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface ExPlayer {
    String getName();
    UUID getUniqueId();
    void sendMessage(Component message);
    void sendMessage(String message); 
    boolean hasPermission(String permission);
    void performCommand(String command);
    ExLocation getLocation();
    void transfer(String host, int port);
    boolean isOnline();
    boolean hasPlayedBefore();
    boolean isVanished();
    boolean isOp();
    String getServerName(); 
}
