// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.event;

/** Handlers run in this order, lowest first. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
