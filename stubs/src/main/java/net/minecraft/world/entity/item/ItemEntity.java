// Stand-in for Minecraft's dropped item entity.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public class ItemEntity extends Entity {
    private final ItemStack item;
    /** Ticks left before a player may pick it up. */
    public int pickupDelay = 10;

    public ItemEntity(double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM);
        this.item = item;
        setPos(x, y, z);
    }

    public ItemStack getItem() { return item; }
}
