// Stand-in for Minecraft's container screen: it shows a menu and closes the container with it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.text(font, title.getString(), 8, 6, 0xff404040, false);
        // Each slot is placed by its index in a 9-wide grid of 18 pixels, not at the slot's own
        // position as in the game.
        for (var slot : menu.slots) graphics.item(slot.getItem(), slot.index % 9 * 18, 18 + slot.index / 9 * 18);
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
