// Stand-in for Minecraft's block shape: a block here is either a full cube or nothing.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(), BLOCK = new VoxelShape();

    public boolean isEmpty() { return this == EMPTY; }
}
