// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
