/*
 * Builds a list of crafting recipes as grids of item ids. Recipes parsed from JSON under each
 * loaded mod's data folders come first, then the player's recipe-book entries resolved against the
 * current level. refresh rebuilds only when the level or the recipe book's collections object
 * changes. Each recipe keeps, per cell, the list of accepted item ids plus a map from ingredient
 * to crafting remainder. A recipe-book output replaces any earlier recipes for that item; failures
 * outside single files are recorded in problem.
 */
package de.alsazo.itemflow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

/** Index of crafting recipes from the recipe book and from mod data files. */
public final class Recipes {
    public final List<Model.Recipe> all = new ArrayList<>();
    public String problem = "";

    /**
     * Last level and collections seen, compared with == so any new object forces a rebuild.
     */
    private Object level;
    private Object collections;
    private final List<Model.Recipe> local = new ArrayList<>();

    public void refresh(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        if (level == mc.level && collections == mc.player.getRecipeBook().getCollections()) return;
        level = mc.level;
        collections = mc.player.getRecipeBook().getCollections();
        all.clear();
        local.clear();
        loadLocal();
        all.addAll(local);
        Set<String> seen = new HashSet<>();
        ContextMap ctx = SlotDisplayContext.fromLevel(mc.level);
        for (RecipeCollection collection : mc.player.getRecipeBook().getCollections())
            for (RecipeDisplayEntry entry : collection.getRecipes()) {
                RecipeDisplay display = entry.display();
                List<SlotDisplay> ingredients;
                int width, height;
                if (display instanceof ShapedCraftingRecipeDisplay shaped) {
                    ingredients = shaped.ingredients();
                    width = shaped.width();
                    height = shaped.height();
                } else if (display instanceof ShapelessCraftingRecipeDisplay shapeless) {
                    ingredients = shapeless.ingredients();
                    // Shapeless ingredients are laid out row by row, three wide. For example, 5
                    // ingredients give width 3 and height (5+2)/3 = 2.
                    width = Math.min(3, ingredients.size());
                    height = (ingredients.size() + 2) / 3;
                } else continue;
                // Only the first resolved result stack is used, and its count becomes the recipe
                // yield.
                ItemStack output = display.result().resolveForFirstStack(ctx);
                if (output.isEmpty()) continue;
                List<List<String>> stacks = new ArrayList<>();
                boolean supported = true;
                for (SlotDisplay slot : ingredients) {
                    List<ItemStack> options = slot.resolveForStacks(ctx);
                    // Empty stacks are dropped and duplicate ids merged, so a cell with no real
                    // options becomes an empty list.
                    stacks.add(options.stream().filter(s -> !s.isEmpty()).map(Observer::id).distinct().toList());
                    supported &= options.stream().allMatch(s -> s.getCount() == 1);
                }
                // Recipes needing more than one item in a cell are skipped.
                if (!supported) continue;
                String out = Observer.id(output);
                // The first book recipe for an output removes every earlier entry for that output,
                // local ones included. Later book recipes for the same output are kept alongside
                // it.
                if (seen.add(out)) all.removeIf(recipe -> recipe.output().equals(out));
                // The id is the book entry's index as text, unlike the "local:" ids given to
                // parsed files.
                all.add(new Model.Recipe(Integer.toString(entry.id().index()), out, output.getCount(), width, height,
                        stacks, remainders(stacks)));
            }
    }

    public Set<String> outputs() {
        Set<String> result = new HashSet<>();
        all.forEach(r -> result.add(r.output()));
        return result;
    }

    private Map<String, String> remainders(List<List<String>> stacks) {
        Map<String, String> result = new HashMap<>();
        for (List<String> cell : stacks) for (String item : cell) {
            // Items whose remainder template is absent or creates an empty stack add nothing. Keys
            // are ingredient ids and values are remainder ids.
            ItemStackTemplate template = ItemFlow.item(item).getItem().getCraftingRemainder();
            if (template == null) continue;
            ItemStack remainder = template.create();
            if (!remainder.isEmpty()) result.put(item, Observer.id(remainder));
        }
        return result;
    }

