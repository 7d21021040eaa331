// Stand-in for the Paper/Bukkit API (no registry serves it): only the members this project calls.
// ProtocolLib's PacketEvent implements this, so it must exist to compile against ProtocolLib.
package org.bukkit.event;

public interface Cancellable {
}
