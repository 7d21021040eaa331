// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }
}
