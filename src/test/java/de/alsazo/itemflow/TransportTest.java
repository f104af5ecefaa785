package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A transport run of one item with smart deposit and empty targets skips the nearer target
 * that holds other items and fills the empty one, leaving other items in the source.
 */
class TransportTest {
    @TempDir
    Path dir;

    @Test
    void movesOneItemToAnEmptyTargetBySmartDeposit() {
        Game game = new Game(dir);
        // The stick chest at 3, 0, 3 is 3 blocks from the source and the empty barrel at -3, 0, 4
        // about 3.2, so the nearer target holds another item.
        game.run("place 0 0 3 minecraft:chest", "set 0 0 3 0 minecraft:oak_log*20", "set 0 0 3 1 minecraft:diamond*4",
                "place 3 0 3 minecraft:chest", "set 3 0 3 0 minecraft:stick", "place -3 0 4 minecraft:barrel");
        for (String container : new String[] {"0 0 3", "3 0 3", "-3 0 4"})
            game.run("use " + container, "tick 3", "key escape");
        game.run("key ctrl+j");
        game.click("Storage");
        game.click("Transport");
        // Both buttons read Off before the click, so these turn the options on.
        game.click("Smart deposit · Off");
        game.click("Empty targets · Off");
        game.click("All items");
        game.click("minecraft:diamond");
        // Cards last: the preview of the card under the pointer covers the buttons on the right.
        game.click("0, 0, 3");
        game.click("Mark (Ctrl + K): Source");
        game.click("3, 0, 3");
        game.click("-3, 0, 4");
        game.click("Start");
        game.run("tick 300");
        assertEquals("0: 20 minecraft:oak_log", game.run("container 0 0 3"));
        assertEquals("0: 1 minecraft:stick", game.run("container 3 0 3"));
        assertEquals("0: 4 minecraft:diamond", game.run("container -3 0 4"));
    }
}
