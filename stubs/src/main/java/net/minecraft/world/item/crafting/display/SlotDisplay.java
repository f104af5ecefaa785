// Stand-in for Minecraft's recipe slot display: what may go in one cell of a recipe.
package net.minecraft.world.item.crafting.display;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface SlotDisplay {
    List<ItemStack> resolveForStacks(ContextMap context);

    default ItemStack resolveForFirstStack(ContextMap context) {
        List<ItemStack> stacks = resolveForStacks(context);
        return stacks.isEmpty() ? ItemStack.EMPTY : stacks.getFirst();
    }

    record Empty() implements SlotDisplay {
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(); }
    }

    record ItemSlotDisplay(Item item) implements SlotDisplay {
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(new ItemStack(item)); }
    }

    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(stack.copy()); }
    }

    record TagSlotDisplay(TagKey<Item> tag) implements SlotDisplay {
        /**
         * The context is ignored and tags are read from the global registry, unlike Minecraft,
         * which looks the tag up in the registries the context supplies.
         */
        public List<ItemStack> resolveForStacks(ContextMap context) {
            List<ItemStack> result = new ArrayList<>();
            for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) result.add(new ItemStack(item.value()));
            return result;
        }
    }

    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        public List<ItemStack> resolveForStacks(ContextMap context) {
            return contents.stream().flatMap(display -> display.resolveForStacks(context).stream()).toList();
        }
    }
}
