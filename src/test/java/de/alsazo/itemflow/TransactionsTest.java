/*
 * Drives two moves into failure: one through the UI, with the menu closed while a stack is
 * carried, and one straight on Transactions, with the tick counter pushed past its deadline.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A move that loses its menu or gets no answer ends in an error status, never a hang. */
class TransactionsTest {
    @TempDir
    Path dir;

    @Test
    void closingTheMenuMidMovePausesTheRun() {
        Game game = new Game(dir);
        game.run("place 0 0 3 minecraft:chest", "set 0 0 3 0 minecraft:stone*10", "tick 2", "use 0 0 3", "tick 3", "key escape", "key ctrl+j");
        game.click("Materials list");
        game.type("minecraft:stone=512", "stone=4");
        game.click("Import");
        game.click("Inventory");
        game.click("Marked containers");
        game.click("Start");
        // Ticks at most 40 times and stops once the cursor holds a stack, so escape lands
        // mid-move, after the pickup.
        for (int tick = 0; tick < 40 && game.mc.player.containerMenu.getCarried().isEmpty(); tick++) game.run("tick");
        game.run("tick 2", "key escape", "tick 5");
        assertTrue(game.screen().contains("ItemFlow · Paused: cont"));
        // The whole stack of 10 was picked up, not the 4 listed, and it ends in slot 9 after the
        // close.
        assertEquals("9: 10 minecraft:stone", game.run("inventory"));
    }

    @Test
    void noAnswerBeforeTheDeadlineDropsTheQueueWithAnError() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*5", "tick 2");
        Transactions tx = game.mod().runner.tx;
        assertTrue(tx.move(tx.playerSlot(0), tx.playerSlot(1), 2));
        tx.tick();
        // Sets the tick counter one past the move's deadline, so the next tick finds the move
        // expired without waiting.
        game.mod().ticks = tx.deadline + 1;
        tx.tick();
        assertEquals("inventory", tx.error);
        assertFalse(tx.busy());
    }
}
