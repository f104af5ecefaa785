/*
 * Drives the client through the mark hotkey and reads the saved files back, to see which role each
 * press gave the container looked at.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ctrl+K on the container looked at marks it a favorite, or a source or target by the mark mode. */
class MarkHotkeyTest {
    @TempDir
    Path dir;

    @Test
    void marksTheContainerLookedAtByMarkMode() throws Exception {
        Game game = new Game(dir);
        // The tick after Ctrl+K lets the mark reach containers/world.json before it is read. With
        // the starting mode the chest only becomes marked.
        game.run("place 0 0 2 minecraft:chest", "place 2 0 2 minecraft:barrel", "look 0 0 2", "key ctrl+k", "tick");
        assertTrue(saved("containers/world.json").contains("\"marked\": true"));
        game.run("key ctrl+j");
        game.click("Storage");
        // Clicking the mode button, drawn with its current mode, moves the mode on. The next
        // press, still aimed at the chest, makes it a source, and the following change makes the
        // barrel a target.
        game.click("Mark (Ctrl + K): Favorite");
        game.run("key escape", "key ctrl+k", "tick");
        game.run("key ctrl+j");
        game.click("Storage");
        game.click("Mark (Ctrl + K): Source");
        game.run("key escape", "look 2 0 2", "key ctrl+k", "tick");
        JsonObject draft = JsonParser.parseString(saved("config.json")).getAsJsonObject().getAsJsonObject("draft");
        assertEquals(new BlockPos(0, 0, 2).asLong(), draft.getAsJsonArray("transportSources").get(0).getAsJsonObject().get("position").getAsLong());
        assertEquals(new BlockPos(2, 0, 2).asLong(), draft.getAsJsonArray("transportTargets").get(0).getAsJsonObject().get("position").getAsLong());
    }

    private String saved(String file) throws Exception {
        return Files.readString(dir.resolve("config/itemflow").resolve(file));
    }
}
