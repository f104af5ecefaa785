// Stand-in for Minecraft's block list: the few blocks the stand-in world uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    /**
     * Plain Block here, though Minecraft gives barriers and crafting tables their own classes.
     */
    public static final Block BARRIER = register("barrier", new Block());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block BARREL = register("barrel", new BarrelBlock());
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock());
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block());

    /** Touching this class registers its blocks. */
    public static void bootstrap() {}

    private static Block register(String id, Block block) { return BuiltInRegistries.BLOCK.register("minecraft:" + id, block); }
}
