package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A farm run sells only what it picks up, standing still or walking its positions; and the positions' rule. */
class FarmTest {
    @TempDir
    Path dir;

    @Test
    void sellsOnlyPickedUpItems() {
        Game game = farm();
        game.click("Start");
        // Holding 10, 5 are picked up and one portion of 4 is sold, leaving 11. The original 10
        // are never sold, and the 1 picked-up diamond left is less than a portion.
        game.run("tick 20", "drop 0 0 0 minecraft:diamond*5", "tick 30");
        assertEquals("/sell", game.run("received"));
        assertEquals("0: 11 minecraft:diamond", game.run("inventory"));
    }

    @Test
    void walksBetweenAAndB() {
        Game game = farm();
        game.click("Stand still ▾");
        game.click("Walk between A and B");
        game.type("X Y Z", "5 0 0");
        game.type("X Y Z", "-4 0 0");
        game.click("Start");
        double east = 0, west = 0;
        for (int tick = 0; tick < 100; tick++) {
            game.run("tick");
            east = Math.max(east, game.mc.player.getX());
            west = Math.min(west, game.mc.player.getX());
        }
        // Past A at x 5 and into B's block at x -4.
        assertTrue(east > 5 && west < -3, east + " " + west);
    }

    /** A is the player's own block, but the player stands off its centre: the run walks to the centre. */
    @Test
    void walksToTheCentreOfAFromInsideItsBlock() {
        Game game = farm();
        game.click("Stand still ▾");
        game.click("Walk to A");
        game.type("X Y Z", "0 0 0");
        // Inside block 0 0 0 but off its centre.
        game.run("tp 0.05 0 0.05");
        game.click("Start");
        game.run("tick 40");
        assertTrue(game.mc.player.position().distanceTo(new Vec3(.5, 0, .5)) < .55, game.run("player"));
    }

    @Test
    void farmPositionsAreThreeWholeNumbersInsideTheWorld() {
        assertEquals(new BlockPos(1, -2, 3), Runner.farmPosition(" 1, -2;3 "));
        // The limits are 30,000,000 horizontally and 2048 up or down. Commas, semicolons and
        // spaces all separate the numbers.
        assertEquals(new BlockPos(-30_000_000, 2048, 30_000_000), Runner.farmPosition("-30000000 2048 30000000"));
        for (String bad : List.of("", "1 2", "1 2 3 4", "1 two 3", "1.5 2 3", "30000001 0 0", "0 -2049 0", "0 0 9999999999"))
            assertNull(Runner.farmPosition(bad), bad);
    }

    /** Holds 10 diamonds and sets up a farm run selling portions of 4 with /sell. */
    private Game farm() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*10", "shop /sell", "tick 2", "key ctrl+j");
        game.click("Farm");
        game.sellDiamonds();
        // The box showing 1 takes the portion size.
        game.type("1", "4");
        return game;
    }
}
