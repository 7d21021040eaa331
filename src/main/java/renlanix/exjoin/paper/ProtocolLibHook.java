/*
 * Registers a ProtocolLib listener on outgoing PLAYER_COMBAT_KILL packets. The listener replaces
 * the packet's death text with the text stored under the receiving player's UUID in the map shared
 * with PaperPlatform.
 */
package renlanix.exjoin.paper;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public class ProtocolLibHook {
    public static void register(JavaPlugin plugin, Map<UUID, String> deathMessages) {
        ProtocolLibrary.getProtocolManager().addPacketListener(
            new PacketAdapter(plugin, ListenerPriority.NORMAL, PacketType.Play.Server.PLAYER_COMBAT_KILL) {
                @Override
                public void onPacketSending(PacketEvent event) {
                    // Without an entry the packet goes out unchanged; the map is only read here,
                    // and PaperPlatform's delayed task removes entries.
                    String message = deathMessages.get(event.getPlayer().getUniqueId());
                    if (message != null) {
                        // Index 0 is the packet's first chat component field, the death screen
                        // text; the stored string is parsed as §-coded legacy text.
                        event.getPacket().getChatComponents().write(0, WrappedChatComponent.fromLegacyText(message));
                    }
                }
            }
        );
    }
}
