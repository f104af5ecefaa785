// Stand-in for Minecraft's GUI input listener.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Lacks the game's mouseMoved, mouseScrolled and keyReleased defaults.
 */
public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseReleased(MouseButtonEvent event) { return false; }
    default boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) { return false; }
    default boolean keyPressed(KeyEvent event) { return false; }
    default boolean charTyped(char typed) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    void setFocused(boolean focused);
    boolean isFocused();
}
