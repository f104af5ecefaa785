package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menu, driven through its screen: tabs, presets and the Keys tab. */
class MenuTest {
    @TempDir
    Path dir;

    /** Ctrl+J opens the menu, each tab shows its texts filled in, closing saves the draft. */
    @Test
    void opensShowsEveryTabAndSavesTheDraftOnClose() throws Exception {
        Game game = new Game(dir);
        game.run("key ctrl+j");
        // Each tab and a text only it shows; the workflow tab comes last, for the draft.
        String[] tabs = {"Craft", "Craft setup", "Presets", "No presets yet", "Storage", "Search containers",
                "Farm", "Sells only items picked up", "Patrol", "Marked containers: 0", "Keys", "Open menu", "Workflo", "Workflow setup"};
        // The array holds pairs: a tab to click, then a text only that tab shows.
        for (int i = 0; i < tabs.length; i += 2) {
            game.click(tabs[i]);
            String screen = game.screen();
            assertTrue(screen.contains(tabs[i + 1]), screen);
            // No raw translation key or unfilled format placeholder may reach the screen.
            assertFalse(screen.contains("itemflow.") || screen.contains("%"), screen);
        }
        game.type("Text or /command", "/sell");
        game.run("key escape");
        assertEquals("screen: none", game.screen().lines().findFirst().orElseThrow());
        // Escape closes the menu, and closing writes the typed draft to config.json.
        assertTrue(Files.readString(dir.resolve("config/itemflow/config.json")).contains("\"text\": \"/sell\""));
    }

    /** Presets are saved, listed, edited, started by button or hotkey (not a clashing one) and deleted. */
    @Test
    void savedPresetIsEditedStartedAndDeleted() throws Exception {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*64", "shop /sell", "key ctrl+j");
        game.click("minecraft:diamond");
        game.type("Text or /command", "/buy");
        game.click("Stack");
        game.click("Save preset");
        game.click("Edit");
        game.type("/buy", "/sell");
        game.click("Update preset");
        // A hotkey that clashes with the menu's is flagged, and Ctrl+J then only opens the menu.
        game.click("Hotkey · Unbound");
        // The capture takes Ctrl+J, the menu's own key, and the label is flagged with "!".
        game.run("key ctrl+j");
        assertEquals("! Hotkey · Ctrl + J", game.find("Hotkey").text());
        // With the clash, Ctrl+J opens only the menu and starts no preset, so nothing is sent.
        game.run("key escape", "key ctrl+j", "tick 20");
        assertEquals("", game.run("received"));
        game.click("Presets");
        game.click("Hotkey");
        // The first Ctrl+1 is captured as the preset's hotkey; after the menu closes, the second
        // one starts the preset.
        game.run("key ctrl+1", "key escape", "key ctrl+1", "tick 20");
        assertEquals("/sell", game.run("received"));
        // The first sale took the diamonds, so more are given for the Start button's run.
        game.run("give 0 minecraft:diamond*64", "key ctrl+j");
        game.click("Presets");
        game.click("Start");
        // The second message waits out the pacing interval of 2 real seconds.
        Thread.sleep(2100);
        game.run("tick 20");
        assertEquals("/sell\n/sell", game.run("received"));
        game.run("key ctrl+j");
        game.click("Presets");
        game.click("Delete");
        // The only preset is deleted, so an empty list is saved.
        assertTrue(Files.readString(dir.resolve("config/itemflow/config.json")).contains("\"presets\": []"));
    }

    /** The draft of a preset deleted while it was being edited is saved as a new preset; the other one stays. */
    @Test
    void deletingTheEditedPresetKeepsTheOthers() {
        Game game = new Game(dir);
        game.run("give 0 minecraft:diamond*64", "give 1 minecraft:wheat*64", "key ctrl+j");
        game.sellDiamonds();
        game.click("Save preset");
        game.click("Workflo");
        game.click("minecraft:wheat");
        game.type("/sell", "sell wheat");
        // The portion field, at 1, becomes 10.
        game.type("1", "10");
        game.click("Save preset");
        game.click("Edit");
        game.click("Presets");
        game.click("Delete");
        game.click("Workflo");
        // Matching on " preset" alone finds the save button whatever its first word.
        game.click(" preset");
        // Both presets stay, the wheat one with its edited text and portion.
        assertEquals(List.of("Wheat sell wheat 10", "Diamond /sell 1"), game.mod().storage.config.presets.stream()
                .map(preset -> preset.name + " " + preset.text + " " + preset.portion).toList());
    }

    /** The Keys tab rebinds by capture (Backspace unbinds, Escape cancels) and switches live diagnostics. */
    @Test
    void rebindsUnbindsCancelsAndToggles() throws Exception {
        Game game = new Game(dir);
        game.run("key ctrl+j");
        game.click("Keys");
        game.click("Ctrl + J");
        // A modifier pressed alone does not end the capture; Alt+M does.
        game.run("key alt", "key alt+m");
        game.click("Ctrl + K");
        game.run("key backspace");
        game.click("Ctrl + P");
        // Escape cancels the capture, so the pause key stays Ctrl + P.
        game.run("key escape");
        game.click("Live diagnostics: Off");
        for (String label : new String[] {"Alt + M", "Unbound", "Ctrl + P", "Live diagnostics: On"})
            assertEquals(label, game.find(label).text());
        // The old Ctrl+J no longer opens the menu; Alt+M does.
        game.run("key escape", "key ctrl+j");
        assertTrue(game.screen().startsWith("screen: none"));
        game.run("key alt+m");
        assertTrue(game.screen().startsWith("screen: FlowScreen"));
        String config = Files.readString(dir.resolve("config/itemflow/config.json"));
        // Modifiers are GLFW bits: 2 is Ctrl, 4 is Alt.
        for (String saved : new String[] {"\"liveDiagnostics\": true", "\"menuKey\": \"key.keyboard.m\",\n  \"menuModifiers\": 4",
                "\"markKey\": \"\"", "\"pauseKey\": \"key.keyboard.p\",\n  \"pauseModifiers\": 2"})
            assertTrue(config.contains(saved), config);
    }
}
