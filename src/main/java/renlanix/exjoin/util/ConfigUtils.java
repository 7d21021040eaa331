/*
 * Converts config data into per-key chance maps. loadChances turns each entry's numeric value into
 * a double, and any non-number becomes 0.0. loadEvenChances gives every key an equal share of 1.
 */
package renlanix.exjoin.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigUtils {

    public static Map<String, Double> loadChances(Map<String, Object> section) {
        Map<String, Double> chances = new HashMap<>();
        for (String key : section.keySet()) {
            Object val = section.get(key);
            double chance = (val instanceof Number) ? ((Number) val).doubleValue() : 0.0;
            chances.put(key, chance);
        }
        return chances;
    }

    /**
     * An empty set never enters the loop, so the 1.0 / 0 division is never evaluated and an empty
     * map comes back; four keys give 0.25 each.
     */
    public static Map<String, Double> loadEvenChances(Set<String> keys) {
        Map<String, Double> evenChances = new HashMap<>();
        int totalMessages = keys.size();
        for (String key : keys) {
            evenChances.put(key, 1.0 / totalMessages);
        }
        return evenChances;
    }
}
