package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Containers seen in each world are saved, listed again after a restart in their own
 * world only, and dropped when their block changes.
 */
class ContainerMemoryTest {
    @TempDir
    Path dir;

    @Test
    void remembersContainersPerWorldAcrossARestart() throws Exception {
        // The chest is seen in the default world, holding diamonds inside a shulker box. The
        // barrel is seen in world "other".
        Game first = new Game(dir);
        first.run("place 0 0 2 minecraft:chest", "set 0 0 2 0 minecraft:shulker_box[minecraft:diamond*3]",
                "use 0 0 2", "tick 3", "key escape", "world other", "place 2 0 2 minecraft:barrel", "tick 2",
                "use 2 0 2", "tick 3", "key escape");
        first.mc.stop();

        // The stand-in does not save its worlds, so the blocks are placed again.
        Game second = new Game(dir);
        second.run("place 0 0 2 minecraft:chest", "key ctrl+j");
        second.click("Storage");
        // The chest is found through its nested diamonds.
        second.type("Search containers or items", "diamond");
        second.find("0, 0, 2");
        // The barrel of world "other" is not listed here.
        second.find("1 containers");
        second.run("key escape", "world other", "place 2 0 2 minecraft:barrel", "tick 2", "key ctrl+j");
        second.click("Storage");
        second.find("2, 0, 2");
        second.find("1 containers");
        // Stone replaces the barrel, which empties other.json.
        second.run("key escape", "place 2 0 2 minecraft:stone", "tick 2");
        assertEquals("[]", Files.readString(dir.resolve("config/itemflow/containers/other.json")));
    }
}
