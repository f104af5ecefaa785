// Stand-in for Minecraft's player inventory: hotbar 0-8, main 9-35, armor 36-39, offhand 40.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    private int selected;

    public Inventory() { super(41); }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) { selected = slot; }

    /** Adds the whole stack, topping up equal stacks first, or nothing when it does not fit. */
    public boolean add(ItemStack stack) {
        // All or nothing here. The game's add moves whatever fits and leaves the rest in the
        // stack. It also tops up the selected and offhand slots before the others.
        int room = 0;
        for (int i = 0; i < 36; i++) room += room(i, stack);
        if (room < stack.getCount()) return false;
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
                if (getItem(i).isEmpty() != (pass == 1)) continue;
                int moved = Math.min(room(i, stack), stack.getCount());
                if (moved <= 0) continue;
                if (getItem(i).isEmpty()) setItem(i, stack.split(moved));
                else { getItem(i).grow(moved); stack.shrink(moved); }
            }
        return true;
    }

    private int room(int slot, ItemStack stack) {
        ItemStack inside = getItem(slot);
        if (inside.isEmpty()) return stack.getMaxStackSize();
        return ItemStack.isSameItemSameComponents(inside, stack) ? Math.max(0, inside.getMaxStackSize() - inside.getCount()) : 0;
    }
}
