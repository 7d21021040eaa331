// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.proxy;

import net.kyori.adventure.text.Component;

import com.velocitypowered.api.command.CommandSource;

/** The proxy's console, which has every permission. */
public class ConsoleCommandSource implements CommandSource {
    private final ProxyServer server;

    public ConsoleCommandSource(ProxyServer server) { this.server = server; }

    @Override public void sendMessage(Component message) { server.print("[console] " + ProxyServer.legacy(message)); }
    @Override public boolean hasPermission(String permission) { return true; }
}
