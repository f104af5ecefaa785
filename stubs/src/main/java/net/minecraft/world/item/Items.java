// Stand-in for Minecraft's item list: the few vanilla items the stand-in world uses.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    private Items() {}

    public static final Item AIR = item("air", new Item(64));
    public static final Item STONE = block("stone", 64);
    public static final Item CHEST = block("chest", 64);
    public static final Item BARREL = block("barrel", 64);
    public static final Item SHULKER_BOX = block("shulker_box", 1);
    public static final Item CRAFTING_TABLE = block("crafting_table", 64);
    public static final Item BARRIER = block("barrier", 64);
    public static final Item OAK_LOG = item("oak_log", new Item(64));
    public static final Item BIRCH_LOG = item("birch_log", new Item(64));
    public static final Item OAK_PLANKS = item("oak_planks", new Item(64));
    public static final Item BIRCH_PLANKS = item("birch_planks", new Item(64));
    public static final Item STICK = item("stick", new Item(64));
    public static final Item DIAMOND = item("diamond", new Item(64));
    public static final Item BUNDLE = item("bundle", new Item(1));
    public static final Item BUCKET = item("bucket", new Item(16));
    public static final Item MILK_BUCKET = item("milk_bucket", new Item(1, BUCKET));
    public static final Item WHEAT = item("wheat", new Item(64));
    public static final Item SUGAR = item("sugar", new Item(64));
    public static final Item EGG = item("egg", new Item(16));
    public static final Item CAKE = item("cake", new Item(1));

    static {
        // These tags hold only the two woods shown here, unlike Minecraft's, which list every
        // kind.
        BuiltInRegistries.ITEM.tag("minecraft:planks", List.of(OAK_PLANKS, BIRCH_PLANKS));
        BuiltInRegistries.ITEM.tag("minecraft:logs", List.of(OAK_LOG, BIRCH_LOG));
    }

    /** Touching this class registers its items. */
    public static void bootstrap() {}

    private static Item item(String id, Item item) { return BuiltInRegistries.ITEM.register("minecraft:" + id, item); }

    private static Item block(String id, int maxStackSize) {
        return item(id, new BlockItem(Identifier.withDefaultNamespace(id), maxStackSize));
    }
}
