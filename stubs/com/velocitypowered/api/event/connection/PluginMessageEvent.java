// Stand-in for the Velocity API (no registry serves it): only the members this project calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

/**
 * A plugin message from a backend server (a ServerConnection) or a player's client (a Player).
 */
public class PluginMessageEvent {
    private final Object source;
    private final MinecraftChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(Object source, MinecraftChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public Object getSource() { return source; }
    public MinecraftChannelIdentifier getIdentifier() { return identifier; }
    public byte[] getData() { return data.clone(); }
    public ForwardResult getResult() { return result; }
    public void setResult(ForwardResult result) { this.result = result; }

    /** Whether the message goes on to the other side, or was handled here. */
    public record ForwardResult(boolean isAllowed) {
        public static ForwardResult forward() { return new ForwardResult(true); }
        public static ForwardResult handled() { return new ForwardResult(false); }
    }
}
