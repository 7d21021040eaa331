/*
 * Lists what the core needs from a proxy or backend server: scheduling, console and broadcast
 * output, player lookup, MOTD and slot control, bundled resources and the data folder. isProxy
 * decides which event handling and data saving the core performs.
 */
package renlanix.exjoin.common;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Logger;

public interface ExPlatform {
    Logger getLogger();
    void runAsync(Runnable task);
    void runSync(Runnable task);
    File getDataFolder();
    void broadcast(String message);
    boolean isProxy();
    Collection<? extends ExPlayer> getOnlinePlayers();
    ExPlayer getPlayer(String name);
    int getMaxPlayers();
    void setMaxPlayers(int maxPlayers);
    void setMotd(String motd);
    InputStream getResource(String filename);
    void executeConsoleCommand(String command);
    void setDeathScreenMessage(ExPlayer player, String message);
    void sendConsoleMessage(String message);
    String getVersion();
    /**
     * Delay and period are passed through unchanged, so their unit is defined by each
     * implementation.
     */
    void runRepeatingTask(Runnable task, long delay, long period);
    void runTaskLater(Runnable task, long delay);
    void executeProxyCommand(ExPlayer player, String command);
}
