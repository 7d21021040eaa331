/*
 * Runs the Velocity side of ExJoin in VelocityHost, which builds the plugin with Guice. Tests
 * drive it with lines such as "join Alex", "connect Alex lobby", "as Alex exjoin reload" or
 * "message lobby exjoin:main <hex>". The data folder is plugins/exjoin, lower case, unlike the
 * Paper side's plugins/ExJoin. The last test chains both sides: a PaperHost produces the plugin
 * message, and the proxy runs its payload.
 */
package renlanix.exjoin.velocity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlanix.exjoin.Network;
import standin.PaperHost;
import standin.VelocityHost;

import static org.junit.jupiter.api.Assertions.*;

/** One test a Velocity job (V1-V5), through the plugin as the stand-in proxy builds it with Guice. */
class VelocityJobsTest {
    static {
        // Touching Network loads the class, whose static block installs the URL handler before any
        // plugin code reaches the network; install itself does nothing.
        Network.install();
    }

    /** "exjoin debug" as DataOutputStream.writeUTF writes it. */
    static final String DEBUG_HEX = "000c65786a6f696e206465627567";

    @TempDir Path dir;
    final List<String> out = new CopyOnWriteArrayList<>();
    VelocityHost proxy;

    Path data(String file) {
        return dir.resolve("plugins/exjoin").resolve(file);
    }

    void start(String config) throws Exception {
        if (config != null) {
            // data(".") is the plugin folder itself, which must exist before config.yml is written
            // into it.
            Files.createDirectories(data("."));
            Files.writeString(data("config.yml"), config, StandardCharsets.UTF_8);
        }
        // Building the host starts the plugin.
        proxy = new VelocityHost(dir, out::add);
    }

    List<String> run(String... lines) {
        out.clear();
        for (String line : lines) proxy.handle(line);
        return List.copyOf(out);
    }

    @Test
    void startRegistersChannelAndCommands() throws Exception {
        start(null);
        assertTrue(out.contains("[console] §aExJoin включён."), out::toString);
        assertTrue(proxy.server.getChannelRegistrar().isRegistered("exjoin:main"));
        for (String alias : List.of("exjoin", "exjoinv", "exjoinvelocity")) {
            assertTrue(proxy.server.getCommandManager().hasCommand(alias), alias);
        }
        assertTrue(Files.isRegularFile(data("messages_ru.yml")));
    }

    @Test
    void joinAndQuitAreBroadcastWithServerFilter() throws Exception {
        start("""
                update-checker: false
                join:
                  enable: true
                  messages:
                    a: {text: ['+ %player%'], server: ['*']}
                quit:
                  enable: true
                  messages:
                    lobby: {text: ['- %player% lobby'], server: [lobby]}
                    survival: {text: ['- %player% survival'], server: [survival]}
                """);
        // server ['*'] matches even before Alex has connected to any server.
        assertEquals(List.of("[broadcast] + Alex"), run("join Alex"));
        // On quit, the message for the player's current server, lobby, is picked, and the proxy
        // writes no userdata.
        assertEquals(List.of("[broadcast] - Alex lobby"), run("connect Alex lobby", "quit Alex"));
        assertFalse(Files.exists(data("userdata")));
    }

    @Test
    void commandsFromPlayersAndConsole() throws Exception {
        start(null);
        // subList skips the join broadcast; without exjoin.admin the reload is refused.
        assertEquals(List.of("[command] Alex: exjoin reload", "[to Alex] §cNo permission."), run("join Alex", "as Alex exjoin reload").subList(1, 3));
        // The console needs no permission. exjoinv and exjoinvelocity are aliases, and Online
        // counts the one connected player.
        assertEquals(List.of("[command] CONSOLE: exjoinv debug", "[console] §eExJoin Debug Info:", "[console] §7Platform: Proxy",
                "[console] §7Version: 4.0.0", "[console] §7Online: 1"), run("exjoinv debug"));
        assertEquals("[console] §8[§6ExJoin§8] §aПлагин перезагружен.", run("exjoinvelocity reload").get(1));
        run("perm Alex exjoin.admin", "as Alex exjoin reloadusers", "exjoin license ABC");
        assertTrue(out.contains("[to Alex] §aUser config reloaded!"), out::toString);
        // The licence refusal arrives later, so the test polls for it with nothing to tick.
        Network.await(out, "[console] §8[§6ExJoin§8] §cКлюч не подошёл или проверка не удалась.", () -> {});
    }

    @Test
    void onlyBackendMessagesOnTheChannelRunCommands() throws Exception {
        start(null);
        // A message from a backend server on exjoin:main is decoded, run as a console command and
        // marked handled.
        assertEquals(List.of("[command] CONSOLE: exjoin debug", "[console] §eExJoin Debug Info:", "[console] §7Platform: Proxy",
                "[console] §7Version: 4.0.0", "[console] §7Online: 0", "[plugin message] handled"), run("message lobby exjoin:main " + DEBUG_HEX));
        // The same payload sent by a player is marked handled but runs nothing.
        assertEquals(List.of("[plugin message] handled"), run("message-player Alex exjoin:main " + DEBUG_HEX));
        // Messages on other channels are forwarded rather than run.
        assertEquals(List.of("[plugin message] forwarded"), run("message lobby other:channel " + DEBUG_HEX));
    }

    @Test
    void proxyCommandFromPaperRunsOnTheProxy() throws Exception {
        List<String> paperOut = new CopyOnWriteArrayList<>();
        Path paperData = Files.createDirectories(dir.resolve("paper/plugins/ExJoin"));
        Files.writeString(paperData.resolve("config.yml"), "update-checker: false\nfirstjoin:\n  enable: true\n  messages:\n"
                + "    a: {commands: ['proxy:exjoin debug']}\n");
        // Alex's first join makes the Paper side send proxy:exjoin debug as a plugin message. Its
        // hex payload, the last word of that line, is replayed to the proxy as if it came from
        // lobby.
        new PaperHost(dir.resolve("paper").toFile(), paperOut::add).handle("join Alex");
        String sent = paperOut.stream().filter(line -> line.startsWith("[plugin message] Alex exjoin:main ")).findFirst().orElseThrow();
        start(null);
        List<String> lines = run("message lobby exjoin:main " + sent.substring(sent.lastIndexOf(' ') + 1));
        assertTrue(lines.contains("[console] §7Platform: Proxy"), lines::toString);
    }

    @Test
    void stopClosesTheLog() throws Exception {
        start(null);
        run("join Alex", "stop", "join Bob");
        String log = Files.readString(data("logs.txt"));
        // Lines after stop are not logged.
        assertTrue(log.contains("Player Alex joined") && !log.contains("Bob"), log);
    }
}
