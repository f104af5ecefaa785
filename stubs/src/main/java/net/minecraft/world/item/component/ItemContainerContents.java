// Stand-in for Minecraft's container contents of an item (a filled shulker box).
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public record ItemContainerContents(List<ItemStack> items) {
    public static ItemContainerContents fromItems(List<ItemStack> items) { return new ItemContainerContents(items.stream().map(ItemStack::copy).toList()); }

    public Stream<ItemStack> nonEmptyItemCopyStream() { return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy); }

    @Override
    public boolean equals(Object other) { return other instanceof ItemContainerContents contents && ItemStack.listMatches(items, contents.items); }

    /**
     * Only the list size is hashed, unlike Minecraft, which hashes the stacks.
     */
    @Override
    public int hashCode() { return items.size(); }
}
