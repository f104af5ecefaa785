// Stand-in for Minecraft's item: stack size, crafting remainder and a name made from its id.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public class Item {
    private final int maxStackSize;
    private final ItemStackTemplate remainder;

    public Item(int maxStackSize) { this(maxStackSize, null); }

    public Item(int maxStackSize, Item remainder) {
        this.maxStackSize = maxStackSize;
        this.remainder = remainder == null ? null : new ItemStackTemplate(remainder, 1);
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public ItemStackTemplate getCraftingRemainder() { return remainder; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** "minecraft:oak_planks" is named "Oak Planks". */
    public Component getName() {
        // Unlike Minecraft, which gives a translatable name from the item's description id, this
        // stub builds a literal English name from the id's path.
        String path = BuiltInRegistries.ITEM.getKey(this).getPath();
        return Component.literal(Arrays.stream(path.split("_"))
                .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1)).collect(Collectors.joining(" ")));
    }
}
