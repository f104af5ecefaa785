/*
 * Drives the mod through a scripted game in a temporary folder. One test builds a materials list
 * in the menu, has bad import text rejected and good text accepted, saves the list as a preset and
 * runs it. The other calls the import parser directly with good and bad text.
 */
package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The materials list page edits, saves and collects a list; then the rule of its import text. */
class MaterialsTest {
    @TempDir
    Path dir;

    @Test
    void editsSavesAndCollectsTheListCraftingWhatIsMissing() {
        Game game = new Game(dir);
        // The chest is opened and ticked before Ctrl+J, so its 10 stone and 2 oak logs are already
        // seen when the list later runs from history.
        game.run("place 0 0 3 minecraft:chest", "set 0 0 3 0 minecraft:stone*10", "set 0 0 3 1 minecraft:oak_log*2",
                "tick 2", "use 0 0 3", "tick 3", "key escape", "key ctrl+j");
        game.click("Materials list");
        game.click("Shulker Box");
        game.click("minecraft:diamond");
        game.click("Add");
        assertTrue(game.screen().contains("0 / 64 · missing 64"));
        game.type("minecraft:stone=512", "stone");
        game.click("Import");
        assertTrue(game.screen().contains("Invalid list"));
        game.type("stone", "diamond=1; stone=4; oak_planks=8");
        game.click("Import");
        assertFalse(game.screen().contains("Invalid list"));
        // The saved needs below hold only stone and planks, so this click at x 769 on the Diamond
        // row takes diamond off the list.
        game.run("click 769 " + (game.find("Diamond").y() + 2));
        game.click("Inventory");
        game.click("Marked containers");
        game.click("Craft missing · Off");
        game.click("Save preset");
        Model.Task saved = new Storage(dir.resolve("config/itemflow")).config.presets.getFirst();
        assertEquals(List.of(new Model.Need("minecraft:stone", 4), new Model.Need("minecraft:oak_planks", 8)), saved.needs);
        assertTrue(saved.collecting && saved.craftMissing && saved.source == Model.Source.HISTORY);
        game.click("Start");
        game.run("tick 150");
        // 10 stone minus the 4 needed leaves 6 in the chest, and crafting the 2 logs at 4 planks
        // each gives the 8 planks.
        assertEquals("0: 6 minecraft:stone", game.run("container 0 0 3"));
        assertEquals("9: 4 minecraft:stone\n11: 8 minecraft:oak_planks", game.run("inventory"));
    }

    @Test
    void importTextIsIdEqualsAmountSeparatedBySemicolonsOrLines() {
        FeaturePanel panel = new FlowScreen(new Game(dir).mod()).features;
        // Short ids get the minecraft: prefix and spaces and blank entries are ignored. The
        // repeated stone=4 leaves the first amount of 9.
        assertEquals(List.of(new Model.Need("minecraft:stone", 9), new Model.Need("minecraft:chest", 2)),
                panel.parse(" stone=9;\nminecraft:chest = 2; stone=4 ;"));
        assertTrue(panel.parse(" ; \n").isEmpty());
        // Each of these is rejected: no '=', two '=', an unknown item, an empty id, and an amount
        // of 0, 1000001 or not a number.
        for (String bad : List.of("stone", "stone=1=2", "nothing=1", "=5", "stone=0", "stone=1000001", "stone=many"))
            assertThrows(IllegalArgumentException.class, () -> panel.parse(bad), bad);
    }
}
