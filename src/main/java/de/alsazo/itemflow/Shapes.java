/*
 * Draws anti-aliased rounded rectangles, gradients and outlines on the window's device pixels.
 * Each method converts GUI coordinates using the window GUI scale times the pose's own scale,
 * draws under a pose scaled by the inverse, and shades corner pixels by a coverage mask. A mask
 * gives, for each pixel of a radius-by-radius quarter circle, how many of 16 sub-samples fall
 * inside. Masks are cached by radius in a map shared by all calls.
 */
package de.alsazo.itemflow;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class Shapes {
    private static final Map<Integer, int[][]> MASKS = new HashMap<>();

    static void round(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, int radius) {
        if (x2 <= x1 || y2 <= y1) return;
        // The length of the pose's first column gives its scale even under rotation, as in
        // gradient's rotated branch, where m00 alone is zero.
        float guiScale = (float) Math.hypot(graphics.pose().m00(), graphics.pose().m01());
        float scale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale() * guiScale);
        int left = Math.round(x1 * scale), top = Math.round(y1 * scale);
        int right = Math.round(x2 * scale), bottom = Math.round(y2 * scale);
        // The radius is capped at half the shorter side, so a 10 by 6 pixel box gets at most 3.
        int r = Math.min(Math.round(radius * scale), Math.min(right - left, bottom - top) / 2);
        graphics.pose().pushMatrix();
        graphics.pose().scale(1f / scale, 1f / scale);
        if (r == 0) graphics.fill(left, top, right, bottom, color);
        else {
            // This band spans the full width between the corner rows; the loop adds the r rows at
            // the top and the bottom.
            graphics.fill(left, top + r, right, bottom - r, color);
            int[][] mask = MASKS.computeIfAbsent(r, Shapes::mask);
            for (int py = 0; py < r; py++) {
                int inset = r;
                for (int px = 0; px < r; px++) {
                    // Coverage never falls along a row because px moves toward the circle's
                    // centre. The first full pixel therefore ends the partial ones, and the rest
                    // of the row is filled as one span.
                    if (mask[py][px] == 16) {
                        inset = px;
                        break;
                    }
                    if (mask[py][px] == 0) continue;
                    // Alpha is scaled by coverage/16 with rounding; alpha 255 at coverage 8 gives
                    // (255*8+8)/16 = 128.
                    int edge = color & 0x00ffffff | (((color >>> 24) * mask[py][px] + 8) / 16) << 24;
                    graphics.fill(left + px, top + py, left + px + 1, top + py + 1, edge);
                    // The same quarter-circle pixel is mirrored into all four corners.
                    graphics.fill(right - px - 1, top + py, right - px, top + py + 1, edge);
                    graphics.fill(left + px, bottom - py - 1, left + px + 1, bottom - py, edge);
                    graphics.fill(right - px - 1, bottom - py - 1, right - px, bottom - py, edge);
                }
                graphics.fill(left + inset, top + py, right - inset, top + py + 1, color);
                graphics.fill(left + inset, bottom - py - 1, right - inset, bottom - py, color);
            }
        }
        graphics.pose().popMatrix();
    }

    static void gradient(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color1, int color2, int radius,
            boolean vertical) {
        if (x2 <= x1 || y2 <= y1) return;
        if (vertical) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(x1, y1);
            // A quarter turn about (x1, y1) maps a box drawn h wide and w tall to the left back
            // onto the target. The gradient then runs from color1 at the left edge to color2 at
            // the right.
            graphics.pose().rotate(-(float) Math.PI / 2f);
            gradient(graphics, -(y2 - y1), 0, 0, x2 - x1, color1, color2, radius, false);
            graphics.pose().popMatrix();
            return;
        }
        float guiScale = (float) Math.hypot(graphics.pose().m00(), graphics.pose().m01());
        float scale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale() * guiScale);
        int left = Math.round(x1 * scale), top = Math.round(y1 * scale);
        int right = Math.round(x2 * scale), bottom = Math.round(y2 * scale), height = bottom - top;
        int r = Math.min(Math.round(radius * scale), Math.min(right - left, height) / 2);
        graphics.pose().pushMatrix();
        graphics.pose().scale(1f / scale, 1f / scale);
        if (r == 0) graphics.fillGradient(left, top, right, bottom, color1, color2);
        else {
            // The interior ends take the colours the full gradient has r pixels in from each edge.
            // With height 20 and r 4 they blend at 0.2 and 0.8, which lines the band up with the
            // corner rows.
            int interiorTop = mix(color1, color2, r / (double) height);
            int interiorBottom = mix(color1, color2, (height - r) / (double) height);
            graphics.fillGradient(left, top + r, right, bottom - r, interiorTop, interiorBottom);
            int[][] mask = MASKS.computeIfAbsent(r, Shapes::mask);
            for (int py = 0; py < r; py++) {
                // Each corner row is one flat colour, sampled at its pixel centre.
                int upper = mix(color1, color2, (py + 0.5) / height);
                int lower = mix(color1, color2, (height - py - 0.5) / height);
                int inset = r;
                for (int px = 0; px < r; px++) {
                    if (mask[py][px] == 16) {
                        inset = px;
                        break;
                    }
                    if (mask[py][px] == 0) continue;
                    int upperEdge = upper & 0x00ffffff | (((upper >>> 24) * mask[py][px] + 8) / 16) << 24;
                    int lowerEdge = lower & 0x00ffffff | (((lower >>> 24) * mask[py][px] + 8) / 16) << 24;
                    graphics.fill(left + px, top + py, left + px + 1, top + py + 1, upperEdge);
                    graphics.fill(right - px - 1, top + py, right - px, top + py + 1, upperEdge);
                    graphics.fill(left + px, bottom - py - 1, left + px + 1, bottom - py, lowerEdge);
                    graphics.fill(right - px - 1, bottom - py - 1, right - px, bottom - py, lowerEdge);
                }
                graphics.fill(left + inset, top + py, right - inset, top + py + 1, upper);
                graphics.fill(left + inset, bottom - py - 1, right - inset, bottom - py, lower);
            }
        }
        graphics.pose().popMatrix();
    }

    static void surface(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int top, int bottom, int outline,
            int radius, boolean vertical) {
        outline(graphics, x1, y1, x2, y2, outline, radius);
        // The fill sits one GUI unit inside the outline, with a radius one smaller.
        gradient(graphics, x1 + 1, y1 + 1, x2 - 1, y2 - 1, top, bottom, Math.max(0, radius - 1), vertical);
    }

    static void outline(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, int radius) {
        float guiScale = (float) Math.hypot(graphics.pose().m00(), graphics.pose().m01());
        float scale = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale() * guiScale);
        int left = Math.round(x1 * scale), top = Math.round(y1 * scale);
        int right = Math.round(x2 * scale), bottom = Math.round(y2 * scale);
        // The stroke is one GUI unit in device pixels, never less than 1.
        int width = Math.max(1, Math.round(scale));
        int r = Math.min(Math.round(radius * scale), Math.min(right - left, bottom - top) / 2);
        // If the radius is below the stroke width, nothing is drawn, not even the straight edges.
        if (r < width) return;
        int[][] outer = MASKS.computeIfAbsent(r, Shapes::mask);
        int[][] inner = MASKS.computeIfAbsent(r - width, Shapes::mask);
        graphics.pose().pushMatrix();
        graphics.pose().scale(1f / scale, 1f / scale);
        graphics.fill(left + r, top, right - r, top + width, color);
        graphics.fill(left + r, bottom - width, right - r, bottom, color);
        graphics.fill(left, top + r, left + width, bottom - r, color);
        graphics.fill(right - width, top + r, right, bottom - r, color);
        for (int py = 0; py < r; py++) for (int px = 0; px < r; px++) {
            // Ring coverage is the outer mask minus the inner mask shifted by the stroke width,
            // which gives both circles the same centre. Pixels within the stroke of the outer edge
            // subtract nothing.
            int coverage = outer[py][px] - (px >= width && py >= width ? inner[py - width][px - width] : 0);
            if (coverage <= 0) continue;
            int edge = color & 0x00ffffff | (((color >>> 24) * coverage + 8) / 16) << 24;
            graphics.fill(left + px, top + py, left + px + 1, top + py + 1, edge);
            graphics.fill(right - px - 1, top + py, right - px, top + py + 1, edge);
            graphics.fill(left + px, bottom - py - 1, left + px + 1, bottom - py, edge);
            graphics.fill(right - px - 1, bottom - py - 1, right - px, bottom - py, edge);
        }
        graphics.pose().popMatrix();
    }

    /**
     * Interpolates each of the four bytes separately, alpha included, with rounding. Fraction 0
     * gives first and 1 gives second; channels 0 and 255 at 0.5 give 128.
     */
    static int mix(int first, int second, double fraction) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = first >>> shift & 255, b = second >>> shift & 255;
            result |= ((int) Math.round(a + (b - a) * fraction) & 255) << shift;
        }
        return result;
    }

    private static int[][] mask(int radius) {
        int samples = 4;
        int[][] result = new int[radius][radius];
        for (int py = 0; py < radius; py++) for (int px = 0; px < radius; px++) {
            for (int sy = 0; sy < samples; sy++) for (int sx = 0; sx < samples; sx++) {
                // Offsets are measured from the quarter circle's centre at (radius, radius). Index
                // 0 is therefore the outer corner, and counts grow toward the centre.
                double dx = radius - px - (sx + .5) / samples;
                double dy = radius - py - (sy + .5) / samples;
                if (dx * dx + dy * dy <= radius * radius) result[py][px]++;
            }
        }
        return result;
    }
}
