// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
// The proxy itself: it keeps the connected players, the commands, the channels and the scheduler,
// and prints every effect that a player or admin would see as one line.
package com.velocitypowered.api.proxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.scheduler.Scheduler;

public class ProxyServer implements Audience {
    private final Consumer<String> out;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final ConsoleCommandSource console = new ConsoleCommandSource(this);
    private final CommandManager commandManager;
    private final ChannelRegistrar channelRegistrar = new ChannelRegistrar();
    private final Scheduler scheduler = new Scheduler();
    private final ProxyConfig configuration = new ProxyConfig(500);

    public ProxyServer(Consumer<String> out) {
        this.out = out;
        this.commandManager = new CommandManager(this::print);
    }

    public synchronized void print(String line) { out.accept(line); }

    static String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    /** Sends to everyone on the proxy. */
    @Override public void sendMessage(Component message) { print("[broadcast] " + legacy(message)); }

    public Collection<Player> getAllPlayers() { return new ArrayList<>(players.values()); }
    public Optional<Player> getPlayer(String username) { return Optional.ofNullable(players.get(username.toLowerCase())); }
    public void addPlayer(Player player) { players.put(player.getUsername().toLowerCase(), player); }
    public void removePlayer(Player player) { players.remove(player.getUsername().toLowerCase()); }
    public ConsoleCommandSource getConsoleCommandSource() { return console; }
    public CommandManager getCommandManager() { return commandManager; }
    public ChannelRegistrar getChannelRegistrar() { return channelRegistrar; }
    public Scheduler getScheduler() { return scheduler; }
    public ProxyConfig getConfiguration() { return configuration; }
}
