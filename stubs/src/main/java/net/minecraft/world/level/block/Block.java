// Stand-in for Minecraft's block type.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this, defaultValues());

    protected Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> defaultValues() { return Map.of(); }

    public BlockState defaultBlockState() { return defaultState; }
}
