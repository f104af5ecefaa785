// Stand-in for Minecraft's built-in registries of blocks, items and entity types.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> BLOCK = new Registry<>("minecraft:air");
    public static final Registry<Item> ITEM = new Registry<>("minecraft:air");
    /**
     * Has no default here; the game's defaults to pig.
     */
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>(null);

    static {
        // Filling the registries is left to the classes holding the values.
        Blocks.bootstrap();
        Items.bootstrap();
        EntityType.bootstrap();
    }
}
