// Stand-in for Minecraft's GUI holder: the open screen and the toasts; the game pauses while a
// pausing screen is open in single player.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    public void setScreen(Screen screen) { this.screen = screen; }

    public ToastManager toastManager() { return toastManager; }

    /**
     * The game also keeps running while the world is open to LAN; this stub does not check that.
     */
    public boolean isPausing() { return screen != null && screen.isPauseScreen() && minecraft.getSingleplayerServer() != null; }
}
