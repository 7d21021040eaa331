/*
 * Implements ExPlatform on the Velocity proxy, mapping the core's scheduling, messaging, command
 * and player lookups onto ProxyServer calls. Tick-based delays are converted to milliseconds for
 * the proxy scheduler. Players are wrapped in new VelocityPlayer objects on each lookup.
 * Max-player changes, the MOTD and death-screen messages do nothing here, and isProxy reports
 * true.
 */
package renlanix.exjoin.velocity;

import com.velocitypowered.api.proxy.ProxyServer;

import renlanix.exjoin.common.ExPlatform;
import renlanix.exjoin.common.ExPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

public class VelocityPlatform implements ExPlatform {
    private final ExJoinVelocity plugin;
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataFolder;

    public VelocityPlatform(ExJoinVelocity plugin, ProxyServer server, Logger logger, Path dataFolder) {
        this.plugin = plugin;
        this.server = server;
        this.logger = logger;
        this.dataFolder = dataFolder;
    }

    @Override
    public java.util.logging.Logger getLogger() {
        // Returns a java.util.logging logger named ExJoin, because the ExPlatform signature
        // requires that type rather than the injected SLF4J logger.
        return java.util.logging.Logger.getLogger("ExJoin");
    }

    @Override
    public void runAsync(Runnable runnable) {
        server.getScheduler().buildTask(plugin, runnable).schedule();
    }

    /**
     * Builds the same undelayed scheduler task as runAsync.
     */
    @Override
    public void runSync(Runnable runnable) {
        server.getScheduler().buildTask(plugin, runnable).schedule();
    }

    @Override
    public File getDataFolder() {
        return dataFolder.toFile();
    }

    @Override
    public void broadcast(String message) {
        // Text is parsed as MiniMessage only when it contains '<' and does not start with '§'. For
        // example, "<red>Hi" uses MiniMessage, while "&aHi" or "§a<b>" go through the legacy
        // serializer after & becomes §.
        if (!message.startsWith("§") && message.contains("<")) {
            server.sendMessage(MiniMessage.miniMessage().deserialize(message));
        } else {
            server.sendMessage(LegacyComponentSerializer.legacySection().deserialize(message.replace("&", "§")));
        }
    }

    @Override public boolean isProxy() { return true; }

    @Override
    public Collection<? extends ExPlayer> getOnlinePlayers() {
        // Builds a new list of new wrappers on every call.
        return server.getAllPlayers().stream()
                .map(p -> new VelocityPlayer(p, server))
                .collect(Collectors.toList());
    }

    @Override
    public ExPlayer getPlayer(String name) {
        // An unknown name yields null rather than an empty Optional.
        return server.getPlayer(name)
                .map(p -> new VelocityPlayer(p, server))
                .orElse(null);
    }

    @Override
    public int getMaxPlayers() {
        // Reports the max-player count shown in the proxy configuration, which setMaxPlayers below
        // leaves unchanged.
        return server.getConfiguration().getShowMaxPlayers();
    }

    @Override public void setMaxPlayers(int max) {}
    @Override public void setMotd(String motd) {}
    @Override public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }
    @Override public void executeConsoleCommand(String command) { server.getCommandManager().executeAsync(server.getConsoleCommandSource(), command); }
    @Override public void setDeathScreenMessage(ExPlayer player, String message) {}
    /**
     * Console text always goes through the legacy serializer after & becomes §, so MiniMessage
     * tags are not parsed.
     */
    @Override public void sendConsoleMessage(String message) { server.getConsoleCommandSource().sendMessage(LegacyComponentSerializer.legacySection().deserialize(message.replace("&", "§"))); }
    @Override public String getVersion() { return "4.0.0"; }

    /**
     * For example, delayTicks 20 and periodTicks 100 start after 1000 ms and repeat every 5000 ms.
     */
    @Override
    public void runRepeatingTask(Runnable runnable, long delayTicks, long periodTicks) {
        // One game tick is 50 ms
        server.getScheduler().buildTask(plugin, runnable)
                .delay(delayTicks * 50, TimeUnit.MILLISECONDS)
                .repeat(periodTicks * 50, TimeUnit.MILLISECONDS)
                .schedule();
    }

    @Override
    public void runTaskLater(Runnable runnable, long delayTicks) {
        server.getScheduler().buildTask(plugin, runnable)
                .delay(delayTicks * 50, TimeUnit.MILLISECONDS)
                .schedule();
    }

    @Override
    public void executeProxyCommand(ExPlayer player, String command) {
        server.getCommandManager().executeAsync(server.getConsoleCommandSource(), command);
    }
}
