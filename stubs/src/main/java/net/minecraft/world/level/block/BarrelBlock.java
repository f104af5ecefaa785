// Stand-in for Minecraft's barrel block.
package net.minecraft.world.level.block;

public class BarrelBlock extends Block {}
