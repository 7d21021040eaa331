// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit;

public enum Material {
    AIR, CACTUS, DIAMOND_SWORD
}
