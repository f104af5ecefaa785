// Stand-in for Minecraft's font with fixed-width metrics: every character is 6 pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /**
     * Every code point is 6 pixels here; the game sums each glyph's own width.
     */
    public int width(String text) { return text.codePointCount(0, text.length()) * 6; }

    public int width(FormattedCharSequence text) { return width(text.text()); }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int width) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, text.offsetByCodePoints(end, 1))) <= width) end = text.offsetByCodePoints(end, 1);
        return text.substring(0, end);
    }

    /** Wraps the text at spaces into lines no wider than the width; a longer word is cut. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String line = "";
        for (String word : text.getString().split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (width(joined) <= width) { line = joined; continue; }
            if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
            line = word;
            while (width(line) > width && width > 0) {
                String head = plainSubstrByWidth(line, width);
                if (head.isEmpty()) break;
                lines.add(new FormattedCharSequence(head));
                line = line.substring(head.length());
            }
        }
        if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
        return lines;
    }
}
