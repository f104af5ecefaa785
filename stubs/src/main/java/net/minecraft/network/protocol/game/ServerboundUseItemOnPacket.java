// Stand-in for Minecraft's block use packet.
package net.minecraft.network.protocol.game;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Lacks the sequence number that the game's packet carries.
 */
public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit) implements Packet<IntegratedServer> {}
