/*
 * Implements the core's platform interface on Paper, mostly by delegating to Bukkit's server,
 * scheduler and plugin APIs. Players handed to the core are new PaperPlayer wrappers built on each
 * call. Death screen text is set through a Paper method found by reflection. If that fails, the
 * text goes into a per-player map shared with ProtocolLibHook, which reads it while the death
 * packet is being sent. Proxy commands are sent as plugin messages on the exjoin:main channel.
 */
package renlanix.exjoin.paper;

import renlanix.exjoin.common.ExPlatform;
import renlanix.exjoin.common.ExPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PaperPlatform implements ExPlatform {
    private final JavaPlugin plugin;
    /**
     * Keyed by player UUID; setDeathScreenMessage writes to it and the packet listener reads from
     * it, and that listener may run off the main thread.
     */
    private final Map<UUID, String> deathMessages = new ConcurrentHashMap<>();
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public PaperPlatform(JavaPlugin plugin) {
        this.plugin = plugin;
        // The hook is registered only if ProtocolLib is loaded when this constructor runs, so the
        // map fallback has a reader only in that case.
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
            ProtocolLibHook.register(plugin, deathMessages);
        }
    }

    @Override public Logger getLogger() { return plugin.getLogger(); }
    @Override public void runAsync(Runnable runnable) { Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable); }
    @Override public void runSync(Runnable runnable) { Bukkit.getScheduler().runTask(plugin, runnable); }
    @Override public File getDataFolder() { return plugin.getDataFolder(); }

    @Override
    public void broadcast(String message) {
        // Legacy parsing is used when the text starts with § or contains no '<'; for example
        // '<red>Hi' goes to MiniMessage, while '§cI <3 you' stays legacy.
        if (message.startsWith("§") || !message.contains("<")) {
            Bukkit.broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
        } else {
            Bukkit.broadcast(miniMessage.deserialize(message));
        }
    }
    
    @Override public boolean isProxy() { return false; }
    /**
     * Returns a new list of new wrappers on every call, so wrappers from different calls are never
     * the same objects.
     */
    @Override public Collection<? extends ExPlayer> getOnlinePlayers() {
        return Bukkit.getOnlinePlayers().stream().map(p -> new PaperPlayer(p, plugin)).collect(Collectors.toList());
    }

    @Override public ExPlayer getPlayer(String name) {
        Player p = Bukkit.getPlayer(name);
        // Returns null when no online player matches the name.
        return p != null ? new PaperPlayer(p, plugin) : null;
    }

    @Override public int getMaxPlayers() { return Bukkit.getMaxPlayers(); }
    @Override public void setMaxPlayers(int max) {}

    @Override
    public void setMotd(String motd) {
        Bukkit.getServer().setMotd(motd);
    }

    @Override
    public InputStream getResource(String path) {
        return plugin.getResource(path);
    }

    @Override
    public void executeConsoleCommand(String command) {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }

    @Override
    public void setDeathScreenMessage(ExPlayer player, String message) {
        if (player instanceof PaperPlayer) {
            Player p = ((PaperPlayer) player).getHandle();
            // Records whether a Paper method was found and invoked, which decides if the
            // ProtocolLib fallback runs.
            boolean paperSuccess = false;
            try {
                // Reflection for Paper's sendDeathScreenMessage / deathScreenMessage
                Method m = findMethod(p.getClass(), "sendDeathScreenMessage", Component.class);
                // The second name is tried only when the first is not found anywhere in the class
                // hierarchy.
                if (m == null) {
                    m = findMethod(p.getClass(), "deathScreenMessage", Component.class);
                }
                
                if (m != null) {
                    m.setAccessible(true);
                    // The message is parsed as §-coded legacy text before being passed in as a
                    // Component.
                    m.invoke(p, LegacyComponentSerializer.legacySection().deserialize(message));
                    paperSuccess = true;
                }
            } catch (Throwable e) {
                // Ignored; falls back to ProtocolLib below
            }

            if (!paperSuccess) {
                // Fallback: the ProtocolLib hook rewrites the death packet for this player
                if (Bukkit.getPluginManager().getPlugin("ProtocolLib") != null) {
                    // The entry is removed after 40 ticks, about 2 seconds at 20 ticks per second;
                    // only death packets sent while it exists are rewritten.
                    deathMessages.put(player.getUniqueId(), message);
                    Bukkit.getScheduler().runTaskLater(plugin, () -> deathMessages.remove(player.getUniqueId()), 40L);
                } else {
                    plugin.getLogger().info("Could not set death screen message: ProtocolLib is missing and Paper API failed.");
                }
            }
        }
    }

    /**
     * Tries getMethod for public methods, then recurses through each interface and then the
     * superclass, returning the first match, or null if the hierarchy has none.
     */
    private Method findMethod(Class<?> clazz, String name, Class<?>... params) {
        try {
            return clazz.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            for (Class<?> itf : clazz.getInterfaces()) {
                Method m = findMethod(itf, name, params);
                if (m != null) return m;
            }
            if (clazz.getSuperclass() != null) {
                return findMethod(clazz.getSuperclass(), name, params);
            }
        }
        return null;
    }

    @Override
    public void sendConsoleMessage(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public void runRepeatingTask(Runnable runnable, long delayTicks, long periodTicks) {
        // Runs on the main thread; delay and period are counted in server ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
    }

    @Override
    public void runTaskLater(Runnable runnable, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
    }

    @Override
    public void executeProxyCommand(ExPlayer player, String command) {
        if (player instanceof PaperPlayer) {
            Player handle = ((PaperPlayer) player).getHandle();
            // Plugin messages travel over a player's connection, so nothing is sent for a null or
            // offline handle.
            if (handle != null && handle.isOnline()) {
                try {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(byteOut);
                    // writeUTF adds a two-byte length prefix, so the receiver has to decode the
                    // payload with readUTF or an equivalent.
                    out.writeUTF(command);
                    handle.sendPluginMessage(plugin, "exjoin:main", byteOut.toByteArray());
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to send proxy command: " + e.getMessage());
                }
            }
        }
    }
}
