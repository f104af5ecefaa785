// Stand-in for Minecraft's item stack template (a crafting remainder).
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
    public ItemStack create() { return new ItemStack(item, count); }
}
