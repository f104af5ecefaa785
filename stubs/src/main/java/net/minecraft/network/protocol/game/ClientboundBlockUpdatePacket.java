// Stand-in for Minecraft's packet with a changed block.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientboundBlockUpdatePacket implements Packet<ClientPacketListener> {
    private final BlockPos pos;
    private final BlockState state;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) { this.pos = pos; this.state = state; }

    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return state; }
}
