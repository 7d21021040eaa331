// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print("[console] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(Server.legacy(message)); }
    @Override public String getName() { return "CONSOLE"; }
}
