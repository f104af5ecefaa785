// Stand-in for Minecraft's recipe manager: reads the crafting recipes in the game's
// data/minecraft/recipe/*.json, matches a crafting grid and lists them for the recipe book.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class RecipeManager {
    private static RecipeManager instance;

    /** One cell: the display of what it takes, and the items it accepts (none for an empty cell). */
    private record Cell(SlotDisplay display, List<Item> items) {}

    private record Recipe(boolean shaped, int width, int height, List<Cell> cells, ItemStack result) {}

    private final List<Recipe> recipes = new ArrayList<>();

    public static synchronized RecipeManager get() {
        if (instance == null) instance = new RecipeManager();
        return instance;
    }

    private RecipeManager() {
        try {
            URI folder = RecipeManager.class.getClassLoader().getResource("data/minecraft/recipe").toURI();
            if (folder.getScheme().equals("jar")) FileSystems.newFileSystem(folder, Map.of());
            try (Stream<Path> files = Files.list(Path.of(folder))) {
                for (Path file : files.sorted().toList()) read(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot read the game's recipes", error);
        }
    }

    private void read(JsonObject json) {
        JsonObject result = json.getAsJsonObject("result");
        ItemStack output = new ItemStack(item(result.get("id").getAsString()), result.has("count") ? result.get("count").getAsInt() : 1);
        List<Cell> cells = new ArrayList<>();
        // Every type but crafting_shaped is read as shapeless, and the result's components are
        // ignored, unlike Minecraft, which keeps each recipe type and applies result components.
        if (json.get("type").getAsString().equals("minecraft:crafting_shaped")) {
            List<String> pattern = json.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
            for (String row : pattern)
                for (char symbol : row.toCharArray())
                    cells.add(symbol == ' ' ? new Cell(new SlotDisplay.Empty(), List.of()) : cell(json.getAsJsonObject("key").get(String.valueOf(symbol))));
            recipes.add(new Recipe(true, pattern.getFirst().length(), pattern.size(), cells, output));
        } else {
            json.getAsJsonArray("ingredients").forEach(ingredient -> cells.add(cell(ingredient)));
            recipes.add(new Recipe(false, Math.min(3, cells.size()), (cells.size() + 2) / 3, cells, output));
        }
    }

    private static Item item(String id) { return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)); }

    /** An ingredient is an item id, a "#tag", or a list of those. */
    private static Cell cell(JsonElement json) {
        if (json.isJsonArray()) {
            List<Cell> options = json.getAsJsonArray().asList().stream().map(RecipeManager::cell).toList();
            return new Cell(new SlotDisplay.Composite(options.stream().map(Cell::display).toList()),
                    options.stream().flatMap(option -> option.items().stream()).toList());
        }
        String id = json.getAsString();
        if (!id.startsWith("#")) return new Cell(new SlotDisplay.ItemSlotDisplay(item(id)), List.of(item(id)));
        TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(id.substring(1)));
        List<Item> items = new ArrayList<>();
        BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(holder -> items.add(holder.value()));
        return new Cell(new SlotDisplay.TagSlotDisplay(tag), items);
    }

    /** The recipe book's entries, numbered in reading order. */
    public List<RecipeDisplayEntry> displays() {
        List<RecipeDisplayEntry> result = new ArrayList<>();
        for (Recipe recipe : recipes) {
            List<SlotDisplay> ingredients = recipe.cells().stream().map(Cell::display).toList();
            SlotDisplay output = new SlotDisplay.ItemStackSlotDisplay(recipe.result());
            RecipeDisplay display = recipe.shaped() ? new ShapedCraftingRecipeDisplay(recipe.width(), recipe.height(), ingredients, output)
                    : new ShapelessCraftingRecipeDisplay(ingredients, output);
            result.add(new RecipeDisplayEntry(new RecipeDisplayId(result.size()), display));
        }
        return result;
    }

    /** The result of the grid's contents, or EMPTY when no recipe matches. */
    public ItemStack assemble(Container grid, int gridWidth) {
        for (Recipe recipe : recipes) if (recipe.shaped() ? shaped(recipe, grid, gridWidth) : shapeless(recipe, grid)) return recipe.result().copy();
        return ItemStack.EMPTY;
    }

    /**
     * Only the pattern as written is tried, unlike Minecraft, which also accepts its mirror image.
     */
    private static boolean shaped(Recipe recipe, Container grid, int gridWidth) {
        int gridHeight = grid.getContainerSize() / gridWidth;
        for (int left = 0; left + recipe.width() <= gridWidth; left++)
            for (int top = 0; top + recipe.height() <= gridHeight; top++) {
                boolean matches = true;
                for (int i = 0; i < grid.getContainerSize() && matches; i++) {
                    int column = i % gridWidth - left, row = i / gridWidth - top;
                    boolean inside = column >= 0 && row >= 0 && column < recipe.width() && row < recipe.height();
                    List<Item> accepted = inside ? recipe.cells().get(row * recipe.width() + column).items() : List.of();
                    ItemStack stack = grid.getItem(i);
                    matches = stack.isEmpty() ? accepted.isEmpty() : accepted.contains(stack.getItem());
                }
                if (matches) return true;
            }
        return false;
    }

    /**
     * Each grid item takes the first open cell that accepts it, with no backtracking, so
     * ingredients [#minecraft:planks, oak_planks] fail for oak then birch planks: oak takes the
     * tag cell and birch finds no cell left. Minecraft's full matching accepts that grid.
     */
    private static boolean shapeless(Recipe recipe, Container grid) {
        List<Cell> open = new ArrayList<>(recipe.cells());
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack stack = grid.getItem(i);
            if (stack.isEmpty()) continue;
            Cell match = open.stream().filter(cell -> cell.items().contains(stack.getItem())).findFirst().orElse(null);
            if (match == null) return false;
            open.remove(match);
        }
        return open.isEmpty();
    }
}
