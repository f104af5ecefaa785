// Stand-in for Minecraft's crafting menu: a result slot, a grid, then the player's slots. The
// server fills the result from the recipes after each click; taking it uses the ingredients up.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.RecipeManager;

public abstract class AbstractCraftingMenu extends AbstractContainerMenu {
    private final int width, height;
    protected final SimpleContainer craftSlots;
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    protected AbstractCraftingMenu(int containerId, int width, int height) {
        super(containerId);
        this.width = width;
        this.height = height;
        craftSlots = new SimpleContainer(width * height);
        addSlot(new ResultSlot());
        for (int i = 0; i < width * height; i++) addSlot(new Slot(craftSlots, i));
    }

    public Slot getResultSlot() { return slots.getFirst(); }
    public List<Slot> getInputGridSlots() { return slots.subList(1, 1 + width * height); }
    public int getGridWidth() { return width; }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        super.clicked(slotId, button, input, player);
        // Unlike Minecraft, which updates the result when the grid's contents change, this stub
        // works out the result again after every click on any slot.
        resultSlots.setItem(0, RecipeManager.get().assemble(craftSlots, width));
    }

    /** Closing gives the grid back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            if (!craftSlots.getItem(i).isEmpty()) player.getInventory().add(craftSlots.getItem(i));
            craftSlots.setItem(i, ItemStack.EMPTY);
        }
        resultSlots.setItem(0, ItemStack.EMPTY);
    }

    private final class ResultSlot extends Slot {
        ResultSlot() { super(resultSlots, 0); }

        @Override
        public boolean mayPlace(ItemStack stack) { return false; }

        /** One of each ingredient is used up; an emptied cell keeps the ingredient's remainder. */
        @Override
        public void onTake(Player player, ItemStack stack) {
            // Unlike Minecraft, taking the result here does not call the item's onCraftedBy and
            // awards no stats or recipes.
            for (int i = 0; i < craftSlots.getContainerSize(); i++) {
                ItemStack ingredient = craftSlots.getItem(i);
                if (ingredient.isEmpty()) continue;
                ItemStackTemplate remainder = ingredient.getItem().getCraftingRemainder();
                ingredient.shrink(1);
                if (remainder == null) craftSlots.setItem(i, ingredient);
                else if (ingredient.isEmpty()) craftSlots.setItem(i, remainder.create());
                else player.getInventory().add(remainder.create());
            }
            resultSlots.setItem(0, RecipeManager.get().assemble(craftSlots, width));
        }
    }
}
