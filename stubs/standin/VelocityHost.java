// Stand-in Velocity proxy host (no Velocity proxy can be had here): builds the plugin that
// velocity-plugin.json names with Guice, as Velocity does, then takes one console line at a time
// and prints what players and admins would see. Tests drive the same host through handle().
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.ServerInfo;

public class VelocityHost {
    public final ProxyServer server;
    public final Object plugin;
    private final Map<String, Player> known = new ConcurrentHashMap<>();

    public VelocityHost(Path runFolder, Consumer<String> out) throws ReflectiveOperationException {
        server = new ProxyServer(out);
        JsonObject description = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(
                VelocityHost.class.getClassLoader().getResourceAsStream("velocity-plugin.json"), "velocity-plugin.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Class<?> main = Class.forName(description.get("main").getAsString());
        Path dataDirectory = runFolder.resolve("plugins").resolve(description.get("id").getAsString());
        // Velocity also binds the plugin's container and description and the event, command and
        // plugin managers; only these three are bound here.
        plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(server);
                bind(org.slf4j.Logger.class).toInstance(org.slf4j.LoggerFactory.getLogger(description.get("name").getAsString()));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(main);
        fire(new ProxyInitializeEvent());
    }

    /** Calls each @Subscribe method of the plugin whose parameter takes the event. */
    public void fire(Object event) {
        // Unlike Velocity, handlers run at once on the caller's thread, in reflection order, with
        // no post order applied.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (ReflectiveOperationException e) {
                    // A failing handler stops the rest and reaches the caller, whereas Velocity
                    // logs the error and goes on to the next handler.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
                }
            }
        }
    }

    private Player player(String name) {
        return known.computeIfAbsent(name.toLowerCase(), key -> new Player(server, name));
    }

    private void message(Object source, String channel, String hex) {
        PluginMessageEvent event = new PluginMessageEvent(source, MinecraftChannelIdentifier.from(channel), HexFormat.of().parseHex(hex));
        fire(event);
        // Nothing is actually sent on; the line only reports whether Velocity would forward the
        // message.
        server.print("[plugin message] " + (event.getResult().isAllowed() ? "forwarded" : "handled"));
    }

    /** Runs one console line; returns false on "stop", once the plugin has been told. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> {
                Player player = player(w[1]);
                player.active = true;
                server.addPlayer(player);
                // Velocity fires LoginEvent first and then connects the player to a server; here
                // only PostLoginEvent fires.
                fire(new PostLoginEvent(player));
            }
            case "connect" -> player(w[1]).currentServer = new ServerConnection(new ServerInfo(w[2]));
            case "quit" -> {
                Player player = player(w[1]);
                fire(new DisconnectEvent(player));
                server.removePlayer(player);
                player.active = false;
                player.currentServer = null;
            }
            case "perm" -> player(w[1]).permissions.add(w[2]);
            case "as" -> server.getCommandManager().executeAsync(player(w[1]), line.trim().split("\\s+", 3)[2]);
            case "message" -> message(new ServerConnection(new ServerInfo(w[1])), w[2], w[3]);
            case "message-player" -> message(player(w[1]), w[2], w[3]);
            case "stop" -> {
                fire(new ProxyShutdownEvent());
                return false;
            }
            default -> server.getCommandManager().executeAsync(server.getConsoleCommandSource(), line.trim());
        }
        return true;
    }

    /** Runs in the given folder (default run/velocity). */
    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        VelocityHost host = new VelocityHost(Path.of(args.length > 0 ? args[0] : "run/velocity"), System.out::println);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                if (!host.handle(line)) return;
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        host.handle("stop");
    }
}
