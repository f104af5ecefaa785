package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The storage browser lists opened containers, finds one by an item in a bundle in a
 * shulker box, marks it by a card click, previews its nested contents, and highlights and walks to it.
 */
class StorageBrowserTest {
    @TempDir
    Path dir;

    @Test
    void findsMarksPreviewsAndWalksToAContainer() throws Exception {
        Game game = new Game(dir);
        // Each container is used, then closed three ticks later, so the browser records its
        // contents. The player moves next to the barrel before using it.
        game.run("place 0 0 2 minecraft:chest", "set 0 0 2 0 minecraft:diamond*5", "place 4 0 12 minecraft:barrel",
                "set 4 0 12 3 minecraft:shulker_box[minecraft:stick*7,minecraft:bundle[minecraft:wheat*3]]",
                "use 0 0 2", "tick 3", "key escape", "tp 4.5 0 10.5", "use 4 0 12", "tick 3", "key escape",
                "tp 0.5 0 0.5", "key ctrl+j");
        game.click("Storage");
        game.find("2 containers");
        game.type("Search containers or items", "wheat");
        // Only the barrel matches: its wheat sits in a bundle inside a shulker box.
        game.find("1 containers");
        game.click("4, 0, 12");
        assertTrue(Files.readString(dir.resolve("config/itemflow/containers/world.json")).contains("\"marked\": true"));
        // The preview opens at the pointer; moving onto its wheat cell shows the nested count.
        var wheat = game.find("minecraft:wheat");
        game.run("scroll " + (wheat.x() + 2) + " " + (wheat.y() + 2) + " 0", "tick");
        assertTrue(game.mc.frame.tooltips.contains("3 × minecraft:wheat"), game.screen());
        game.click("Highlight");
        game.find("Highlighting 4, 0, 12");
        game.click("Walk there");
        game.run("tick 200");
        // The walk starts at 0.5, 0, 0.5, about 12.6 blocks from the barrel, so ending within 4
        // blocks shows the player moved.
        assertTrue(game.mc.player.position().distanceTo(new Vec3(4.5, 0, 12.5)) < 4, game.run("player"));
    }
}
