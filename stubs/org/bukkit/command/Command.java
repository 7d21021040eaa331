// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A command that plugin.yml declares, run by the plugin that declares it.
 */
public class Command {
    private final String name;
    private final String usage;
    private final JavaPlugin plugin;

    public Command(String name, String usage, JavaPlugin plugin) {
        this.name = name;
        this.usage = usage;
        this.plugin = plugin;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public JavaPlugin getPlugin() { return plugin; }
}
