/*
 * Drives the ExJoin class directly, through init and onEnable, against a Server that sends each
 * output line to out. The test then feeds it events and scheduler ticks and compares the printed
 * lines. start writes config.yml and messages.yml into a temporary folder before enabling and
 * clears out afterwards, so startup output is not counted.
 */
package renlanix.exjoin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The earlier single-class plugin, which plugin.yml does not name: enabled by hand in the stand-in server. */
class ExJoinTest {
    @TempDir Path dir;
    final List<String> out = new CopyOnWriteArrayList<>();
    final Server server = new Server(out::add);
    final ExJoin plugin = new ExJoin();

    void config(String text) throws Exception {
        Files.writeString(dir.resolve("config.yml"), text, StandardCharsets.UTF_8);
    }

    void start(String config) throws Exception {
        config(config);
        // The jar ships no messages.yml for this class to copy.
        Files.writeString(dir.resolve("messages.yml"), "reload: reloaded\n");
        Bukkit.setServer(server);
        plugin.init(server, new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml")), dir.toFile());
        plugin.onEnable();
        out.clear();
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.getScheduler().tick();
    }

    @Test
    void deathMessageReplacesVanillaLine() throws Exception {
        start("death:\n  enable: true\n  messages:\n    a:\n      text: ['%player%: %death%']\n      world: ['*']\n");
        PlayerDeathEvent event = new PlayerDeathEvent(new Player(server, "Steve"), Component.text("Steve fell from a high place"));
        server.getPluginManager().callEvent(event);
        // The listener blanks the event's own death message. The replacement appears only after
        // one tick, as a broadcast whose %death% is the vanilla text with the leading player name
        // removed.
        assertNull(event.deathMessage());
        ticks(1);
        assertEquals(List.of("[broadcast] Steve: fell from a high place"), out);
    }

    @Test
    void motdRotationOutlivesAnEmptiedSection() throws Exception {
        start("motd:\n  a: {line1: one, line2: two, delay: 1}\n");
        config("motd: {}\n");
        // The expected output shows that the emptied section prints no motd during the first 20
        // ticks. A plain reloadConfig with the new entry c then resumes rotation, and only c's
        // lines appear.
        plugin.onCommand(server.getConsoleSender(), new Command("exjoin", "", plugin), "exjoin", new String[] {"reload"});
        ticks(20);
        config("motd:\n  c: {line1: three, line2: four, delay: 1}\n");
        plugin.reloadConfig();
        ticks(20);
        assertEquals(List.of("[console] reloaded", "[motd] three | four"), out);
    }
}
