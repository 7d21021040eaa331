// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
// The server itself: it keeps the online players, the plugins' commands, the scheduler and the
// plugin channels, and prints every effect that a player or admin would see as one line.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, Player> onlinePlayers = new LinkedHashMap<>();
    /** Command names and aliases, lower case, to the plugin command they run. */
    public final Map<String, Command> commands = new LinkedHashMap<>();
    private int maxPlayers = 20;

    public Server(Consumer<String> out) {
        this.out = out;
    }

    public void print(String line) { out.accept(line); }

    public static String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Messenger getMessenger() { return messenger; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(onlinePlayers.values()); }
    public Player getPlayer(String name) { return onlinePlayers.get(name.toLowerCase()); }
    public void addPlayer(Player player) { onlinePlayers.put(player.getName().toLowerCase(), player); }
    public void removePlayer(Player player) { onlinePlayers.remove(player.getName().toLowerCase()); }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
    public void setMotd(String motd) { print("[motd] " + motd.replace("\n", " | ")); }
    public void broadcast(Component message) { print("[broadcast] " + legacy(message)); }
    public void broadcastMessage(String message) { print("[broadcast] " + message); }

    /**
     * Runs a command line by the plugin.yml name or alias it starts with. When the plugin returns
     * false, the sender gets the command's usage.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[command] " + sender.getName() + ": " + commandLine);
        String[] parts = commandLine.trim().split("\\s+");
        Command command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (!command.getPlugin().onCommand(sender, command, parts[0], args)) {
            sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
        }
        return true;
    }
}
