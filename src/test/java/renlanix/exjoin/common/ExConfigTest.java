/*
 * Exercises ExConfig against real files in a temporary folder. The first test does dotted reads,
 * with their defaults, on a hand-written YAML file. The second loads a missing file, then runs
 * set, save and a fresh load. Cyrillic text in both keys and values checks that reading and
 * writing go through UTF-8.
 */
package renlanix.exjoin.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ExConfigTest {
    @TempDir Path dir;

    @Test
    void readsDottedPathsAndDefaults() throws Exception {
        Path file = dir.resolve("c.yml");
        Files.writeString(file, "join-message:\n  enable: false\ndeath-causes:\n  DEFAULT: умер\n  FALL: [a, b]\nlogging: yes-please\n");
        ExConfig config = new ExConfig(file.toFile());
        config.load();
        assertFalse(config.getBoolean("join-message.enable", true));
        assertTrue(config.getBoolean("logging", true), "a non-boolean value gives the default");
        assertEquals("умер", config.getString("death-causes.DEFAULT", null));
        assertEquals(List.of("a", "b"), config.get("death-causes.FALL", null));
        // DEFAULT holds a string, so the walk stops there and the default x comes back.
        assertEquals("x", config.getString("death-causes.DEFAULT.deeper", "x"));
        // getSection on a scalar gives null rather than an empty map.
        assertNull(config.getSection("death-causes.DEFAULT"));
        assertEquals(Map.of("enable", false), config.getSection("join-message"));
    }

    @Test
    void missingFileIsEmptyAndSaveKeepsCyrillic() {
        ExConfig config = new ExConfig(dir.resolve("userdata/u.yml").toFile());
        config.load();
        assertNull(config.getSection("Users"));
        assertEquals("d", config.getString("name", "d"));

        // On the empty tree, set creates Users, Стив and death as new sections; save must also
        // create the missing userdata folder.
        config.set("Users.Стив.death.enable", true);
        config.set("name", "Стив");
        config.save();
        ExConfig again = new ExConfig(dir.resolve("userdata/u.yml").toFile());
        again.load();
        assertEquals("Стив", again.getString("name", null));
        assertTrue(again.getBoolean("Users.Стив.death.enable", false));
    }
}
