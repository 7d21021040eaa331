/*
 * Velocity entry point that builds the shared ExJoinCore once the proxy has initialized. It
 * forwards proxy events and commands to the core, wrapping each player in a VelocityPlayer. It
 * also listens on the exjoin:main plugin-message channel, where backend servers send a command
 * string for the proxy console to run. The core is created only in onProxyInitialization, so the
 * join, quit and command handlers depend on that event having fired first. Shutdown stops the core
 * only if it was created.
 */
package renlanix.exjoin.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import renlanix.exjoin.common.ExJoinCore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * This version string matches what VelocityPlatform.getVersion returns, and PluginGuard compares
 * that value with published releases.
 */
@Plugin(id = "exjoin", name = "ExJoin", version = "4.0.0", authors = {"ExampleAuthor"})
public class ExJoinVelocity {
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private ExJoinCore core;

    @Inject
    public ExJoinVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        this.core = new ExJoinCore(new VelocityPlatform(this, server, logger, dataDirectory));
        core.init();
        // Registering the identifier lets the proxy raise PluginMessageEvent for exjoin:main.
        server.getChannelRegistrar().register(MinecraftChannelIdentifier.from("exjoin:main"));
        SimpleCommand commandHandler = new SimpleCommand() {
            @Override
            public void execute(Invocation invocation) {
                // A non-player source, such as the console, becomes a VelocityPlayer wrapping
                // null, which that class treats as the console.
                Player player = invocation.source() instanceof Player
                    ? (Player) invocation.source() : null;
                core.onCommand(new VelocityPlayer(player, server), invocation.alias(), invocation.arguments());
            }
        };
        // The three aliases share one handler, and core.onCommand receives the alias that was
        // typed.
        server.getCommandManager().register(server.getCommandManager().metaBuilder("exjoin").build(), commandHandler);
        server.getCommandManager().register(server.getCommandManager().metaBuilder("exjoinv").build(), commandHandler);
        server.getCommandManager().register(server.getCommandManager().metaBuilder("exjoinvelocity").build(), commandHandler);
        
        logger.info("ExJoin Velocity enabled!");
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Messages on other channels keep their result untouched.
        if (!event.getIdentifier().getId().equals("exjoin:main")) {
            return;
        }

        // Only a backend server connection can trigger a command. A message from a player client
        // is marked handled and otherwise ignored.
        if (!(event.getSource() instanceof ServerConnection)) {
            event.setResult(PluginMessageEvent.ForwardResult.handled());
            return;
        }

        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(event.getData());
            DataInputStream in = new DataInputStream(byteIn);

            // The payload is one writeUTF-encoded string, a two-byte length followed by modified
            // UTF-8. It runs unchanged as a proxy console command.
            String command = in.readUTF();
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), command);
        } catch (IOException e) {
            logger.error("Failed to read plugin message: " + e.getMessage());
        }

        // The message is also marked handled after a read failure, so no message on this channel
        // is forwarded.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (core != null) core.stop();
        logger.info("ExJoin Velocity disabled!");
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        core.onPlayerJoin(new VelocityPlayer(event.getPlayer(), server));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        core.onPlayerQuit(new VelocityPlayer(event.getPlayer(), server));
    }
}
