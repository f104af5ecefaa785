/*
 * Builds a queue of two runs in the menu, runs it with a pause before one stage, and saves and
 * clears a queue as a chain.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The queue page builds a list of runs, runs it as stages, and saves it as a chain. */
class QueueTest {
    @TempDir
    Path dir;

    @Test
    void runsTheQueueInOrderAndPausesBeforeAStage() {
        Game game = new Game(dir);
        // An interval of 0 keeps the two /sell messages from waiting on each other.
        game.mod().storage.config.minimumMessageIntervalMs = 0;
        game.run("give 0 minecraft:diamond*1", "give 1 minecraft:stone*1", "shop /sell", "tick 2", "key ctrl+j");
        game.click("minecraft:stone");
        game.type("Text or /command", "/sell");
        game.click("Queue");
        game.click("Add current setup");
        game.click("Back");
        game.click("minecraft:diamond");
        game.click("Queue");
        game.click("Add current setup");
        // Pause first and ↓ act on the stone entry. Diamond then runs as stage 1, and the stone
        // stage stops paused at 2/2, as the asserts below show.
        game.click("Pause first · Off");
        game.click("↓");
        game.click("Start");
        assertTrue(game.screen().contains("ItemFlow · Working · 1/2"));
        game.run("tick 30");
        assertTrue(game.screen().contains("ItemFlow · Paused · 2/2"));
        assertEquals("1: 1 minecraft:stone", game.run("inventory"));
        // Ctrl+P resumes the paused stage, which then sells the stone.
        game.run("key ctrl+p", "tick 30");
        assertEquals("/sell\n/sell", game.run("received"));
        assertEquals("empty", game.run("inventory"));
    }

    @Test
    void deletesClearsAndSavesAsChain() {
        Game game = new Game(dir);
        game.run("key ctrl+j");
        game.click("Queue");
        for (int i = 0; i < 3; i++) game.click("Add current setup");
        game.click("Delete");
        game.click("Save as chain");
        game.click("Clear all");
        Model.Config saved = new Storage(dir.resolve("config/itemflow")).config;
        // Three entries minus the deleted one make a chain of 2, and Clear all leaves the saved
        // queue empty.
        assertEquals(2, saved.presets.getFirst().sequence.size());
        assertTrue(saved.queue.isEmpty());
    }
}
