// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.event.entity;

public class EntityDamageEvent {
    /** The causes that the issues' console lines and the shipped messages_ru.yml use. */
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, DROWNING, VOID, SUICIDE
    }

    private final DamageCause cause;

    public EntityDamageEvent(DamageCause cause) { this.cause = cause; }

    public DamageCause getCause() { return cause; }
}
