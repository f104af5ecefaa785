// Stand-in for Minecraft's ServerboundChatCommandPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<IntegratedServer> {}
