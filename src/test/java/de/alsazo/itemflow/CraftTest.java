package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A craft run fetches logs from a known chest, makes planks of the chosen wood in the 2x2
 * grid, crafts a chest at the crafting table and puts it into the output chest.
 */
class CraftTest {
    @TempDir
    Path dir;

    @Test
    void craftsAChestFromAChestOfLogsIntoTheOutputChest() {
        Game game = new Game(dir);
        // The log chest is opened once so its contents are known.
        game.run("place 0 0 3 minecraft:chest", "set 0 0 3 0 minecraft:oak_log*3", "set 0 0 3 1 minecraft:birch_log*2",
                "place 3 0 3 minecraft:chest", "place -3 0 3 minecraft:crafting_table",
                "use 0 0 3", "tick 3", "key escape", "look 3 0 3", "key ctrl+k", "tick", "key ctrl+j");
        game.click("Craft");
        game.click("minecraft:chest");
        // The box showing 300 takes the amount.
        game.type("300", "1");
        game.click("Known containers");
        game.click("Output: Inventory");
        game.run("tick 20");
        game.find("Can craft: 1");
        game.click("Materials");
        game.click("Any material");
        game.click("Oak Planks");
        game.find("Birch Planks");
        game.click("Start");
        game.run("tick 400");
        // All 3 oak logs remain and slot 1 is empty, so the chest came from the 2 birch logs: 8
        // planks.
        assertEquals("0: 3 minecraft:oak_log", game.run("container 0 0 3"));
        assertEquals("0: 1 minecraft:chest", game.run("container 3 0 3"));
    }

    /**
     * Each step takes only its own logs, so the second chest needs logs left behind in a chest
     * visited before, fetched after the first chest, and then a walk back to the table.
     */
    @Test
    void comesBackForLogsLeftInAChestAndWalksBackToTheTable() {
        Game game = new Game(dir);
        // Two chests need 16 planks, which is all four logs of both chests.
        game.run("place 3 0 0 minecraft:chest", "set 3 0 0 0 minecraft:oak_log", "set 3 0 0 1 minecraft:birch_log",
                "place 3 0 3 minecraft:chest", "set 3 0 3 0 minecraft:oak_log", "set 3 0 3 1 minecraft:birch_log",
                "place -3 0 0 minecraft:crafting_table", "place 0 0 -3 minecraft:chest", "use 3 0 0", "tick 3", "key escape",
                "use 3 0 3", "tick 3", "key escape", "look 0 0 -3", "key ctrl+k", "tick", "key ctrl+j");
        game.click("Craft");
        game.click("minecraft:chest");
        game.type("300", "2");
        game.click("Known containers");
        game.click("Output: Inventory");
        game.click("Start");
        game.run("tick 1200");
        assertEquals("empty", game.run("container 3 0 3"));
        assertEquals("0: 2 minecraft:chest", game.run("container 0 0 -3"));
    }

    /**
     * The output chest is gone when the deposit reaches it. After the pause, a log put into the
     * source chest is fetched on resume, and the planks made so far stay out of that chest.
     */
    @Test
    void aFailedDepositLeavesTheNextSourceChestAlone() {
        Game game = new Game(dir);
        // The output chest is opened from nearby so its contents are known, then the player
        // returns.
        game.run("place 3 0 0 minecraft:chest", "set 3 0 0 0 minecraft:oak_log", "place 0 0 -12 minecraft:chest",
                "use 3 0 0", "tick 3", "key escape", "tp 0.5 0 -10", "look 0 0 -12", "key ctrl+k", "use 0 0 -12", "tick 3",
                "key escape", "tp 0.5 0 0.5", "key ctrl+j");
        game.click("Craft");
        game.click("minecraft:oak_planks");
        game.type("300", "8");
        game.click("Known containers");
        game.click("Output: Inventory");
        game.click("Start");
        // The output chest turns to stone after 40 ticks. One more oak log is put in the source
        // and seen, then Ctrl+P resumes the run.
        game.run("tick 40", "place 0 0 -12 minecraft:stone", "tick 150", "set 3 0 0 0 minecraft:oak_log", "tp 1.5 0 0.5",
                "use 3 0 0", "tick 3", "key escape", "key ctrl+p", "tick 300");
        assertEquals("empty", game.run("container 3 0 0"));
        // 8 planks: the first oak log and the one added after the pause.
        assertEquals("9: 8 minecraft:oak_planks", game.run("inventory"));
    }
}
