/*
 * Sets up three containers, marks two of them and runs a patrol that sells diamonds in portions of
 * 4 over several rounds.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A patrol run sells from every marked container each round, and comes round again. */
class PatrolTest {
    @TempDir
    Path dir;

    @Test
    void sellsFromMarkedContainersInRounds() {
        Game game = new Game(dir);
        // An interval of 0 lets each /sell go out without a pacing delay.
        game.mod().storage.config.minimumMessageIntervalMs = 0;
        // Ctrl+K, pressed while looking at a container, marks it.
        game.run("place 0 0 3 minecraft:chest", "set 0 0 3 0 minecraft:diamond*4", "place -3 0 2 minecraft:barrel",
                "set -3 0 2 0 minecraft:diamond*4", "place 2 0 2 minecraft:chest", "set 2 0 2 0 minecraft:diamond*4", "shop /sell",
                "tick 2", "look 0 0 3", "key ctrl+k", "tick", "look -3 0 2", "key ctrl+k", "tick", "key ctrl+j");
        game.click("Patrol");
        game.sellDiamonds();
        game.type("1", "4");
        game.click("Start");
        game.run("tick 80");
        // There is one /sell per marked container, and the unmarked chest at 2 0 2 keeps its 4
        // diamonds.
        assertEquals("/sell\n/sell", game.run("received"));
        assertEquals("empty", game.run("container 0 0 3"));
        assertEquals("empty", game.run("container -3 0 2"));
        assertEquals("0: 4 minecraft:diamond", game.run("container 2 0 2"));
        // Refilling a marked chest gets it sold on a later round, which makes a third /sell.
        game.run("set 0 0 3 5 minecraft:diamond*4", "tick 150");
        assertEquals("/sell\n/sell\n/sell", game.run("received"));
        assertEquals("empty", game.run("container 0 0 3"));
    }
}
