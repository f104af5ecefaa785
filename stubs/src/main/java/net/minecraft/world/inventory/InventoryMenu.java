// Stand-in for Minecraft's player inventory menu (id 0): result, 2x2 grid, armor, main,
// hotbar and offhand.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractCraftingMenu {
    public InventoryMenu(Inventory inventory) {
        super(0, 2, 2);
        for (int i = 39; i >= 36; i--) addSlot(new Slot(inventory, i));
        addStandardInventorySlots(inventory);
        addSlot(new Slot(inventory, 40));
    }
}
