// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import com.velocitypowered.api.proxy.Player;

/**
 * Runs a command line by the alias it starts with. Commands run at once, on the caller's thread.
 */
public class CommandManager {
    private record Invocation(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {}

    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Consumer<String> out;

    public CommandManager(Consumer<String> out) { this.out = out; }

    public CommandMeta.Builder metaBuilder(String alias) { return new CommandMeta.Builder(alias); }

    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) commands.put(alias, command);
    }

    public boolean hasCommand(String alias) { return commands.containsKey(alias.toLowerCase()); }

    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        out.accept("[command] " + (source instanceof Player player ? player.getUsername() : "CONSOLE") + ": " + cmdLine);
        String[] parts = cmdLine.trim().split("\\s+");
        // Only a SimpleCommand runs here; Velocity also runs raw and Brigadier commands, which
        // this class answers as unknown.
        if (!(commands.get(parts[0].toLowerCase()) instanceof SimpleCommand command)) {
            source.sendMessage(Component.text("Unknown command"));
            return CompletableFuture.completedFuture(false);
        }
        command.execute(new Invocation(source, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
        return CompletableFuture.completedFuture(true);
    }
}
