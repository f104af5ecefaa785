// Stand-in for Minecraft's container click packet.
package net.minecraft.network.protocol.game;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

/**
 * Lacks the changed slots and carried stack that the game's click packet also sends.
 */
public record ServerboundContainerClickPacket(int containerId, int stateId, int slot, int button, ContainerInput input)
        implements Packet<IntegratedServer> {}
