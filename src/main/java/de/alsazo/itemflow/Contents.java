/*
 * Tallies the items stored inside container and bundle stacks, recursing into nested containers,
 * into a sorted map from item id to total count. The top-level stacks are not counted themselves.
 * Only their contents are. Depth, visits, children per component and distinct ids are all capped,
 * so a deeply nested or huge stack cannot blow up the walk.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

final class Contents {
    static Map<String, Long> nested(Iterable<ItemStack> stacks) {
        Map<String, Long> totals = new TreeMap<>();
        int[] remaining = {4096}; // visit budget shared across the whole walk
        for (ItemStack stack : stacks) {
            walk(stack, totals, 0, remaining);
        }
        return totals;
    }

    private static void walk(ItemStack stack, Map<String, Long> totals, int depth, int[] remaining) {
        // A stack at depth 8 or beyond is ignored. Each call spends one unit of the shared budget
        // even when it then finds the stack empty.
        if (depth >= 8 || remaining[0]-- <= 0 || stack.isEmpty()) return;

        ArrayList<ItemStack> children = new ArrayList<>();
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        // Container and bundle children go into one list. Each source is cut to 256, so one stack
        // yields at most 512 children.
        if (container != null) container.nonEmptyItemCopyStream().limit(256).forEach(children::add);
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null) Platform.bundleItems(bundle).limit(256).forEach(children::add);

        for (ItemStack child : children) {
            // Once 4096 distinct ids exist, the walk stops adding, even for ids already present.
            if (remaining[0] <= 0 || totals.size() >= 4096) break;
            // The count is the child's own count and is not multiplied by the count of its parent
            // stack.
            totals.merge(Observer.id(child), (long) child.getCount(), Long::sum);
            walk(child, totals, depth + 1, remaining);
        }
    }
}
