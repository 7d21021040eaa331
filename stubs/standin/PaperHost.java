// Stand-in Paper server host (no Paper server can be had here): loads the plugin that plugin.yml
// names the way Paper does, then takes one console line at a time and prints what players and
// admins would see. Tests drive the same host through handle() and ticks().
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public class PaperHost {
    public final Server server;
    public final JavaPlugin plugin;
    /** Every player that a console line named since the host started, online or not. */
    private final Map<String, Player> known = new HashMap<>();
    private final Set<String> joined = new HashSet<>();

    public PaperHost(File runFolder, Consumer<String> out) throws ReflectiveOperationException {
        server = new Server(out);
        Bukkit.setServer(server);
        PluginDescriptionFile description = new PluginDescriptionFile(
                Objects.requireNonNull(PaperHost.class.getClassLoader().getResourceAsStream("plugin.yml"), "plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(runFolder, "plugins/" + description.getName()));
        server.getPluginManager().addPlugin(description.getName(), plugin);
        // Only the bare name and its aliases are registered; Paper also registers each command
        // under a plugin-name prefix, as in name:command.
        description.getCommands().forEach((name, entry) -> {
            Map<String, Object> options = entry != null ? entry : Map.of();
            Command command = new Command(name, String.valueOf(options.getOrDefault("usage", "/<command>")), plugin);
            server.commands.put(name.toLowerCase(), command);
            Object aliases = options.get("aliases");
            if (aliases instanceof Iterable<?> list) {
                for (Object alias : list) server.commands.put(alias.toString().toLowerCase(), command);
            } else if (aliases != null) {
                server.commands.put(aliases.toString().toLowerCase(), command);
            }
        });
        plugin.onLoad();
        plugin.onEnable();
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) server.getScheduler().tick();
    }

    private Player player(String name) {
        return known.computeIfAbsent(name.toLowerCase(), key -> new Player(server, name));
    }

    /** Runs one console line; returns false on "stop", once the plugin is disabled. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> {
                Player player = player(w[1]);
                // Played-before comes only from joins since this host started, so it resets each
                // run, whereas Paper keeps it in saved player data.
                player.playedBefore = !joined.add(player.getName().toLowerCase());
                player.online = true;
                // Every join lands at the same fixed point, where Paper would use the saved
                // location or the world spawn.
                player.location = new Location(new World(w.length > 2 ? w[2] : "world"), 0.5, 64, 0.5);
                server.addPlayer(player);
                // Paper's default is a yellow translatable message, not this plain text.
                PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game"));
                server.getPluginManager().callEvent(event);
                if (event.joinMessage() != null) server.broadcast(event.joinMessage());
            }
            case "quit" -> {
                Player player = player(w[1]);
                PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
                server.getPluginManager().callEvent(event);
                server.removePlayer(player);
                player.online = false;
                if (event.quitMessage() != null) server.broadcast(event.quitMessage());
            }
            case "death" -> {
                Player player = player(w[1]);
                String[] cause = w[2].split(":");
                player.lastDamageCause = cause.length > 1
                        ? new EntityDamageByBlockEvent(new Block(Material.valueOf(cause[1])), DamageCause.valueOf(cause[0]))
                        : new EntityDamageEvent(DamageCause.valueOf(cause[0]));
                player.killer = w.length > 3 ? player(w[3]) : null;
                if (player.killer != null) {
                    player.killer.getInventory().setItemInMainHand(new ItemStack(
                            w.length > 4 && !w[4].equals("invisible") ? Material.valueOf(w[4]) : Material.AIR));
                    if (line.trim().endsWith(" invisible")) {
                        player.killer.potionEffects.add(PotionEffectType.INVISIBILITY);
                    } else {
                        player.killer.potionEffects.remove(PotionEffectType.INVISIBILITY);
                    }
                }
                // Paper's default death message is translatable and depends on the cause and
                // killer; here it is the same plain text for every cause.
                PlayerDeathEvent event = new PlayerDeathEvent(player, Component.text(player.getName() + " died"));
                server.getPluginManager().callEvent(event);
                if (event.deathMessage() != null) server.broadcast(event.deathMessage());
            }
            // Unlike Paper, respawning here moves nothing; only the event fires.
            case "respawn" -> server.getPluginManager().callEvent(new PlayerRespawnEvent(player(w[1])));
            case "op" -> player(w[1]).op = true;
            case "perm" -> player(w[1]).permissions.add(w[2]);
            case "vanish" -> player(w[1]).metadata.add("vanished");
            case "as" -> player(w[1]).performCommand(line.trim().split("\\s+", 3)[2]);
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line.trim());
        }
        return true;
    }

    /** Runs in the given folder (default run/paper); all server work happens on one thread, 20 ticks a second. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Server thread");
            thread.setDaemon(true);
            return thread;
        });
        File runFolder = new File(args.length > 0 ? args[0] : "run/paper");
        PaperHost host = main.submit(() -> new PaperHost(runFolder, System.out::println)).get();
        main.scheduleAtFixedRate(() -> {
            try {
                host.ticks(1);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String command = line;
            if (command.isBlank()) continue;
            try {
                if (!main.submit(() -> host.handle(command)).get()) break;
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        if (line == null) main.submit(() -> host.handle("stop")).get();
        main.shutdownNow();
    }
}
