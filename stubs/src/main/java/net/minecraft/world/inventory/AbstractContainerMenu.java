// Stand-in for Minecraft's container menu: its slots, the carried stack, and the server's side
// of a click (pick up, put down, place one, swap with a hotbar slot).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    /** What the server last sent of each slot, to send only the changes. */
    public final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /** The 27 main slots, then the 9 hotbar slots, the way every menu ends. */
    protected void addStandardInventorySlots(Inventory inventory) {
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack.isEmpty() ? ItemStack.EMPTY : stack; }
    public int getStateId() { return stateId; }
    public int incrementStateId() { return ++stateId; }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Slot -999 drops the carried stack in the game; here it does nothing.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack inside = slot.getItem();
        // Only pickup and swap act here; the game handles every input.
        if (input == ContainerInput.SWAP) swap(slot, button, player);
        else if (input != ContainerInput.PICKUP) return;
        else if (carried.isEmpty()) {
            if (inside.isEmpty() || !slot.mayPickup(player)) return;
            // Left takes all, right takes the larger half.
            ItemStack taken = inside.split(button == 0 ? inside.getCount() : (inside.getCount() + 1) / 2);
            slot.set(inside);
            setCarried(taken);
            slot.onTake(player, taken);
        } else if (!slot.mayPlace(carried)) {
            // A result slot hands out more of the same item onto the carried stack.
            if (!inside.isEmpty() && slot.mayPickup(player) && ItemStack.isSameItemSameComponents(inside, carried)
                    && carried.getCount() + inside.getCount() <= carried.getMaxStackSize()) {
                ItemStack taken = inside.copy();
                slot.set(ItemStack.EMPTY);
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            }
        } else if (inside.isEmpty() || ItemStack.isSameItemSameComponents(inside, carried)) {
            // Left puts down all that fits, right puts down one.
            int moved = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - inside.getCount());
            if (moved <= 0) return;
            if (inside.isEmpty()) slot.set(carried.split(moved));
            else { inside.grow(moved); carried.shrink(moved); }
            setCarried(carried);
        } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
            slot.set(carried);
            setCarried(inside);
        }
    }

    private void swap(Slot slot, int button, Player player) {
        Inventory inventory = player.getInventory();
        ItemStack hotbar = inventory.getItem(button);
        ItemStack inside = slot.getItem();
        if (slot.container == inventory && slot.getContainerSlot() == button) return;
        if (!inside.isEmpty() && !slot.mayPickup(player) || !hotbar.isEmpty() && !slot.mayPlace(hotbar)) return;
        inventory.setItem(button, inside);
        slot.set(hotbar);
        if (!inside.isEmpty()) slot.onTake(player, inside);
    }

    /** Called on the server when the menu is closed. */
    public void removed(Player player) {
        // What does not fit is lost here; the game drops it.
        if (!carried.isEmpty()) player.getInventory().add(carried);
        carried = ItemStack.EMPTY;
    }
}
