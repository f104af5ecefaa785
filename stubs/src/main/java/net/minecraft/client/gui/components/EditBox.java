// Stand-in for Minecraft's text field: typing, backspace, a hint while empty, a length limit
// and a responder told of each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, textColor = -1;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /**
     * Ignored here, while the game's box stops drawing its border.
     */
    public void setBordered(boolean bordered) {}
    public void setTextColor(int color) { textColor = color; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char typed) {
        if (!isFocused() || value.length() >= maxLength) return false;
        setValue(value + typed);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Backspace, GLFW key 259, is the only key handled, and it always removes the last
        // character. There is no cursor, so typing always appends, unlike the game's box, which
        // edits at its cursor.
        if (!isFocused() || event.key() != 259 || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void onClick(MouseButtonEvent event) { setFocused(true); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!value.isEmpty()) graphics.text(font, font.plainSubstrByWidth(value, getWidth()), getX(), getY(), textColor, true);
        else if (hint != null) graphics.text(font, font.plainSubstrByWidth(hint.getString(), getWidth()), getX(), getY(), 0xff808080, false);
    }
}
