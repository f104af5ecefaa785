/*
 * Drives three sub-pages of the flow screen: slot protection, a material list and a task queue,
 * the queue being shown for any other page id. An item picker can overlay the material page.
 * build() recreates the buttons and text fields for the current page, render() draws the matching
 * labels and lists, and click() and scroll() handle mouse input outside the buttons. read() copies
 * typed field values into the shared screen draft before each rebuild so they survive, and save()
 * writes that draft into the stored config. Actions that change the config save and then rebuild,
 * so list indices captured by the buttons match the stored lists.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class FeaturePanel {
    /**
     * page selects the sub-page by id. row is the first visible entry of the material list or
     * queue, and itemRow is the first visible row of the picker grid. listQuantity keeps the
     * amount field's value across rebuilds and starts at 64.
     */
    final FlowScreen screen; final ItemFlow app; String page = "", importText = "", error = ""; boolean choosingItem; String itemQuery = ""; int itemRow, row, listQuantity = 64; List<ItemStack> itemChoices = List.of();
    /**
     * These are set to null at the start of each build and recreated only on the page that shows
     * them, so read() skips fields of other pages.
     */
    EditBox keepInventory, keepSource, listAmount, importBox;
    FeaturePanel(FlowScreen screen) { this.screen = screen; app = screen.app; }
    String toggle(String key, boolean value) { return tr(key) + " · " + tr(value ? "on" : "off"); }
    String tr(String key, Object... values) { return ItemFlow.tr(key, values); }
    /**
     * Reads the current fields first, because the rebuild discards them; the picker is closed and
     * scrolling restarts at the top.
     */
    void open(String id) { screen.read(); page = id; choosingItem = false; row = 0; screen.build(); }
    /**
     * read() runs first so values still sitting in the text fields are part of what gets written.
     */
    void save() { read(); app.storage.config.draft = screen.draft.copy(); app.storage.saveConfig(); }
    void read() {
        // The amount is at least 1: typing 0 gives 1, and typing text gives the default 64.
        if (listAmount != null) listQuantity = Math.max(1, number(listAmount.getValue(), 64));
        if (keepInventory != null) screen.draft.reserveInventory = number(keepInventory.getValue(), screen.draft.reserveInventory);
        if (keepSource != null) screen.draft.reserveSource = number(keepSource.getValue(), screen.draft.reserveSource);
        if (importBox != null) importText = importBox.getValue();
    }
    /**
     * Clamps to 0..1,000,000 and falls back on any parse failure: "-5" gives 0, "2000000" gives
     * 1000000, and "abc" gives the fallback.
     */
    int number(String value, int fallback) { try { return Math.max(0, Math.min(1_000_000, Integer.parseInt(value))); } catch (Exception ignored) { return fallback; } }
    void build() {
        keepInventory = keepSource = listAmount = importBox = null;
        if (choosingItem) { buildPicker(); return; }
        screen.button(24, 91, 96, 24, tr("back"), () -> { save(); page = ""; screen.build(); }, false);
        // Stopping halts both the runner and the locator, then rebuilds so the pause button's
        // label is refreshed.
        screen.button(398, 338, 74, 28, tr("stop"), () -> { app.runner.stop(); app.locator.stop(); screen.build(); }, false);
        screen.button(478, 338, 72, 28, tr(app.isPaused() ? "resume" : "pause"), () -> { app.pauseOrResume(); screen.build(); }, false);
        if (page.equals("protection")) {
            // Clearing all locks is disabled while the runner is running, matching click(), which
            // ignores slot clicks at that time.
            screen.button(32, 286, 276, 26, tr("unlock_all"), () -> { app.storage.config.lockedSlots.clear(); save(); screen.build(); }, false).active = !app.runner.running;
            // Each toggle calls read() first, so reserve amounts typed but not yet saved reach the
            // draft before the rebuild drops the fields.
            screen.button(350, 137, 276, 27, toggle("exclude_named", screen.draft.excludeNamed), () -> { read(); screen.draft.excludeNamed = !screen.draft.excludeNamed; screen.build(); }, screen.draft.excludeNamed);
            screen.button(350, 172, 276, 27, toggle("empty_shulkers", screen.draft.emptyShulkersOnly), () -> { read(); screen.draft.emptyShulkersOnly = !screen.draft.emptyShulkersOnly; screen.build(); }, screen.draft.emptyShulkersOnly);
            keepInventory = screen.field(350, 236, 128, 26, Integer.toString(screen.draft.reserveInventory), "0"); keepSource = screen.field(498, 236, 128, 26, Integer.toString(screen.draft.reserveSource), "0");
        } else if (page.equals("materials_list")) {
            // Advances to the next Source by ordinal and wraps after ordinal 2, so ordinal 2 goes
            // to 0.
            screen.button(278, 91, 194, 24, tr("source." + screen.draft.source.ordinal()), () -> { read(); screen.draft.source = Model.Source.values()[(screen.draft.source.ordinal() + 1) % 3]; screen.build(); }, false);
            screen.button(480, 91, 156, 24, toggle("craft_missing", screen.draft.craftMissing), () -> { read(); screen.draft.craftMissing = !screen.draft.craftMissing; screen.build(); }, screen.draft.craftMissing);
            screen.button(48, 129, 220, 24, ItemFlow.item(screen.draft.item).getHoverName().getString(), () -> { read(); choosingItem = true; itemRow = 0; screen.build(); }, false);
            listAmount = screen.field(278, 129, 78, 24, Integer.toString(listQuantity), "64");
            // Any entry for the same item is removed first, so adding it again replaces its amount
            // and moves it to the end. A new entry is only added while fewer than 64 remain, the
            // same cap parse() enforces.
            screen.button(364, 129, 132, 24, tr("add_item"), () -> { int amount = Math.max(1, number(listAmount.getValue(), 64)); List<Model.Need> needs = app.storage.config.materialList; needs.removeIf(need -> need.item().equals(screen.draft.item)); if (needs.size() < 64) needs.add(new Model.Need(screen.draft.item, amount)); save(); screen.build(); }, false);
            // Clamps the scroll offset so a full window of five stays in view: with 7 entries, row
            // is at most 2, which shows entries 2 to 6.
            List<Model.Need> needs = app.storage.config.materialList; row = Math.min(row, Math.max(0, needs.size() - 5));
            // absolute is the index in the whole list, not the visible position, so × removes the
            // right entry after scrolling.
            for (int visible = row; visible < Math.min(row + 5, needs.size()); visible++) { final int absolute = visible; screen.button(606, 164 + (visible - row) * 23, 28, 20, "×", () -> { needs.remove(absolute); save(); screen.build(); }, false); }
            importBox = screen.field(24, 285, 435, 26, importText, "minecraft:stone=512; minecraft:chest=32"); importBox.setMaxLength(4096);
            // The whole list is replaced only when parsing succeeds and yields at least one entry.
            // Any exception leaves the list untouched and shows the error text.
            screen.button(467, 285, 169, 26, tr("import_list"), () -> { read(); try { List<Model.Need> parsed = parse(importText); if (parsed.isEmpty()) throw new IllegalArgumentException(); app.storage.config.materialList = parsed; error = ""; save(); screen.build(); } catch (Exception ignored) { error = tr("invalid_list"); } }, false);
            // Overwrites the preset being edited only if that preset is itself a collecting task;
            // otherwise the new preset is appended. editing is then cleared and the screen returns
            // to its main page on tab 2.
            screen.button(24, 338, 158, 28, tr("save_preset"), () -> { Model.Task task = collectTask(); task.name = tr("materials_list"); if (screen.editing >= 0 && screen.editing < app.storage.config.presets.size() && app.storage.config.presets.get(screen.editing).collecting) app.storage.config.presets.set(screen.editing, task); else app.storage.config.presets.add(task); screen.editing = -1; save(); page = ""; screen.tab = 2; screen.build(); }, false);
            // Start saves first, so the run uses the config as shown. The button is disabled while
            // the list is empty.
            screen.button(556, 338, 88, 28, tr("start"), () -> { save(); app.runner.start(collectTask()); }, true).active = !needs.isEmpty();
        } else {
            // Only a draft without a sequence can be queued. The queued copy's sequence is cleared
            // anyway, and the queue holds at most 128 tasks.
            screen.button(336, 91, 300, 24, tr("add_current"), () -> { save(); if (app.storage.config.queue.size() < 128) { Model.Task task = screen.draft.copy(); task.sequence.clear(); app.storage.config.queue.add(task); save(); screen.build(); } }, false).active = screen.draft.sequence.isEmpty();
            List<Model.Task> queue = app.storage.config.queue; row = Math.min(row, Math.max(0, queue.size() - 5));
            for (int visible = row; visible < Math.min(row + 5, queue.size()); visible++) {
                final int absolute = visible; final int y = 129 + (visible - row) * 35; final Model.Task task = queue.get(visible);
                // task is the stored queue entry itself, so the toggle edits the queue directly.
                screen.button(334, y, 142, 27, toggle("pause_before", task.waitBefore), () -> { task.waitBefore = !task.waitBefore; save(); screen.build(); }, task.waitBefore);
                // The bounds check makes the first entry's up arrow and, on the next line, the
                // last entry's down arrow do nothing.
                screen.button(482, y, 32, 27, "↑", () -> { if (absolute > 0) Collections.swap(queue, absolute, absolute - 1); save(); screen.build(); }, false);
                screen.button(520, y, 32, 27, "↓", () -> { if (absolute + 1 < queue.size()) Collections.swap(queue, absolute, absolute + 1); save(); screen.build(); }, false);
                screen.button(558, y, 68, 27, tr("delete"), () -> { queue.remove(absolute); save(); screen.build(); }, false);
            }
            // Each queued task is copied into the new chain. An empty queue saves nothing but
            // still clears editing. A preset being edited is replaced only if it is itself a
            // chain.
            screen.button(24, 338, 158, 28, tr("save_chain"), () -> { Model.Task chain = new Model.Task(); chain.name = tr("chain"); for (Model.Task task : queue) chain.sequence.add(task.copy()); if (!chain.sequence.isEmpty()) { if (screen.editing >= 0 && screen.editing < app.storage.config.presets.size() && !app.storage.config.presets.get(screen.editing).sequence.isEmpty()) app.storage.config.presets.set(screen.editing, chain); else app.storage.config.presets.add(chain); } screen.editing = -1; save(); screen.build(); }, false);
            screen.button(190, 338, 104, 28, tr("clear_selection"), () -> { queue.clear(); save(); screen.build(); }, false);
            screen.button(556, 338, 88, 28, tr("start"), () -> { save(); app.runner.startQueue(queue); }, true).active = !queue.isEmpty();
        }
    }
    /**
     * Matches the lower-case query against each item's id or its lower-cased display name. An
     * empty query matches every non-empty default stack.
     */
    void refreshChoices() { String query = itemQuery.toLowerCase(Locale.ROOT); itemChoices = BuiltInRegistries.ITEM.stream().map(Item::getDefaultInstance).filter(stack -> !stack.isEmpty()).filter(stack -> Observer.id(stack).contains(query) || stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)).toList(); }
    /**
     * The responder resets scrolling to the first row whenever the search text changes.
     */
    void buildPicker() { screen.button(24, 91, 110, 24, tr("back"), () -> { choosingItem = false; screen.build(); }, false); screen.search = screen.field(144, 91, 492, 24, itemQuery, tr("search")); screen.search.setResponder(value -> { itemQuery = value; itemRow = 0; refreshChoices(); }); refreshChoices(); }
    void renderPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int tooltipX, int tooltipY) {
        // Limits scrolling so the last seven rows fill the grid. The row count is the number of
        // choices divided by 24, rounded up: 200 items give 9 rows and a maximum itemRow of 2.
        itemRow = Math.min(itemRow, Math.max(0, (itemChoices.size() + 23) / 24 - 7)); FlowScreen.box(graphics, 144, 91, 492, 24);
        // Cells are 25 by 27 pixels in 24 columns, the geometry that click() inverts. The item
        // already in the draft is highlighted.
        for (int visibleRow = 0; visibleRow < 7; visibleRow++) for (int column = 0; column < 24; column++) { int index = (visibleRow + itemRow) * 24 + column; if (index < itemChoices.size()) { ItemStack stack = itemChoices.get(index); int x = 24 + column * 25, y = 133 + visibleRow * 27; FlowScreen.round(graphics, x, y, x + 23, y + 24, Observer.id(stack).equals(screen.draft.item) ? 0x775f4196 : 0x33ffffff, 3); graphics.item(stack, x + 3, y + 3); if (mouseX >= x && mouseX < x + 24 && mouseY >= y && mouseY < y + 26) graphics.setTooltipForNextFrame(app.mc.font, stack, tooltipX, tooltipY); } }
        screen.label(graphics, tr("choose_item"), 24, 338, FlowScreen.MUTED);
    }
    /**
     * Turns the draft into a collecting task. Transport, crafting, output and sequence are
     * cleared, and the needs are a new list holding the current material entries.
     */
    Model.Task collectTask() { Model.Task task = screen.draft.copy(); task.transport = task.crafting = false; task.collecting = true; task.outputPosition = null; task.outputDimension = ""; task.sequence.clear(); task.needs = new ArrayList<>(app.storage.config.materialList); return task; }
    List<Model.Need> parse(String text) {
        Map<String, Integer> amounts = new LinkedHashMap<>();
        // Entries are split on ';' or newlines. Each must be exactly id=amount, with an item that
        // resolves to a non-empty stack and an amount from 1 to 1,000,000. Repeats of an item keep
        // the larger amount, keyed by the resolved id: "minecraft:stone=512; minecraft:stone=100"
        // gives one need of 512.
        for (String part : text.split("[;\\n]")) { if (part.isBlank()) continue; String[] pair = part.trim().split("="); if (pair.length != 2 || ItemFlow.item(pair[0].trim()).isEmpty()) throw new IllegalArgumentException(); int amount = Integer.parseInt(pair[1].trim()); if (amount < 1 || amount > 1_000_000) throw new IllegalArgumentException(); amounts.merge(Observer.id(ItemFlow.item(pair[0].trim())), amount, Math::max); }
        // More than 64 distinct items is rejected. The linked map keeps the items in first-seen
        // order.
        if (amounts.size() > 64) throw new IllegalArgumentException();
        return amounts.entrySet().stream().map(entry -> new Model.Need(entry.getKey(), entry.getValue())).collect(Collectors.toCollection(ArrayList::new));
    }
    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int tooltipX, int tooltipY) {
        if (choosingItem) { renderPicker(graphics, mouseX, mouseY, tooltipX, tooltipY); return; }
        screen.label(graphics, tr(page.equals("queue") ? "queue" : page), 134, 98, FlowScreen.INK);
        if (page.equals("protection")) {
            FlowScreen.panel(graphics, 24, 127, 292, 189); FlowScreen.panel(graphics, 340, 127, 296, 189); screen.label(graphics, tr("protected_slots"), 32, 136, FlowScreen.INK);
            // The top three rows of cells show slots 9 to 35, and the bottom row shows slots 0 to
            // 8. For example, cell 27 is slot 0 at y 246. Tooltips show the slot number counting
            // from 1.
            for (int itemSlot = 0; itemSlot < 36; itemSlot++) { int x = 32 + itemSlot % 9 * 30, y = itemSlot < 27 ? 156 + itemSlot / 9 * 27 : 246; int slot = itemSlot < 27 ? itemSlot + 9 : itemSlot - 27; boolean locked = app.storage.config.lockedSlots.contains(slot); FlowScreen.round(graphics, x, y, x + 26, y + 24, locked ? 0xcc72466b : 0x443e354a, 3); ItemStack stack = app.observer.player[slot]; if (stack != null && !stack.isEmpty()) graphics.item(stack, x + 5, y + 3); if (locked) graphics.text(app.mc.font, "×", x + 1, y + 1, 0xffffb1a0, false); if (mouseX >= x && mouseX < x + 26 && mouseY >= y && mouseY < y + 24) graphics.setTooltipForNextFrame(app.mc.font, Component.literal(tr("slot_tip", slot + 1, tr(locked ? "locked" : "unlocked"))), tooltipX, tooltipY); }
            screen.label(graphics, tr("keep_inventory"), 350, 219, FlowScreen.MUTED); screen.label(graphics, tr("keep_source"), 498, 219, FlowScreen.MUTED); FlowScreen.box(graphics, 350, 236, 128, 26); FlowScreen.box(graphics, 498, 236, 128, 26);
            screen.wrap(graphics, tr("reserve_help"), 350, 276, 270, FlowScreen.MUTED); screen.wrap(graphics, tr(app.runner.running ? "locks_running" : "locks_help"), 24, 322, 610, FlowScreen.MUTED);
        } else if (page.equals("materials_list")) {
            graphics.item(ItemFlow.item(screen.draft.item), 24, 132); FlowScreen.box(graphics, 278, 129, 78, 24); FlowScreen.box(graphics, 24, 285, 435, 26);
            // Policy supplies the count currently held, so each row shows held, wanted and
            // missing, and missing is never below zero: 512 wanted with 200 held shows 312
            // missing.
            Policy policy = new Policy(app, screen.draft); List<Model.Need> needs = app.storage.config.materialList;
            for (int visible = row; visible < Math.min(row + 5, needs.size()); visible++) { Model.Need need = needs.get(visible); int y = 168 + (visible - row) * 23; graphics.item(ItemFlow.item(need.item()), 24, y - 2); screen.label(graphics, app.mc.font.plainSubstrByWidth(ItemFlow.item(need.item()).getHoverName().getString(), 205), 48, y, FlowScreen.INK); screen.label(graphics, tr("list_counts", policy.inventory(need.item()), need.amount(), Math.max(0L, need.amount() - policy.inventory(need.item()))), 267, y, FlowScreen.MUTED); }
            if (needs.isEmpty()) screen.wrap(graphics, tr("empty_material_list"), 24, 179, 570, FlowScreen.MUTED);
            if (!error.isEmpty()) screen.label(graphics, error, 24, 316, 0xffffb1a0);
        } else {
            List<Model.Task> queue = app.storage.config.queue;
            // The number shown is the task's position in the whole queue counting from 1, not its
            // place in the visible window.
            for (int visible = row; visible < Math.min(row + 5, queue.size()); visible++) { Model.Task task = queue.get(visible); int y = 134 + (visible - row) * 35; graphics.item(ItemFlow.item(task.item), 24, y - 1); String text = (visible + 1) + " · " + describe(task); screen.label(graphics, app.mc.font.plainSubstrByWidth(text, 272), 49, y, FlowScreen.INK); screen.label(graphics, app.mc.font.plainSubstrByWidth(task.name, 270), 49, y + 12, FlowScreen.MUTED); }
            screen.wrap(graphics, tr("queue_help", queue.size()), 24, 313, 610, FlowScreen.MUTED);
        }
    }
    /**
     * A non-empty sequence reads as a chain first, then collecting, then transport. Otherwise the
     * text is the item name with craft, farm or workflow.
     */
    String describe(Model.Task task) { return !task.sequence.isEmpty() ? tr("chain") : task.collecting ? tr("materials_list") : task.transport ? tr("transport") : ItemFlow.item(task.item).getHoverName().getString() + " · " + tr(task.crafting ? "craft" : task.pickupMode ? "farm" : "workflow"); }
    boolean click(double x, double y) {
        // Inverts the picker grid geometry: x 74 and y 170 give column 2, row 1 and index (1 +
        // itemRow) * 24 + 2. Clicks inside the grid are consumed even on an empty cell.
        if (choosingItem) { if (x < 24 || x >= 624 || y < 133 || y >= 322) return false; int column = (int) (x - 24) / 25, visible = (int) (y - 133) / 27, index = (visible + itemRow) * 24 + column; if (column < 24 && visible < 7 && index < itemChoices.size()) { screen.draft.item = Observer.id(itemChoices.get(index)); choosingItem = false; screen.clickSound(); save(); screen.build(); } return true; }
        if (!page.equals("protection")) return false;
        // Uses the same cell layout as render(). A click toggles the slot's lock by removing it,
        // or adding it if it was absent. The click is still consumed, but ignored, while the
        // runner is running.
        for (int index = 0; index < 36; index++) { int slotX = 32 + index % 9 * 30, slotY = index < 27 ? 156 + index / 9 * 27 : 246; if (x >= slotX && x < slotX + 26 && y >= slotY && y < slotY + 24) { if (!app.runner.running) { int slot = index < 27 ? index + 9 : index - 27; if (!app.storage.config.lockedSlots.remove(slot)) app.storage.config.lockedSlots.add(slot); screen.clickSound(); save(); screen.build(); } return true; } }
        return false;
    }
    /**
     * Each wheel event moves one row whatever its size. The picker's upper bound is applied later
     * in renderPicker. Outside the picker, fields are read before the rebuild so typed text
     * survives.
     */
    boolean scroll(double amount) { if (choosingItem) { itemRow = Math.max(0, itemRow - (int) Math.signum(amount)); return true; } int size = page.equals("queue") ? app.storage.config.queue.size() : app.storage.config.materialList.size(); read(); row = Math.max(0, Math.min(Math.max(0, size - 5), row - (int) Math.signum(amount))); screen.build(); return true; }
}
