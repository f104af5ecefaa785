package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: a workflow run moves a portion into the hotbar slot, sends the command, and the server's answer confirms the sale. */
class SaleTest {
    @TempDir
    Path dir;

    @Test
    void sellsPortionsThroughACommand() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*64", "shop /sell", "tick 2", "key ctrl+j");
        game.click("minecraft:diamond");
        game.type("Text or /command", "/sell");
        game.type("1", "64");
        game.click("Start");
        game.run("tick 60");
        assertEquals("/sell", game.run("received"));
        assertEquals("empty", game.run("inventory"));
        assertEquals(1, game.mod().runner.confirmedActions);
    }
}
