// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    /**
     * Replaces any earlier server, while Bukkit throws if the server is set a second time.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static Server getServer() { return server; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static void broadcast(Component message) { server.broadcast(message); }
    public static void broadcastMessage(String message) { server.broadcastMessage(message); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    /**
     * Matches whole names only, in any case, where Bukkit also takes the start of a name.
     */
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
