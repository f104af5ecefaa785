// Stand-in for Minecraft's ServerboundChatCommandSignedPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.Packet;

/**
 * Holds only the command; the game's packet also carries a timestamp, salt, argument signatures
 * and last-seen messages.
 */
public record ServerboundChatCommandSignedPacket(String command) implements Packet<IntegratedServer> {}
