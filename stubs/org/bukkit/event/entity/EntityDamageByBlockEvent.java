// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.block.Block;

public class EntityDamageByBlockEvent extends EntityDamageEvent {
    private final Block damager;

    public EntityDamageByBlockEvent(Block damager, DamageCause cause) {
        super(cause);
        this.damager = damager;
    }

    public Block getDamager() { return damager; }
}
