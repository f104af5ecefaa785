package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import org.junit.jupiter.api.Test;

/** Nested contents: counted eight levels deep, within a budget of 4096 stacks visited. */
class ContentsTest {
    private static ItemStack box(List<ItemStack> inside) {
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(inside));
        return box;
    }

    @Test
    void countsEightLevelsDeep() {
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(new ItemStack(Items.DIAMOND))));
        ItemStack stack = bundle;
        // Seven boxes around the bundle. The outermost box is the listed stack itself and is not
        // counted, hence 6 boxes, with the diamond eight levels down.
        for (int level = 0; level < 7; level++) stack = box(List.of(stack));
        assertEquals(Map.of("minecraft:shulker_box", 6L, "minecraft:bundle", 1L, "minecraft:diamond", 1L),
                Contents.nested(List.of(stack)));
        // One more box pushes the diamond to level nine, where it is not counted.
        assertEquals(Map.of("minecraft:shulker_box", 7L, "minecraft:bundle", 1L), Contents.nested(List.of(box(List.of(stack)))));
    }

    @Test
    void stopsAfterTheVisitBudget() {
        // Each box is one visit and its 27 sticks 27 more: 146 boxes use 4088 visits, the 147th
        // gets 7 of its sticks counted, and the rest none.
        ItemStack box = box(Collections.nCopies(27, new ItemStack(Items.STICK)));
        assertEquals(Map.of("minecraft:stick", 146L * 27 + 7), Contents.nested(Collections.nCopies(200, box)));
    }
}
