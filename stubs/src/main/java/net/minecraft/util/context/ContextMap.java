// Stand-in for Minecraft's context map: the level that slot displays are resolved in.
package net.minecraft.util.context;

public record ContextMap(Object level) {}
