// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.proxy;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import com.velocitypowered.api.command.CommandSource;

/**
 * A player connected to the stand-in proxy. The host sets the public state from its console lines.
 */
public class Player implements CommandSource {
    private final ProxyServer server;
    private final String username;
    private final UUID uniqueId;
    public final Set<String> permissions = ConcurrentHashMap.newKeySet();
    public volatile boolean active = true;
    public volatile ServerConnection currentServer;

    public Player(ProxyServer server, String username) {
        this.server = server;
        this.username = username;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    public String getUsername() { return username; }
    public UUID getUniqueId() { return uniqueId; }
    @Override public void sendMessage(Component message) { server.print("[to " + username + "] " + ProxyServer.legacy(message)); }
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public boolean isActive() { return active; }
    public Optional<ServerConnection> getCurrentServer() { return Optional.ofNullable(currentServer); }
}
