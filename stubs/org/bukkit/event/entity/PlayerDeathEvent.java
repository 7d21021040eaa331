// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, which extends EntityDeathEvent, this class extends nothing, so EntityDeathEvent
 * handlers never get it.
 */
public class PlayerDeathEvent {
    private final Player entity;
    private Component deathMessage;

    public PlayerDeathEvent(Player entity, Component deathMessage) {
        this.entity = entity;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() { return entity; }
    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component deathMessage) { this.deathMessage = deathMessage; }
    public String getDeathMessage() { return deathMessage == null ? null : Server.legacy(deathMessage); }

    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage == null ? null : LegacyComponentSerializer.legacySection().deserialize(deathMessage);
    }
}