    /** Reads crafting recipe JSON files from the data folders of all loaded mods. */
    private void loadLocal() {
        try {
            List<Path> roots = new ArrayList<>();
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) roots.addAll(mod.getRootPaths());
            for (Path root : roots) {
                Path data = root.resolve("data");
                if (!Files.isDirectory(data)) continue;
                try (var stream = Files.walk(data)) {
                    // Backslashes are turned into slashes so the /recipe/ test also matches
                    // Windows paths.
                    stream.filter(p -> p.toString().replace('\\', '/').contains("/recipe/") && p.toString().endsWith(".json"))
                            .forEach(file -> {
                                // A file that fails to read or parse, or lacks a field parse
                                // reads, is skipped with no record.
                                try {
                                    parse(file.toString(), JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                                } catch (Exception ignored) {}
                            });
                }
            }
        } catch (Exception exception) {
            // A failure while walking stops further loading; recipes already added to local are
            // still used by refresh.
            problem = exception.toString();
        }
    }

    private void parse(String id, JsonObject json) {
        String type = json.get("type").getAsString();
        List<List<String>> stacks = new ArrayList<>();
        int width, height;
        if (type.equals("minecraft:crafting_shaped")) {
            JsonArray pattern = json.getAsJsonArray("pattern");
            height = pattern.size();
            // Width comes from the first row. Cells are appended row by row, left to right; a
            // space, or a character missing from key (via ingredient(null)), gives an empty cell.
            width = pattern.get(0).getAsString().length();
            JsonObject key = json.getAsJsonObject("key");
            for (var row : pattern) for (char cell : row.getAsString().toCharArray())
                stacks.add(cell == ' ' ? List.of() : ingredient(key.get(String.valueOf(cell))));
        } else if (type.equals("minecraft:crafting_shapeless")) {
            JsonArray array = json.getAsJsonArray("ingredients");
            width = Math.min(3, array.size());
            height = (array.size() + 2) / 3;
            for (var entry : array) stacks.add(ingredient(entry));
        } else return;
        JsonObject result = json.getAsJsonObject("result");
        // Results with a components object are dropped, as are unknown outputs and grids outside 1
        // to 3 on either side.
        if (result == null || result.has("components")) return;
        String output = result.get("id").getAsString();
        if (ItemFlow.item(output).isEmpty() || width < 1 || width > 3 || height < 1 || height > 3) return;
        int count = result.has("count") ? result.get("count").getAsInt() : 1;
        local.add(new Model.Recipe("local:" + id, output, count, width, height, stacks, remainders(stacks)));
    }

    /**
     * Accepts a string id, a "#"-prefixed tag, an object with item or tag, or an array of any of
     * these, flattened and de-duplicated. An unknown plain id gives an empty list. A tag gives
     * each item the registry binds to it, or none.
     */
    private List<String> ingredient(JsonElement element) {
        if (element == null) return List.of();
        if (element.isJsonArray()) {
            List<String> result = new ArrayList<>();
            for (var nested : element.getAsJsonArray()) result.addAll(ingredient(nested));
            return result.stream().distinct().toList();
        }
        String raw = element.isJsonPrimitive() ? element.getAsString()
                : element.getAsJsonObject().has("item") ? element.getAsJsonObject().get("item").getAsString()
                : "#" + element.getAsJsonObject().get("tag").getAsString();
        if (!raw.startsWith("#")) return ItemFlow.item(raw).isEmpty() ? List.of() : List.of(raw);
        TagKey<Item> tag = TagKey.create(Registries.ITEM, Identifier.parse(raw.substring(1)));
        List<String> result = new ArrayList<>();
        for (var item : BuiltInRegistries.ITEM.getTagOrEmpty(tag))
            result.add(BuiltInRegistries.ITEM.getKey(item.value()).toString());
        return result;
    }
}
