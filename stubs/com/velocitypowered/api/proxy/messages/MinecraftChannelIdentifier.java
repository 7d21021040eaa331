// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.proxy.messages;

/** A channel named namespace:name, such as "exjoin:main". */
public record MinecraftChannelIdentifier(String getId) {
    public static MinecraftChannelIdentifier from(String identifier) {
        if (identifier.indexOf(':') < 1) throw new IllegalArgumentException("Not namespace:name: " + identifier);
        return new MinecraftChannelIdentifier(identifier);
    }
}
