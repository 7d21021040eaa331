/*
 * Checks the two ConfigUtils helpers that turn a chance section into key-to-number maps.
 * loadChances keeps numeric values as doubles and turns non-numbers into 0.0. loadEvenChances
 * gives every key the same share summing to 1: 0.25 each for four keys, 0.5 each for two. Both the
 * Bukkit section form and the plain map or key-set form are covered.
 */
package renlanix.exjoin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigUtilsTest {
    @Test
    void sectionChancesTurnNonNumbersIntoZero() {
        YamlConfiguration section = new YamlConfiguration();
        section.set("a", 30);
        section.set("b", "many");
        section.set("c", 2.5);
        assertEquals(Map.of("a", 30.0, "b", 0.0, "c", 2.5), ConfigUtils.loadChances(section));
        section.set("d", 1);
        assertEquals(Map.of("a", 0.25, "b", 0.25, "c", 0.25, "d", 0.25), ConfigUtils.loadEvenChances(section));
    }

    @Test
    void mapChancesTurnNonNumbersIntoZero() {
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("a", 30);
        section.put("b", "many");
        assertEquals(Map.of("a", 30.0, "b", 0.0), renlanix.exjoin.util.ConfigUtils.loadChances(section));
        assertEquals(Map.of("x", 0.5, "y", 0.5), renlanix.exjoin.util.ConfigUtils.loadEvenChances(Set.of("x", "y")));
    }
}
