/*
 * Saves a Storage's config into a temporary folder, reads it back through a second Storage to
 * check that the hotkey codes survive, then removes the chest through that second Storage. A
 * third, fresh Storage then checks that the chest is gone from the preset's transport sources.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Storage's settings: hotkeys saved as key names and read back by a new Storage, and a removed
 * container purged from the presets' transport sources.
 */
class StorageTest {
    @TempDir
    Path dir;

    @Test
    void savesSettingsAndPurgesARemovedContainer() throws Exception {
        Game game = new Game(dir.resolve("game"));
        // Storage is rooted at dir itself, so its config.json is read straight from there, while
        // the game runs in dir/game.
        Storage first = new Storage(dir);
        first.switchWorld(game.mc);
        Storage.Key chest = first.key(game.mc, new BlockPos(0, 0, 2));
        Model.Task preset = new Model.Task(), step = new Model.Task();
        preset.key = 71;
        preset.modifiers = 4;
        step.key = 72;
        preset.sequence.add(step);
        preset.transportSources.add(first.ref(chest));
        first.config.presets.add(preset);
        // 291 is F2 in the stub key table (289 + 2), so the saved JSON holds the name
        // key.keyboard.f2, not the number.
        first.config.markKey = 291;
        first.saveConfig();
        assertTrue(Files.readString(dir.resolve("config.json")).contains("\"markKey\": \"key.keyboard.f2\""));

        Storage second = new Storage(dir);
        Model.Task read = second.config.presets.getFirst();
        assertEquals(List.of(291, 71, 4, 72), List.of(second.config.markKey, read.key, read.modifiers, read.sequence.getFirst().key));
        second.switchWorld(game.mc);
        second.remove(chest);
        assertEquals(List.of(), new Storage(dir).config.presets.getFirst().transportSources);
    }
}
