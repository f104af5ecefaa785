package de.alsazo.itemflow;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Small flat icons made of filled rectangles, with no textures. Each glyph is laid out on a
 * 10 x 10 grid and scaled to the requested size when drawn.
 */
final class Icons {
    /**
     * The first five constants are the icons of the workflow, craft, presets, storage and keys
     * tabs, in that order, because the screen picks tab icons by ordinal.
     */
    enum Glyph {
        // Each rectangle is five numbers: left, top, right, bottom on the 10 x 10 grid, then 1 for
        // the accent colour or 0 for the light one.
        /** Two nodes joined by a bent line. */
        FLOW(1, 1, 4, 4, 1, 4, 2, 6, 3, 0, 5, 3, 6, 7, 0, 6, 6, 9, 9, 0),
        /** A 3 x 3 crafting grid with an accented centre. */
        CRAFT(1, 1, 3, 3, 0, 4, 1, 6, 3, 0, 7, 1, 9, 3, 0, 1, 4, 3, 6, 0, 4, 4, 6, 6, 1,
                7, 4, 9, 6, 0, 1, 7, 3, 9, 0, 4, 7, 6, 9, 0, 7, 7, 9, 9, 0),
        /** Three list rows with bullets. */
        PRESETS(1, 1, 3, 3, 1, 4, 1, 9, 3, 0, 1, 4, 3, 6, 1, 4, 4, 8, 6, 0, 1, 7, 3, 9, 1, 4, 7, 9, 9, 0),
        /** A chest: frame, lid seam and latch. */
        STORAGE(1, 2, 9, 3, 0, 1, 8, 9, 9, 0, 1, 2, 2, 9, 0, 8, 2, 9, 9, 0, 1, 5, 9, 6, 0, 4, 4, 6, 7, 1),
        /** A key: ring, shaft and teeth. */
        KEYS(0, 2, 4, 3, 0, 0, 7, 4, 8, 0, 0, 2, 1, 8, 0, 3, 2, 4, 8, 0, 4, 4, 10, 6, 0,
                7, 6, 8, 8, 1, 9, 6, 10, 8, 1),
        /** A sprout on the ground. */
        FARM(4, 3, 6, 9, 0, 1, 4, 4, 6, 1, 6, 2, 9, 4, 1, 1, 9, 9, 10, 0),
        /**
         * A single light square.
         */
        STOP(2, 2, 8, 8, 0),
        /** A right-pointing triangle in steps. */
        PLAY(2, 1, 4, 9, 0, 4, 2, 6, 8, 0, 6, 3, 8, 7, 0, 8, 4, 9, 6, 0),
        /**
         * Two upright light bars.
         */
        PAUSE(2, 2, 4, 8, 0, 6, 2, 8, 8, 0),
        /** An arrow pointing right. */
        SEND(1, 4, 5, 6, 0, 5, 2, 7, 8, 1, 7, 3, 8, 7, 1, 8, 4, 9, 6, 1);

        /**
         * Groups of five numbers, read in order by draw.
         */
        private final int[] rects;

        Glyph(int... rects) {
            this.rects = rects;
        }
    }

    private Icons() {
    }

    /** Draws the glyph inside the size x size square whose top-left corner is (x, y). */
    static void draw(GuiGraphicsExtractor graphics, Glyph glyph, int x, int y, int size) {
        int[] r = glyph.rects;
        // The condition stops before an incomplete last group, so extra numbers are never drawn.
        // Every edge is scaled by the same rounding-down formula, so cells that share a grid line
        // meet without a gap.
        for (int i = 0; i + 4 < r.length; i += 5) {
            // Grid units are scaled by size / 10; e.g. at size 18, unit 4 starts 7 pixels in.
            graphics.fill(x + r[i] * size / 10, y + r[i + 1] * size / 10,
                    x + r[i + 2] * size / 10, y + r[i + 3] * size / 10, r[i + 4] == 1 ? FlowScreen.ACCENT : FlowScreen.INK);
        }
    }
}
