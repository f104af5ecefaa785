// Stand-in for Minecraft's player: inventory, open menu, health, food and experience.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final FoodData foodData = new FoodData();
    private float health = 20;
    public int experienceLevel;

    protected Player() { super(EntityType.PLAYER); }

    public Inventory getInventory() { return inventory; }
    public float getHealth() { return health; }
    public boolean isDeadOrDying() { return health <= 0; }
    public FoodData getFoodData() { return foodData; }
    /**
     * The eye height is fixed at 1.62 here, while the game's depends on the pose, lower when
     * crouching or swimming.
     */
    public Vec3 getEyePosition() { return position.add(0, 1.62, 0); }
    public ItemStack getMainHandItem() { return inventory.getItem(inventory.getSelectedSlot()); }
    public ItemStack getOffhandItem() { return inventory.getItem(40); }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? getMainHandItem() : inventory.getItem(slot.inventorySlot); }
    public abstract boolean isSprinting();
    public abstract void closeContainer();
}
