package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What goes with a run or a walk: the HUD panel, the pause and stop hotkeys, diagnostics, the pausing game menu. */
class RunControlTest {
    @TempDir
    Path dir;

    /** The loaded mod draws its status panel during a run, its values filled in, below the toasts (ToastSlots). */
    @Test
    void statusPanelMovesDown32PerToast() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*64", "key ctrl+j");
        game.sellDiamonds();
        game.click("Start");
        // What the HUD draws, without positions: no screen is open, the panel's lines are filled in.
        assertEquals(List.of("none", "ItemFlow · Working", "Stop: Ctrl + End", "Sent 0 · confirmed 0", "Left 64 · 00:00"),
                game.screen().lines().map(line -> line.substring(line.indexOf(' ') + 1)).toList());
        // With no toast the panel starts at y 14; each toast moves it 32 lower.
        assertEquals(14, game.find("ItemFlow · ").y());
        // Toasts come from the game; two take the two top slots.
        game.mc.gui.toastManager().addToast();
        game.mc.gui.toastManager().addToast();
        assertEquals(14 + 2 * 32, game.find("ItemFlow · ").y());
    }

    /** Ctrl+P pauses and resumes, Ctrl+End stops, the walk to a container (and a run, below). */
    @Test
    void pausesResumesAndStopsTheLocator() {
        Game game = new Game(dir);
        // Opening the chest sends its contents to the packet listener; PacketMixin hands them to the Observer.
        game.run("place 0 0 12 minecraft:chest", "set 0 0 12 0 minecraft:stone*5", "tp 0.5 0 10.5", "use 0 0 12",
                "tick 3", "key escape", "tp 0.5 0 0.5 0 0", "key ctrl+j");
        game.click("Storage");
        game.click("Walk there");
        game.run("key escape", "tick 5");
        assertEquals(15, game.find("Walking to 0, 0, 12").y());
        game.run("key ctrl+p");
        String at = game.run("player");
        game.run("tick 10");
        // Paused, the player does not move over 10 ticks.
        assertEquals(at, game.run("player"));
        game.find("Paused on the way to 0, 0, 12");
        game.run("key ctrl+p", "tick 10");
        // Resumed, the player moves again.
        assertNotEquals(at, game.run("player"));
        game.run("key ctrl+end");
        at = game.run("player");
        game.run("tick 10");
        // Stopped, the player stays put and the walk's line is gone.
        assertEquals(at, game.run("player"));
        assertFalse(game.screen().contains("0, 0, 12"));
    }

    @Test
    void stopsARun() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*64", "shop /sell", "key ctrl+j");
        game.sellDiamonds();
        game.click("Start");
        game.run("key ctrl+end", "tick 40");
        assertEquals("", game.run("received"));
        // Stopped before sending, nothing reaches the server and no panel is drawn.
        assertEquals("screen: none", game.screen());
    }

    /** Stopped while a portion is split off, by single items onto the slot, the run puts the rest of the stack back. */
    @Test
    void stopMidSplitLeavesTheCursorEmpty() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*48", "key ctrl+j");
        game.sellDiamonds();
        game.type("1", "16");
        game.click("Start");
        // Up to 40 ticks, until the cursor carries the stack being split.
        for (int i = 0; i < 40 && game.run("menu").endsWith("carried nothing"); i++) game.run("tick");
        game.run("tick 6", "key ctrl+end", "tick 20");
        // After the stop the cursor holds nothing.
        assertEquals("menu 0 InventoryMenu, carried nothing", game.run("menu").lines().findFirst().orElseThrow());
        // The second word of each line is the count; all 48 diamonds are still held.
        assertEquals(48, game.run("inventory").lines().mapToInt(line -> Integer.parseInt(line.split(" ")[1])).sum());
    }

    /** A run writes diagnostic.log lines with the sent command counted (TransportMixin); live files only when on. */
    @Test
    void logsTheRunAndWritesLiveFilesWhenOn() throws Exception {
        Path files = dir.resolve("config/itemflow");
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*64", "key ctrl+j", "tick 40");
        // Diagnostics are off, so no live file is written.
        assertFalse(Files.exists(files.resolve("live-snapshot.json")));
        game.click("Keys");
        game.click("Live diagnostics: Off");
        game.click("Workflo");
        game.sellDiamonds();
        game.click("Start");
        // The server takes nothing, so the run stays awaiting the confirmation.
        game.run("tick 30");
        String log = Files.readString(files.resolve("diagnostic.log"));
        assertTrue(log.contains("running=true paused=false state=confirmation phase=consumption attempts=1 sent=1 transport=1"), log);
        assertTrue(Files.readString(files.resolve("live-snapshot.json")).contains("state\\u003dconfirmation"));
        assertTrue(Files.readString(files.resolve("live-events.log")).contains("state=confirmation"));
    }

    /**
     * MenuPauseMixin: under the pausing game menu the world goes on while a run is active,
     * and stands still while the run is paused or done: a dropped stone is not picked up then.
     */
    @Test
    void gamePausesOnlyWithoutAnActiveRun() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*64", "shop /sell", "key ctrl+j");
        game.sellDiamonds();
        game.click("Stack");
        game.click("Start");
        // Paused and under the game menu, the world stands still for 20 ticks: the dropped stone
        // is not picked up.
        game.run("key ctrl+p", "key escape", "drop 0 0 0 minecraft:stone", "tick 20");
        assertEquals("screen: PauseScreen", game.screen().lines().findFirst().orElseThrow());
        // Only the diamonds are held; no stone was picked up.
        assertEquals("0: 64 minecraft:diamond", game.run("inventory"));
        // Resumed under the menu, the run sells: the server goes on and takes the command.
        game.run("key ctrl+p", "tick 40");
        assertEquals("/sell", game.run("received"));
        // The run is done: the menu pauses the game again, and a new stone stays where it fell.
        String inventory = game.run("inventory");
        game.run("drop 0 0 0 minecraft:stone", "tick 20");
        assertEquals(inventory, game.run("inventory"));
    }
}
