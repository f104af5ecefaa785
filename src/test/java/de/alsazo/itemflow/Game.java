package de.alsazo.itemflow;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

/** Drives the stand-in client the way the start does, with its commands, and finds what it drew. */
final class Game {
    final Main main;
    final Minecraft mc;

    Game(Path directory) {
        // Files go under this directory, in config/itemflow.
        main = new Main(directory.toFile(), false);
        mc = main.minecraft();
        run("tick 2");
    }

    ItemFlow mod() { return ItemFlow.INSTANCE; }

    /** Runs each command and returns what they printed. */
    String run(String... commands) {
        List<String> output = new ArrayList<>();
        for (String command : commands) output.add(main.run(command));
        return String.join("\n", output);
    }

    /** Draws a frame, then clicks the text or item drawn there (the first that equals it, else contains it). */
    void click(String label) {
        GuiGraphicsExtractor.Drawn drawn = find(label);
        // 2 pixels inside the drawn top-left corner, so the click lands on the text or item.
        run("click " + (drawn.x() + 2) + " " + (drawn.y() + 2));
    }

    GuiGraphicsExtractor.Drawn find(String label) {
        // Draws a fresh frame first, so the search matches the current screen.
        run("tick");
        List<GuiGraphicsExtractor.Drawn> all = new ArrayList<>(mc.frame.texts);
        all.addAll(mc.frame.items);
        // An exact match anywhere beats a partial match, and texts come before items.
        return all.stream().filter(drawn -> drawn.text().equals(label)).findFirst()
                .or(() -> all.stream().filter(drawn -> drawn.text().contains(label)).findFirst())
                .orElseThrow(() -> new AssertionError(label + " is not drawn in:\n" + run("screen")));
    }

    /** Clicks into the text box drawn with the given text or hint, and types the text. */
    void type(String box, String text) {
        click(box);
        // Clears at most eight characters of existing text.
        for (int i = 0; i < 8; i++) run("key backspace");
        run("type " + text);
    }

    /** On an item tab of the open menu: diamonds, sold with the command /sell. */
    void sellDiamonds() {
        click("minecraft:diamond");
        type("Text or /command", "/sell");
    }

    String screen() {
        run("tick");
        return run("screen");
    }
}
