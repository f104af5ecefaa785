// Stand-in for Minecraft's shulker box menu: 27 slots that refuse shulker boxes, then the player's.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        // There is no size check here, unlike Minecraft, which needs a container of at least 27
        // slots.
        for (int i = 0; i < 27; i++)
            addSlot(new Slot(container, i) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return !(stack.getItem() instanceof BlockItem item && item.getBlock() instanceof ShulkerBoxBlock);
                }
            });
        addStandardInventorySlots(inventory);
    }
}
