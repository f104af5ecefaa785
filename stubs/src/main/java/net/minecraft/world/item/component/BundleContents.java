// Stand-in for Minecraft's bundle contents.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public record BundleContents(List<ItemStack> items) {
    public Stream<ItemStack> itemCopies() { return items.stream().map(ItemStack::copy); }

    @Override
    public boolean equals(Object other) { return other instanceof BundleContents contents && ItemStack.listMatches(items, contents.items); }

    /**
     * Only the list size is hashed, unlike Minecraft, which hashes the stacks.
     */
    @Override
    public int hashCode() { return items.size(); }
}
