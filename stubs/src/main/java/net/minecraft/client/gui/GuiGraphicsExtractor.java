// Stand-in for Minecraft's GUI drawing: instead of rendering, it records each text with its
// position on the screen after the pose matrix, and the item stacks, fills and tooltips.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The font and the shadow flag are ignored here. Nothing is drawn; each text or item is only
 * recorded at its position after the pose.
 */
public class GuiGraphicsExtractor {
    public record Drawn(int x, int y, String text, int color) {}

    public final List<Drawn> texts = new ArrayList<>();
    public final List<Drawn> items = new ArrayList<>();
    public final List<String> tooltips = new ArrayList<>();
    public int fills;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() { return pose; }

    private Drawn at(int x, int y, String text, int color) {
        Vector2f point = pose.transformPosition(new Vector2f(x, y));
        return new Drawn(Math.round(point.x), Math.round(point.y), text, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { texts.add(at(x, y, text, color)); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, text.text(), x, y, color, shadow); }

    /**
     * Fills and gradients only add to this count, and their area and colour are dropped.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) { fills++; }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) { fills++; }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) items.add(at(x, y, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount()));
    }

    /**
     * Both scissor calls do nothing, so nothing is clipped from the record, unlike the game, where
     * a scissor clips later drawing to its rectangle.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { tooltips.add(text.getString()); }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) { tooltips.add(stack.getHoverName().getString()); }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        lines.forEach(line -> tooltips.add(line.getString()));
    }
}
