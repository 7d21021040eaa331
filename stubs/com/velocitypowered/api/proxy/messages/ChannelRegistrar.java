// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.proxy.messages;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelRegistrar {
    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public void register(MinecraftChannelIdentifier... identifiers) {
        for (MinecraftChannelIdentifier identifier : identifiers) channels.add(identifier.getId());
    }

    public boolean isRegistered(String channel) { return channels.contains(channel); }
}
