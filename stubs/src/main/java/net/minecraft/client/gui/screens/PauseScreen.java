// Stand-in for Minecraft's game menu, opened by Escape with no screen open; it pauses the game.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    /**
     * No buttons here, unlike the game's menu.
     */
    public PauseScreen() { super(Component.literal("Game Menu")); }
}
