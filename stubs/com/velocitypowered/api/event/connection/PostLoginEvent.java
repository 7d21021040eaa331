// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public record PostLoginEvent(Player getPlayer) {
}
