// Stand-in for Minecraft's crafting table menu with its 3x3 grid.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractCraftingMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        super(containerId, 3, 3);
        addStandardInventorySlots(inventory);
    }
}
