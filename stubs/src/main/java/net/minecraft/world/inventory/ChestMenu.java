// Stand-in for Minecraft's chest and barrel menu: rows of 9 container slots, then the player's.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i));
        addStandardInventorySlots(inventory);
    }
}
