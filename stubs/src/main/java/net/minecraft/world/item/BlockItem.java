// Stand-in for Minecraft's item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Identifier block;

    /** The block is looked up by id when asked for, so items and blocks may register in any order. */
    public BlockItem(Identifier block, int maxStackSize) {
        super(maxStackSize);
        this.block = block;
    }

    public Block getBlock() { return BuiltInRegistries.BLOCK.getValue(block); }
}
