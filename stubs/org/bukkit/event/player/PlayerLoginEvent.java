// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
    public enum Result { ALLOWED, KICK_FULL }

    private Result result;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player, Result result) {
        super(player);
        this.result = result;
    }

    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }
    public void setKickMessage(String kickMessage) { this.kickMessage = kickMessage; }
}
