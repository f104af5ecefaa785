// Stand-in for Minecraft's mouse button and modifiers of a click.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
