// Stand-in for Minecraft's ServerboundSetCarriedItemPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<IntegratedServer> {}
