// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * What plugin.yml says: name, version, main class and commands (each with aliases and usage).
 */
public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        this.yaml = new Yaml().load(stream);
    }

    public String getName() { return (String) yaml.get("name"); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return (String) yaml.get("main"); }

    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands != null ? (Map<String, Map<String, Object>>) commands : new LinkedHashMap<>();
    }
}
