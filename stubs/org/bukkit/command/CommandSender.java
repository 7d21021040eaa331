// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
}
