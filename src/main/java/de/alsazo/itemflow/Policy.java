/*
 * Decides which player-inventory items a task may move and how many of each it must leave behind.
 * Every count reads the first 36 slots of the observer's snapshot and skips locked slots, unknown
 * slots and stacks that accepts rejects. reserve then subtracts a per-item floor; for crafting
 * tasks that floor is fixed once in the constructor from what was held at that moment.
 */
package de.alsazo.itemflow;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

final class Policy {
    final ItemFlow app;
    final Model.Task task;
    /**
     * Per-item floor for crafting tasks: the count held at construction, capped at
     * reserveInventory. With a reserve of 64, holding 40 planks keeps 40 and holding 100 keeps 64.
     */
    final Map<String, Long> craftingReserves = new HashMap<>();

    Policy(ItemFlow app, Model.Task task) {
        this.app = app;
        this.task = task;
        if (task.crafting) {
            for (int i = 0; i < 36; i++)
                if (!locked(i) && app.observer.known[i] && accepts(app.observer.player[i]))
                    craftingReserves.merge(Observer.id(app.observer.player[i]),
                            (long) app.observer.player[i].getCount(), Long::sum);
        }
        // Also runs for non-crafting tasks, where the map is empty; a negative reserveInventory
        // clamps every entry to zero.
        craftingReserves.replaceAll((id, count) -> Math.min(count, Math.max(0, task.reserveInventory)));
    }

    long reserve(String item) {
        return task.crafting ? craftingReserves.getOrDefault(item, 0L) : Math.max(0, task.reserveInventory);
    }

    boolean locked(int slot) {
        return app.storage.config.lockedSlots.contains(slot);
    }

    /**
     * Slots of any other container always count. Player-inventory slots count only below index 36
     * and only when unlocked.
     */
    boolean usable(Slot slot) {
        return slot.container != app.mc.player.getInventory()
                || (slot.getContainerSlot() < 36 && !locked(slot.getContainerSlot()));
    }

    boolean accepts(ItemStack stack) {
        if (stack.isEmpty() || task.excludeNamed && stack.has(DataComponents.CUSTOM_NAME)) return false;
        // With emptyShulkersOnly, a shulker box item is refused if its container component holds
        // any item; one without the component passes.
        if (task.emptyShulkersOnly && stack.getItem() instanceof BlockItem item &&
                item.getBlock() instanceof ShulkerBoxBlock) {
            ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
            if (contents != null && contents.nonEmptyItemCopyStream().findAny().isPresent()) return false;
        }
        return true;
    }

    long inventory(String item) {
        long total = 0;
        for (int i = 0; i < 36; i++)
            if (!locked(i) && app.observer.known[i] && Observer.id(app.observer.player[i]).equals(item)
                    && accepts(app.observer.player[i])) total += app.observer.player[i].getCount();
        return total;
    }

    long available(String item) {
        return Math.max(0, inventory(item) - reserve(item));
    }

    Map<String, Long> stock() {
        Map<String, Long> result = new TreeMap<>();
        for (int i = 0; i < 36; i++)
            if (!locked(i) && app.observer.known[i] && accepts(app.observer.player[i]))
                result.merge(Observer.id(app.observer.player[i]), (long) app.observer.player[i].getCount(), Long::sum);
        // The TreeMap keeps ids sorted. Each total is cut by its reserve and floored at zero, so
        // fully reserved items stay in the map as zero entries.
        result.replaceAll((item, count) -> Math.max(0, count - reserve(item)));
        return result;
    }

    long sourceAvailable(String item) {
        long total = 0;
        for (Slot slot : app.mc.player.containerMenu.slots)
            if (slot.container != app.mc.player.getInventory() && Observer.id(slot.getItem()).equals(item) &&
                    accepts(slot.getItem())) total += slot.getItem().getCount();
        // Sums only the open menu's slots outside the player inventory, minus reserveSource
        // clamped to zero.
        return Math.max(0, total - Math.max(0, task.reserveSource));
    }
}
