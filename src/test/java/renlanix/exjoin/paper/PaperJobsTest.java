/*
 * Runs ExJoin inside the PaperHost test server through console-style lines such as "join Steve
 * nether", "quit Steve" or "as Alex ex reload". Each test checks what gets broadcast, sent, logged
 * and written under plugins/ExJoin. Most tests start without a config.yml, so the plugin's bundled
 * config.yml, user.yml and messages_ru.yml decide the expected Russian texts. Steve's player data
 * is read from the userdata file named after his offline UUID.
 */
package renlanix.exjoin.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import renlanix.exjoin.Network;

import static org.junit.jupiter.api.Assertions.*;

/** One test a Paper job (P1-P17), with the shipped config.yml, user.yml and messages_ru.yml. */
class PaperJobsTest extends PaperHostTest {
    /**
     * A name-based UUID of "OfflinePlayer:Steve", the usual offline-mode player id; it names
     * Steve's userdata file.
     */
    static final String UUID_STEVE = "userdata/" + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()) + ".yml";

    @Test
    void startCopiesFilesOnceAndRechecksSavedLicense() throws Exception {
        // A key saved before start makes the plugin recheck it. The licence server is never
        // reachable under Network, so the check must fail and log a warning.
        write("license.yml", "key: ABC\n");
        List<String> warnings = new ArrayList<>();
        Logger logger = Logger.getLogger("ExJoin");
        // Collects the messages logged to the ExJoin logger, so Network.await can poll them while
        // ticking the host.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.addHandler(handler);
        try {
            // null leaves config.yml unwritten, so the plugin copies its bundled files.
            start(null);
            assertTrue(out.contains("[console] §aExJoin включён."), out::toString);
            for (String file : List.of("config.yml", "user.yml", "messages_ru.yml", "logs.txt")) {
                assertTrue(data(file).toFile().isFile(), file);
            }
            // The warning may arrive later, so the test polls for up to 10 s while ticking the
            // host instead of asserting at once.
            Network.await(warnings, "saved license key in license.yml is invalid", () -> host.ticks(1));
        } finally {
            logger.removeHandler(handler);
        }
        // After stop, an edited config.yml is written and a new host is started on the same
        // folder. The plugin must use that file rather than overwrite it, and it prints the
        // console message with %player% as None.
        host.handle("stop");
        write("config.yml", "update-checker: false\nconsole:\n  messages: ['edited %player%']\n");
        host = new standin.PaperHost(dir.toFile(), out::add);
        assertTrue(out.contains("[console] edited None"), out::toString);
        assertTrue(read("config.yml").contains("edited"));
    }

    @Test
    void joinMessageReplacesVanillaLineAndSavesEntrance() throws Exception {
        // Join, quit, join: the second join is not the first, so the ordinary join message
        // applies, and no vanilla "joined the game" line may appear.
        List<String> lines = start(null, "join Steve nether", "quit Steve", "join Steve nether");
        assertFalse(lines.stream().anyMatch(l -> l.contains("joined the game")), lines::toString);
        assertEquals("[broadcast] §a+ §7Steve зашёл на сервер", lines.get(lines.size() - 1));
        String userdata = read(UUID_STEVE);
        assertTrue(userdata.contains("name: Steve") && userdata.contains("last entrance time")
                && userdata.contains("entrance coordinates: x0.50 y64.00 z0.50"), userdata);
        assertTrue(read("logs.txt").contains("Player Steve joined"));
    }

    @Test
    void firstJoinUsesFirstjoinSection() throws Exception {
        start(null);
        // A first join broadcasts the firstjoin text and runs its command as CONSOLE; the last
        // line is the server's reply to that command.
        assertEquals(List.of("[broadcast] §eSteve впервые на сервере! Поприветствуйте!",
                "[command] CONSOLE: say Новый игрок Steve", "[console] Unknown command"), run("join Steve"));
    }

    @Test
    void userSectionReplacesGlobalOneWithNameMatchedWithoutCase() throws Exception {
        // User entries match the player's name ignoring case, so STEVE applies to Steve. Alex's
        // entry has quit disabled, so Alex falls back to the global quit message rather than
        // getting no message at all.
        write("user.yml", "Users:\n  STEVE:\n    quit:\n      enable: true\n      messages:\n        a:\n          text: ['свой выход']\n"
                + "  alex:\n    quit:\n      enable: false\n      messages:\n        a:\n          text: ['не тот']\n");
        List<String> lines = start(null, "join Steve", "join Alex", "quit Steve", "quit Alex");
        assertTrue(lines.contains("[broadcast] свой выход"), lines::toString);
        assertTrue(lines.contains("[broadcast] §c- §7Alex вышел с сервера"), lines::toString);
        assertFalse(lines.contains("[broadcast] не тот"));
    }

    @Test
    void quitMessageReplacesVanillaLineAndSavesExit() throws Exception {
        start(null, "join Steve");
        assertEquals(List.of("[broadcast] §c- §7Steve вышел с сервера"), run("quit Steve"));
        assertTrue(read(UUID_STEVE).contains("exit coordinates: x0.50 y64.00 z0.50"));
    }

    @Test
    void deathMessageReplacesVanillaLineAndFillsDeathScreen() throws Exception {
        start(null, "join Steve", "join Alex");
        List<String> lines = run("death Steve ENTITY_ATTACK Alex DIAMOND_SWORD");
        // The death-screen line comes first and carries the same cause text as the broadcast. The
        // shared line and the formatted death line follow it.
        assertTrue(lines.get(0).startsWith("[death screen] Steve: ") && lines.get(0).endsWith("зарублен алмазным мечом игроком Alex"), lines::toString);
        assertEquals(List.of("[broadcast] §7Помянем Steve.", "[broadcast] §cSteve §7зарублен алмазным мечом игроком Alex"), lines.subList(1, 3));
    }

    @Test
    void respawnMessage() throws Exception {
        start(null, "join Steve");
        assertEquals(List.of("[broadcast] §7Steve возродился"), run("respawn Steve"));
    }

    @Test
    void motdRotatesEvery200TicksAndWraps() throws Exception {
        start(null);
        out.clear();
        // One tick shows the first entry, and every 200 ticks after that the next one; after the
        // last entry the rotation wraps to the first.
        host.ticks(1);
        host.ticks(200);
        host.ticks(200);
        assertEquals(List.of("[motd] §6Добро пожаловать! | §7Заходи к нам", "[motd] §bExJoin | §7Сообщения о входе и выходе",
                "[motd] §6Добро пожаловать! | §7Заходи к нам"), out);
    }

    @Test
    void reloadRereadsFilesAndNeedsAdmin() throws Exception {
        start(null, "op Alex", "join Alex", "join Steve");
        // A player without op or exjoin.admin is refused, and ex is accepted as an alias of
        // exjoin.
        assertEquals(List.of("[command] Steve: ex reload", "[to Steve] §cNo permission."), run("as Steve ex reload"));
        write("messages_ru.yml", "reload: '&aГотово'\ndeath-causes: {}\n");
        write("config.yml", "update-checker: false\nmotd:\n  enabled: true\n  only:\n    line1: new\n    line2: motd\n");
        // Reload rereads messages_ru.yml, which supplies the new reload text, and config.yml,
        // whose new motd shows on the next tick.
        assertEquals(List.of("[command] Alex: exjoin reload", "[to Alex] §aГотово"), run("as Alex exjoin reload"));
        host.ticks(1);
        assertEquals("[motd] new | motd", out.get(out.size() - 1));
    }

    @Test
    void reloadUsersAndDebugNeedAdmin() throws Exception {
        start(null, "perm Alex exjoin.admin", "join Alex", "join Steve");
        // Unlike reload, debug from a player without permission prints nothing back at all.
        assertEquals(List.of("[command] Steve: exjoin debug"), run("as Steve exjoin debug"));
        write("user.yml", "Users:\n  steve:\n    quit:\n      enable: true\n      messages:\n        a:\n          text: ['пока']\n");
        // The exjoin.admin permission is enough without op. reloadusers rereads user.yml, so
        // Steve's new quit text applies at once.
        assertEquals(List.of("[command] Alex: ex debug", "[to Alex] §eExJoin Debug Info:", "[to Alex] §7Platform: Backend",
                "[to Alex] §7Version: 4.0.0", "[to Alex] §7Online: 2", "[command] Alex: ex reloadusers",
                "[to Alex] §aUser config reloaded!", "[broadcast] пока"), run("as Alex ex debug", "as Alex ex reloadusers", "quit Steve"));
    }

    @Test
    void licenseIsAlwaysRefused() throws Exception {
        start(null, "join Steve");
        // get(1) skips the echoed command line. With no argument the reply is the usage text; with
        // a key it is the checking notice, and the refusal arrives later.
        assertEquals("[to Steve] §8[§6ExJoin§8] §7Использование: §e/ex license <ключ>", run("as Steve ex license").get(1));
        assertEquals("[to Steve] §8[§6ExJoin§8] §7Проверка лицензии...", run("as Steve ex license ABC").get(1));
        await("[to Steve] §8[§6ExJoin§8] §cКлюч не подошёл или проверка не удалась.");
        // A refused key is not saved.
        assertFalse(data("license.yml").toFile().exists());
    }

    @Test
    void exserverTransfersAfter40TicksWithDefaultPort() throws Exception {
        start(null, "join Steve", "join Alex");
        // Without exjoin.server the command does nothing visible.
        assertEquals(List.of("[command] Alex: exserver Steve a"), run("as Alex exserver Steve a"));
        List<String> lines = run("perm Alex exjoin.server", "as Alex exserver Steve", "as Alex exserver Bob a",
                "as Alex exserver Steve play.example:25566", "as Alex exserver Steve b", "as Alex exserver Steve c:abc");
        // Each reply follows its echoed command: index 1 is the usage for the missing address, 3
        // the offline target Bob, and 5 the accepted transfer.
        assertEquals("[to Alex] §cИспользование: /exserver <игрок> <адрес[:порт]>", lines.get(1));
        assertEquals("[to Alex] §cИгрок не в сети.", lines.get(3));
        assertEquals("[to Alex] §aИгрок Steve переходит на play.example:25566", lines.get(5));
        out.clear();
        // Transfers wait 40 ticks: none after 39, all three after the 40th. A port that is missing
        // or not a number, as in c:abc, becomes 25565.
        host.ticks(39);
        assertEquals(List.of(), transfers());
        host.ticks(1);
        assertEquals(List.of("[transfer] Steve -> play.example:25566", "[transfer] Steve -> b:25565", "[transfer] Steve -> c:25565"), transfers());
    }

    @Test
    void vanishedPlayersGetNoMessageAndNoData() throws Exception {
        start(null);
        // A vanished player triggers no messages and gets no userdata file.
        assertEquals(List.of(), run("vanish Ghost", "join Ghost", "quit Ghost"));
        assertFalse(data("userdata").toFile().exists());
    }

    @Test
    void backendSwitchDropsJoinAndQuitMessagesOnly() throws Exception {
        // With disable-join-quit-on-backend set, the join and quit broadcasts are dropped, but the
        // userdata file still records the exit.
        start("disable-join-quit-on-backend: true\nupdate-checker: false\n"
                + "join:\n  enable: true\n  messages:\n    a:\n      text: [hi]\n");
        assertEquals(List.of(), run("join Steve", "quit Steve"));
        assertTrue(read(UUID_STEVE).contains("last exit time"));
    }

    @Test
    void stopClosesTheLog() throws Exception {
        // After stop the log takes no more lines, so Alex's later join is missing from logs.txt.
        start(null, "join Steve", "stop", "join Alex");
        String log = read("logs.txt");
        assertTrue(log.contains("Player Steve joined") && !log.contains("Alex"), log);
    }
}
