// Stand-in for Minecraft's ServerboundChatPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.Packet;

/**
 * Holds only the text; the game's packet also carries a timestamp, salt, signature and last-seen
 * messages.
 */
public record ServerboundChatPacket(String message) implements Packet<IntegratedServer> {}
