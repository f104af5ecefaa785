// Stand-in for Minecraft's window: a fixed GUI size at scale 1, and the keys held on the keyboard.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    public final Set<Integer> heldKeys = new HashSet<>();

    /**
     * Fixed sizes, unlike the game's window.
     */
    public int getGuiScaledWidth() { return 960; }
    public int getGuiScaledHeight() { return 540; }
    public int getGuiScale() { return 1; }
}
