/*
 * Serves a Modrinth version list through Network and checks the update notice. A newer release is
 * printed on the console and sent to ops when they join, while an older major release is never
 * offered.
 */
package renlanix.exjoin.paper;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import renlanix.exjoin.Network;

import static org.junit.jupiter.api.Assertions.*;

/** P14: the newest version comes from the Modrinth API, served here without the network. */
class UpdateNoticeTest extends PaperHostTest {
    @AfterEach
    void unreachable() {
        // Resets the shared static so that later tests find the API unreachable.
        Network.modrinthVersions = null;
    }

    @Test
    void newerVersionIsShownOnConsoleAndToJoiningOps() throws Exception {
        Network.modrinthVersions = "[{\"version_number\": \"4.1.0\", \"id\": \"v41\"}, {\"version_number\": \"4.0.0\", \"id\": \"v40\"}]";
        start(null);
        await("[console] §7Текущая версия: §f4.0.0§7, новая: §e4.1.0");
        List<String> lines = run("join Steve", "op Alex", "join Alex");
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("[to Steve]")), lines::toString);
        // Only the op gets the three-line notice, with the version's id in the download link;
        // Steve gets nothing.
        assertEquals(List.of("[to Alex] §8[§6ExJoin§8] §aДоступно обновление!", "[to Alex] §7Текущая версия: §f4.0.0§7, новая: §e4.1.0",
                "[to Alex] §7Скачать: §bhttps://modrinth.com/plugin/exjoin/version/v41"),
                lines.stream().filter(line -> line.startsWith("[to Alex]")).toList());
    }

    @Test
    void olderMajorReleaseIsNotOffered() throws Exception {
        Network.modrinthVersions = "[{\"version_number\": \"3.9.0\", \"id\": \"v39\"}]";
        start(null);
        // There is no text to wait for, so the test ticks for about a second, giving the check
        // time to finish before it asserts silence.
        for (int i = 0; i < 20; i++) {
            host.ticks(1);
            Thread.sleep(50);
        }
        List<String> lines = run("op Alex", "join Alex");
        assertFalse(lines.stream().anyMatch(line -> line.contains("обновление")), lines::toString);
        assertFalse(out.stream().anyMatch(line -> line.contains("3.9.0")), out::toString);
    }
}
