// Stand-in for Minecraft's recipe book index.
package net.minecraft.world.item.crafting.display;

public record RecipeDisplayId(int index) {}
