/*
 * Turns the direct child keys of a configuration section into key-to-chance maps. loadChances
 * reads each key's own number and uses 0 when it is missing. loadEvenChances gives every key the
 * same share. For example, 4 keys each get 0.25, and an empty section gives an empty map.
 */
package renlanix.exjoin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class ConfigUtils {
    
    public static Map<String, Double> loadChances(ConfigurationSection section) {
        Map<String, Double> chances = new HashMap<>();
        for (String key : section.getKeys(false)) {
            double chance = section.getDouble(key, 0);
            chances.put(key, chance);
        }
        return chances;
    }
    
    public static Map<String, Double> loadEvenChances(ConfigurationSection section) {
        Map<String, Double> evenChances = new HashMap<>();
        int totalMessages = section.getKeys(false).size();
        for (String key : section.getKeys(false)) {
            evenChances.put(key, 1.0 / totalMessages);
        }
        return evenChances;
    }
}
