// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

/** A player's connection to one backend server. */
public record ServerConnection(ServerInfo getServerInfo) {
}
