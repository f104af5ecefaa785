package de.alsazo.itemflow;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The craft tab offers the recipe book's recipes and those of the loaded mods' data files. */
class RecipesTest {
    @TempDir
    Path dir;

    @Test
    void craftTabListsRecipesFromTheBookAndFromDataFiles() {
        Game game = new Game(dir);
        // The server unlocked one recipe of its own, which no data file holds: a diamond from a stick.
        game.mc.player.getRecipeBook().setCollections(List.of(new RecipeCollection(List.of(new RecipeDisplayEntry(
                new RecipeDisplayId(0), new ShapelessCraftingRecipeDisplay(List.of(new SlotDisplay.ItemSlotDisplay(Items.STICK)),
                        new SlotDisplay.ItemStackSlotDisplay(new ItemStack(Items.DIAMOND))))))));
        game.run("key ctrl+j");
        game.click("Craft");
        // The diamond can come only from the book entry set above; the cake comes from the data
        // files.
        game.find("minecraft:diamond");
        game.find("minecraft:cake");
    }
}
