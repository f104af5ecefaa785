/*
 * Each test chooses diamonds, a portion and /sell in the menu, starts a run, and checks what was
 * sent and what stays in the inventory or containers. The server takes the portion only where the
 * setup includes shop /sell.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A workflow run moves a portion into the hotbar slot, sends the command, and the server's answer confirms the sale. */
class SaleTest {
    @TempDir
    Path dir;

    @Test
    void sellsPortionsThroughACommand() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*64", "shop /sell", "tick 2", "key ctrl+j");
        game.sellDiamonds();
        // A portion of 64 takes the whole stack in one /sell, which the server confirms once.
        game.type("1", "64");
        game.click("Start");
        game.run("tick 60");
        assertEquals("/sell", game.run("received"));
        assertEquals("empty", game.run("inventory"));
        assertEquals(1, game.mod().runner.confirmedActions);
    }

    /** Part of a stack goes into the chosen hotbar slot, the rest stays; the next message waits for the interval. */
    @Test
    void movesPortionsIntoTheChosenSlotAndPacesMessages() {
        Game game = sale("give 9 minecraft:diamond*40", "shop /sell");
        game.click("Hotbar slot 9");
        game.click("Start");
        game.run("tick 100");
        assertEquals("/sell", game.run("received"));
        // Of 40 diamonds, 16 were sold and the next 16 already sit in slot 0, waiting for the
        // pacing interval. That leaves 8 in slot 9.
        assertEquals("0: 16 minecraft:diamond\n9: 8 minecraft:diamond", game.run("inventory"));
        assertTrue(game.screen().contains("ItemFlow · Waiting to send"));
    }

    @Test
    void takesFromMarkedContainersOnly() {
        // The barrel is opened but not marked. Only the chest, marked with Ctrl+K while looked at,
        // is sold from.
        Game game = sale("place 0 0 3 minecraft:chest", "set 0 0 3 0 minecraft:diamond*16", "place -2 0 2 minecraft:barrel",
                "set -2 0 2 0 minecraft:diamond*16", "shop /sell", "tick 2", "use -2 0 2", "tick 3", "key escape", "look 0 0 3", "key ctrl+k");
        game.click("Marked containers");
        game.click("Start");
        game.run("tick 100");
        assertEquals("/sell", game.run("received"));
        assertEquals("empty", game.run("container 0 0 3"));
        assertEquals("0: 16 minecraft:diamond", game.run("container -2 0 2"));
    }

    @Test
    void takesFromContainersSeenBefore() {
        // Only the barrel was opened, so only its contents are known and sold; the chest is never
        // seen.
        Game game = sale("place 0 0 3 minecraft:chest", "set 0 0 3 0 minecraft:diamond*16", "place -2 0 2 minecraft:barrel",
                "set -2 0 2 0 minecraft:diamond*16", "shop /sell", "tick 2", "use -2 0 2", "tick 3", "key escape");
        game.click("Known containers");
        game.click("Start");
        game.run("tick 100");
        assertEquals("/sell", game.run("received"));
        assertEquals("0: 16 minecraft:diamond", game.run("container 0 0 3"));
        assertEquals("empty", game.run("container -2 0 2"));
    }

    @Test
    void pausesWhenTheServerDoesNotTakeThePortion() {
        // No shop is set up, so the /sell takes nothing. The run pauses, and the 16 diamonds stay
        // in slot 8.
        Game game = sale("give 8 minecraft:diamond*16");
        game.click("Start");
        game.run("tick 120");
        assertEquals("/sell", game.run("received"));
        assertTrue(game.screen().contains("ItemFlow · Paused: sale"));
        assertEquals("8: 16 minecraft:diamond", game.run("inventory"));
    }

    /** Runs the setup commands, then chooses diamonds, a portion of 16 and the text /sell in the menu. */
    private Game sale(String... setup) {
        Game game = new Game(dir);
        game.run(setup);
        game.run("tick 2", "key ctrl+j");
        game.sellDiamonds();
        game.type("1", "16");
        return game;
    }
}
