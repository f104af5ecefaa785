/*
 * Runs the client-side ItemFlow menu. It keeps an editable copy of the saved task draft and lays
 * widgets out on a fixed 660 by 386 canvas, which is drawn and hit-tested scaled and centred in
 * the window. build() clears and re-creates the widgets for the current tab or feature page, so
 * each state change follows the same order: read() copies typed field values into the draft, the
 * state changes, then build() runs again. Storage and feature pages are handed to StoragePanel and
 * FeaturePanel, which work on this screen's fields. Presets, hotkeys and the draft are written
 * into app.storage.config and stored through saveConfig(); onClose also flushes storage.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class FlowScreen extends Screen {
    /**
     * W and H set the size of the design canvas that every widget coordinate in this class uses;
     * init() derives scale from them so the canvas fits the window.
     */
    static final int W = 660;
    static final int H = 386;
    static final int INK = 0xffedeaf4;
    static final int MUTED = 0xffaca6bd;
    static final int ACCENT = 0xff9a74ff;
    final ItemFlow app;
    /**
     * Working copy of the task being edited. It is copied back into the saved config draft when
     * Start is pressed and when the screen closes.
     */
    Model.Task draft;
    /**
     * Selected page: 0 workflow, 1 craft, 2 presets, 3 storage, 4 keys, 5 farm, 6 patrol. The
     * order of the tab buttons differs from these numbers; build() maps between them with its tabs
     * array.
     */
    int tab;
    /**
     * itemScroll counts rows of the 8-column item grid, listScroll is the first visible preset
     * row, and materialScroll is the first visible ingredient group.
     */
    int itemScroll;
    int listScroll;
    int materialScroll;
    /**
     * scale, ox and oy map window pixels to canvas pixels as canvas = (window - offset) / scale;
     * every mouse handler applies this before hit-testing.
     */
    float scale = 1F;
    int ox;
    int oy;
    List<ItemStack> items = new ArrayList<>();
    String query = "";
    /**
     * Name of the binding waiting for a key: "menu", "mark", "pause", "stop" or "preset". While it
     * is non-empty, clicks are swallowed and the next key press is stored as the binding.
     */
    String capture = "";
    /**
     * Index of the preset loaded for editing, or -1 for a new draft; deleting a preset shifts this
     * index so it keeps pointing at the same preset.
     */
    int editing = -1;
    /**
     * Preset whose hotkey is being captured; keyPressed reads it only when capture is "preset".
     */
    int capturePreset = -1;
    /**
     * Each box is null whenever the current layout did not create it, and read() skips the null
     * ones.
     */
    EditBox search;
    EditBox quantity;
    EditBox text;
    EditBox name;
    EditBox farmStartField;
    EditBox farmEndField;
    /**
     * Ingredient alternatives for the selected craft output, rebuilt by materialButtons and used
     * to bound materialScroll.
     */
    List<List<String>> groups = List.of();
    boolean materialsView;
    boolean farmMotionDropdown;
    /**
     * Latest craft plan, recomputed by tick() every 20 app ticks on the craft tab; it stays null
     * until the first computation.
     */
    Model.Plan preview;
    final StoragePanel storagePanel;
    final FeaturePanel features;

    public FlowScreen(ItemFlow app) {
        super(Component.literal("ItemFlow"));
        this.app = app;
        // Copying keeps edits out of the stored config until they are explicitly saved.
        draft = app.storage.config.draft.copy();
        storagePanel = new StoragePanel(this);
        features = new FeaturePanel(this);
    }

    @Override
    protected void init() {
        // init runs again on every resize, and build() throws the old widgets away, so text typed
        // into them is read first.
        read();
        // Fits the canvas inside the window minus an 8 px margin per side, never enlarged above 1
        // and never below 0.15. For a 500 by 300 window: min(484/660, 284/386) = min(0.733, 0.736)
        // = 0.733.
        scale = Math.min(1F, Math.min((width - 16F) / W, (height - 16F) / H));
        scale = Math.max(.15F, scale);
        // Centres the scaled canvas; with width 500 and scale 0.733 the canvas is 484 px wide, so
        // ox = round(16 / 2) = 8.
        ox = Math.round((width - W * scale) / 2F);
        oy = Math.round((height - H * scale) / 2F);
        build();
    }

    void build() {
        // The fields are nulled together with the widgets so read() never picks up values from
        // boxes of a previous layout.
        clearWidgets();
        farmEndField = farmStartField = name = text = quantity = search = null;
        // widths is indexed by button position, and tabs maps a button position to its tab number,
        // so the fifth button ("farm") selects tab 5 and the last ("keys") selects tab 4.
        int[] widths = {82, 90, 88, 78, 84, 102, 76};
        int[] tabs = {
                0, 1, 2, 3, 5, 6, 4
        };
        int x = 14;
        String[] labels = {
                "workflow", "craft", "presets", "storage", "farm", "patrol", "keys"
        };
        for (int index = 0; index < labels.length; index++) {
            int selected = tabs[index];
            // A tab click saves typed values, leaves any feature page, resets the storage
            // sub-views when entering storage, resets the scrolls and rebuilds. Tabs 5 and 6 get
            // explicit glyphs, and the others index Glyph.values() by tab number.
            iconButton(
                    x,
                    49,
                    widths[index],
                    24,
                    ItemFlow.tr(labels[index]),
                    () -> { read(); features.page = ""; farmMotionDropdown = false; tab = selected; if (selected == 3) { storagePanel.transportView = false; storagePanel.picker = false; storagePanel.row = 0; } materialsView = false; listScroll = 0; itemScroll = 0; build(); },
                    tab == selected,
                    selected == 6 ? Icons.Glyph.FLOW : selected == 5 ? Icons.Glyph.FARM : Icons.Glyph.values()[selected]);
            // Buttons are packed left to right with a 4 px gap.
            x += widths[index] + 4;
        }
        button(624, 13, 22, 22, "×", this::onClose, false);
        button(246, 14, 100, 22, ItemFlow.tr("queue"), () -> features.open("queue"), features.page.equals("queue"));
        button(352, 14, 116, 22, ItemFlow.tr("protection"), () -> features.open("protection"), features.page.equals("protection"));
        button(474, 14, 134, 22, ItemFlow.tr("materials_list"), () -> features.open("materials_list"), features.page.equals("materials_list"));
        // An open feature page replaces the whole body: FeaturePanel adds its own widgets and the
        // tab content below is skipped.
        if (!features.page.isEmpty()) { features.build(); return; }
        // Workflow, craft, farm and patrol share the item-picker layout. Their mode flags are
        // rewritten from the tab on every build, so switching tabs changes the draft's mode, and
        // the farm tab forces the inventory source. Sequence and collecting/transport flags are
        // cleared because those belong to queue, materials-list and transport tasks.
        if (tab < 2 || tab == 5 || tab == 6) {
            draft.patrol = tab == 6;
            draft.pickupMode = tab == 5;
            if (tab == 5) draft.source = Model.Source.INVENTORY;
            draft.collecting = draft.transport = false;
            draft.sequence.clear();
            draft.crafting = tab == 1;
            // Recipes are refreshed before refreshItems because the craft tab filters the item
            // list by recipe outputs.
            app.recipes.refresh(minecraft);
            refreshItems();
            search = field(24, 134, 176, 22, query, ItemFlow.tr("search"));
            // Each keystroke refilters the list and jumps back to its first row, since the old
            // scroll may exceed the new result.
            search.setResponder(value -> { query = value; itemScroll = 0; refreshItems(); });
            // Button index equals the Model.Source ordinal it selects, and the button matching the
            // draft's source is highlighted.
            if (tab != 5 && tab != 6) for (int index = 0; index < 3; index++) {
                final int source = index;
                button(226, 117 + index * 44, 186, 37, ItemFlow.tr("source." + index), () -> {
                    read();
                    draft.source = Model.Source.values()[source];
                    build();
                }, draft.source.ordinal() == index);
            }
            // Patrol points are the marked containers, so this button sends the player to the
            // storage tab (3), where containers are marked.
            if (tab == 6) button(226, 137, 186, 28, ItemFlow.tr("patrol_source.0"), () -> { read(); tab = 3; build(); }, false);
            if (tab == 5) {
                button(226, 137, 186, 26, ItemFlow.tr("farm_motion." + draft.farmMotion) + " ▾",
                        () -> { read(); farmMotionDropdown = !farmMotionDropdown; build(); }, farmMotionDropdown);
                // The open dropdown covers the position fields, so they are only built while it is closed.
                if (farmMotionDropdown) for (int index = 0; index < 3; index++) {
                    final int value = index;
                    button(226, 169 + index * 28, 186, 24, ItemFlow.tr("farm_motion." + index),
                            () -> { read(); draft.farmMotion = value; farmMotionDropdown = false; build(); },
                            draft.farmMotion == index);
                }
                else if (draft.farmMotion > 0) {
                    farmStartField = field(226, 193, 186, 25, draft.farmStart, "X Y Z");
                    if (draft.farmMotion == 2) farmEndField = field(226, 249, 186, 25, draft.farmEnd, "X Y Z");
                    button(226, 284, draft.farmMotion == 2 ? 89 : 186, 25,
                            (draft.farmMotion == 2 ? "A · " : "") + ItemFlow.tr("use_position"),
                            () -> setFarmPosition(false), false);
                    if (draft.farmMotion == 2) button(323, 284, 89, 25,
                            "B · " + ItemFlow.tr("use_position"), () -> setFarmPosition(true), false);
                }
            }
            // On craft the box holds the target amount; elsewhere it holds the portion. read()
            // parses it back into the same field for the same tab.
            quantity = field(442, 137, 106, 24,
                    tab != 1 ? Integer.toString(draft.portion) : Integer.toString(draft.amount), "1");
            // Outside craft this sets the portion to the selected item's maximum stack size; on
            // craft it toggles "maximum", which is shown highlighted while on.
            button(554, 137, 72, 24,
                    tab != 1 ? ItemFlow.tr("maxstack") : ItemFlow.tr("maximum"),
                    () -> { read(); if (tab != 1) draft.portion = ItemFlow.item(draft.item).getMaxStackSize(); else draft.maximum = !draft.maximum; build(); },
                    tab == 1 && draft.maximum);
            if (tab != 1) {
                text = field(442, 201, 184, 26, draft.text, ItemFlow.tr("chat_hint"));
                text.setMaxLength(256);
                button(442, 255, 184, 24, ItemFlow.tr("hotbar", draft.hotbar + 1), () -> {
                    read();
                    // Cycles slots 0 to 8 while the label shows 1 to 9; slot 8 wraps to 0.
                    draft.hotbar = (draft.hotbar + 1) % 9;
                    build();
                }, false);
            } else {
                button(442, 168, 184, 22, ItemFlow.tr("output") + ": " + (draft.outputPosition == null
                        ? ItemFlow.tr("inventory") : BlockPos.of(draft.outputPosition).toShortString()), () -> {
                    read();
                    // Cycle through the marked containers of this dimension, then back to the inventory.
                    List<Storage.Entry> possible = app.storage.entries.values().stream()
                            .filter(value -> value.marked && value.key.dimension().equals(minecraft.level.dimension().identifier().toString())).toList();
                    // index stays -1 when the output is the inventory or an unmarked container, so
                    // the first marked entry is picked next. With three marked containers and the
                    // output on the second, the third is chosen; from the third it falls back to
                    // the inventory with an empty dimension.
                    int index = -1;
                    for (int value = 0; value < possible.size(); value++) if (Objects.equals(draft.outputPosition, possible.get(value).key.position())) index = value;
                    if (index + 1 < possible.size()) {
                        Storage.Entry selected = possible.get(index + 1);
                        draft.outputPosition = selected.key.position();
                        draft.outputDimension = selected.key.dimension();
                    } else {
                        draft.outputPosition = null;
                        draft.outputDimension = "";
                    }
                    build();
                }, draft.outputPosition != null);
                button(442, 197, 184, 22, ItemFlow.tr("materials"), () -> {
                    read();
                    materialsView = !materialsView;
                    materialScroll = 0;
                    build();
                }, materialsView);
                // The ingredient buttons take the space of the plan summary, which render() only
                // draws while this view is off.
                if (materialsView) materialButtons();
            }
            button(16, 338, 158, 28, ItemFlow.tr(editing >= 0 ? "update_preset" : "save_preset"), () -> {
                read();
                // Deleting the preset being edited ends editing, so its draft is saved as a new
                // preset.
                if (editing >= 0 && editing < app.storage.config.presets.size()) app.storage.config.presets.set(editing, draft.copy());
                else {
                    // A new preset is named after the item, with a mode suffix checked in the
                    // order crafting, farm, patrol.
                    Model.Task copy = draft.copy();
                    copy.name = ItemFlow.item(copy.item).getHoverName().getString()
                            + (copy.crafting ? " · " + ItemFlow.tr("craft")
                                    : copy.pickupMode ? " · " + ItemFlow.tr("farm")
                                    : copy.patrol ? " · " + ItemFlow.tr("patrol") : "");
                    app.storage.config.presets.add(copy);
                }
                app.storage.saveConfig();
                // After saving, editing ends and the screen moves to the presets tab so the result
                // is visible.
                editing = -1;
                tab = 2;
                build();
            }, false);
            // Stop halts both the task runner and the locator.
            iconButton(398, 338, 74, 28, ItemFlow.tr("stop"), () -> { read(); app.runner.stop(); app.locator.stop(); build(); }, false, Icons.Glyph.STOP);
            iconButton(478, 338, 72, 28, ItemFlow.tr(app.isPaused() ? "resume" : "pause"),
                    () -> { read(); app.pauseOrResume(); build(); }, false, app.isPaused() ? Icons.Glyph.PLAY : Icons.Glyph.PAUSE);
            iconButton(556, 338, 88, 28, ItemFlow.tr("start"), () -> {
                read();
                // The draft is stored in the config before starting so it survives a crash or
                // close; the runner itself receives the draft object rather than the copy.
                app.storage.config.draft = draft.copy();
                app.storage.saveConfig();
                app.runner.start(draft);
            }, true, Icons.Glyph.PLAY);
        } else if (tab == 2) {
            // Clamps the scroll so a full page of five is shown when possible. With 7 presets and
            // listScroll 4, first = min(4, 2) = 2, showing presets 2 to 6.
            int first = Math.min(listScroll, Math.max(0, app.storage.config.presets.size() - 5));
            for (int index = first; index < Math.min(first + 5, app.storage.config.presets.size()); index++) {
                Model.Task preset = app.storage.config.presets.get(index);
                int selected = index;
                int presetY = 107 + (index - first) * 43;
                // The name button and "edit" do the same thing: load a copy, remember its index,
                // open the queue page for a sequence or the materials page for a collecting
                // preset, restore that data into config, and choose the tab by the flags in the
                // order transport, crafting, pickup, patrol.
                button(28, presetY, 218, 29, preset.name, () -> {
                    draft = preset.copy();
                    editing = selected;
                    features.page = !preset.sequence.isEmpty() ? "queue" : preset.collecting ? "materials_list" : "";
                    // Each step is copied so editing the queue does not change the preset's own
                    // steps.
                    if (!preset.sequence.isEmpty()) { app.storage.config.queue = new ArrayList<>(); for (Model.Task step : preset.sequence) app.storage.config.queue.add(step.copy()); }
                    if (preset.collecting) app.storage.config.materialList = new ArrayList<>(preset.needs);
                    tab = preset.transport ? 3 : preset.crafting ? 1 : preset.pickupMode ? 5 : preset.patrol ? 6 : 0;
                    storagePanel.transportView = preset.transport;
                    storagePanel.picker = false;
                    build();
                }, false);
                // Starts the stored preset directly, without loading it into the draft.
                button(254, presetY, 66, 29, ItemFlow.tr("start"), () -> app.runner.start(preset), true);
                button(326, presetY, 62, 29, ItemFlow.tr("edit"), () -> {
                    draft = preset.copy();
                    editing = selected;
                    features.page = !preset.sequence.isEmpty() ? "queue" : preset.collecting ? "materials_list" : "";
                    if (!preset.sequence.isEmpty()) { app.storage.config.queue = new ArrayList<>(); for (Model.Task step : preset.sequence) app.storage.config.queue.add(step.copy()); }
                    if (preset.collecting) app.storage.config.materialList = new ArrayList<>(preset.needs);
                    tab = preset.transport ? 3 : preset.crafting ? 1 : preset.pickupMode ? 5 : preset.patrol ? 6 : 0;
                    storagePanel.transportView = preset.transport;
                    storagePanel.picker = false;
                    build();
                }, false);
                // The "! " prefix marks a preset that Model.bindingConflict reports as clashing
                // with another binding.
                button(394, presetY, 172, 29, (Model.bindingConflict(app.storage.config, preset) ? "! " : "")
                        + ItemFlow.tr("set_hotkey") + " · " + ItemFlow.binding(
                        preset.key, preset.modifiers), () -> { capture = "preset"; capturePreset = selected; }, false);
                // After removal, editing is cleared if it was the deleted preset and shifted down
                // if it came after it; editing 3 with preset 1 deleted becomes 2.
                button(572, presetY, 50, 29, ItemFlow.tr("delete"),
                        () -> { app.storage.config.presets.remove(selected); editing = editing == selected ? -1 : editing > selected ? editing - 1 : editing; app.storage.saveConfig(); build(); }, false);
            }
        } else if (tab == 3) {
            storagePanel.build();
        } else {
            // Keys tab: each button shows the current binding and sets capture to the same name
            // that keyPressed switches on.
            String[] actions = {"menu", "mark", "pause", "stop"};
            for (int index = 0; index < actions.length; index++) {
                final int action = index;
                button(356, 107 + index * 44, 268, 32, ItemFlow.binding(
                        index == 0 ? app.storage.config.menuKey : index == 1 ? app.storage.config.markKey : index == 2 ? app.storage.config.pauseKey : app.storage.config.stopKey,
                        index == 0 ? app.storage.config.menuModifiers : index == 1 ? app.storage.config.markModifiers : index == 2 ? app.storage.config.pauseModifiers : app.storage.config.stopModifiers),
                        () -> capture = actions[action], false);
            }
            button(28, 326, 288, 25, ItemFlow.tr("live_diagnostics") + ": "
                    + ItemFlow.tr(app.storage.config.liveDiagnostics ? "on" : "off"), () -> {
                app.storage.config.liveDiagnostics = !app.storage.config.liveDiagnostics;
                app.storage.saveConfig();
                build();
            }, app.storage.config.liveDiagnostics);
        }
    }

    /**
     * Writes the player's block position as an "X Y Z" string, the same format the fields hint at,
     * and records the current dimension for the farm route.
     */
    private void setFarmPosition(boolean end) {
        read();
        BlockPos position = minecraft.player.blockPosition();
        String coordinates = position.getX() + " " + position.getY() + " " + position.getZ();
        if (end) draft.farmEnd = coordinates; else draft.farmStart = coordinates;
        draft.farmDimension = minecraft.level.dimension().identifier().toString();
        build();
    }

    void clickSound() {
        AbstractWidget.playButtonClickSound(app.mc.getSoundManager());
    }

    /**
     * Copies widget values into the draft and must run before anything that rebuilds the widgets.
     * Non-numeric quantity text leaves the previous value. The portion is clamped to 1 through the
     * item's stack size (100 on a 64-stack item gives 64, 0 gives 1), and the craft amount only
     * has a floor of 1.
     */
    void read() {
        if (features != null) features.read();
        try {
            if (quantity != null) {
                int typed = Integer.parseInt(quantity.getValue());
                if (tab != 1) draft.portion = Math.max(1, Math.min(typed, ItemFlow.item(draft.item).getMaxStackSize()));
                else draft.amount = Math.max(1, typed);
            }
        } catch (NumberFormatException ignored) {
        }
        if (text != null) draft.text = text.getValue();
        if (farmStartField != null) draft.farmStart = farmStartField.getValue();
        if (farmEndField != null) draft.farmEnd = farmEndField.getValue();
    }

    @Override
    public void tick() {
        super.tick();
        // The storage panel is ticked only while its page is showing.
        if (tab == 3 && features.page.isEmpty()) storagePanel.tick();
        // Every 20th app tick on the craft tab, the plan preview is recomputed from the inventory
        // stock reported by Policy plus containers in the current dimension: none for the
        // INVENTORY source, only marked ones for MARKED, and all of them for any other source.
        if (tab == 1 && features.page.isEmpty() && app.ticks % 20 == 0) {
            read();
            // The stock is copied into a new HashMap so the container counts can be merged in
            // without touching the map Policy returned.
            HashMap<String, Long> stock = new HashMap<>(new Policy(app, draft).stock());
            if (draft.source != Model.Source.INVENTORY) for (Storage.Entry entry : app.storage.entries.values())
                if (entry.key.dimension().equals(minecraft.level.dimension().identifier().toString())
                        && (draft.source != Model.Source.MARKED || entry.marked))
                    entry.items.forEach((item, count) -> stock.merge(item, count, Long::sum));
            preview = new Model.Planner(app.recipes.all).plan(draft.item, draft.amount, draft.maximum, stock, draft.materials);
        }
    }

    /**
     * The box is borderless and inset by 5 px horizontally and 6 px vertically, so the frame comes
     * from box() drawn by render() at the same coordinates with the same size.
     */
    EditBox field(int x, int y, int w, int h, String value, String hint) {
        EditBox box = new EditBox(font, x + 5, y + 6, w - 10, h - 10, Component.literal(hint));
        box.setBordered(false);
        box.setTextColor(INK);
        box.setMaxLength(256);
        box.setValue(value);
        box.setHint(Component.literal(hint));
        addRenderableWidget(box);
        return box;
    }

    Flat button(int x, int y, int w, int h, String label, Runnable action, boolean active) {
        return addRenderableWidget(new Flat(x, y, w, h, label, action, active));
    }

    /**
     * Lets another panel register a widget it built on this screen.
     */
    void storageWidget(AbstractWidget widget) {
        addRenderableWidget(widget);
    }

    Flat iconButton(int x, int y, int w, int h, String label, Runnable action, boolean active, Icons.Glyph icon) {
        return addRenderableWidget(new Flat(x, y, w, h, label, action, active, icon));
    }

    /**
     * Lists default stacks of every registered item, dropping empty ones. On craft it keeps only
     * known recipe outputs. It matches the query case-insensitively against the display name or
     * the id, so an empty query keeps everything.
     */
    void refreshItems() {
        String match = query.toLowerCase(Locale.ROOT);
        Set<String> crafting = tab == 1 ? app.recipes.outputs() : null;
        items = BuiltInRegistries.ITEM.stream()
                .map(Item::getDefaultInstance)
                .filter(item -> !item.isEmpty())
                .filter(item -> crafting == null || crafting.contains(Observer.id(item)))
                .filter(item -> item.getHoverName().getString().toLowerCase(Locale.ROOT).contains(match)
                || Observer.id(item).contains(match))
                .toList();
    }

    /**
     * Collects recipe cells with more than one accepted item for recipes producing the draft item.
     * The key is the sorted options joined with "|", so the same set in another order is stored
     * once and matches the key used in draft.materials. Two groups are shown from materialScroll.
     */
    void materialButtons() {
        LinkedHashMap<String, List<String>> alternatives = new LinkedHashMap<>();
        for (Model.Recipe recipe : app.recipes.all) if (recipe.output().equals(draft.item))
            for (List<String> options : recipe.cells())
                if (options.size() > 1) alternatives.put(String.join("|", new TreeSet<>(options)), options);
        groups = new ArrayList<>(alternatives.values());
        for (int index = materialScroll; index < Math.min(materialScroll + 2, groups.size()); index++) {
            List<String> options = groups.get(index);
            String key = String.join("|", new TreeSet<>(options));
            Set<String> selected = draft.materials.getOrDefault(key, Set.of());
            String label = selected.isEmpty() ? ItemFlow.tr("any_material")
                    : ItemFlow.item(selected.iterator().next()).getHoverName().getString();
            // Clicking cycles any, first option, second option and so on, then back to any. For
            // options [oak, birch]: empty gives next = -1, so oak; oak gives 0, so birch; birch
            // gives 1, and 2 >= 2 removes the choice.
            button(442, 226 + (index - materialScroll) * 29, 184, 25, label, () -> {
                read();
                Set<String> current = draft.materials.getOrDefault(key, Set.of());
                // A stored choice that is not among the options gives indexOf -1, so the cycle
                // restarts at the first option.
                int next = current.isEmpty() ? -1 : options.indexOf(current.iterator().next());
                if (next + 1 >= options.size()) draft.materials.remove(key);
                else draft.materials.put(key, new TreeSet<>(Set.of(options.get(next + 1))));
                build();
            }, !selected.isEmpty());
        }
    }

    /**
     * Everything between pushMatrix and popMatrix is drawn in canvas coordinates. The widgets also
     * receive the converted mouse position because they were placed in canvas space. Tooltips are
     * set with raw coordinates because they are placed in window space.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int rawMouseX, int rawMouseY, float delta) {
        // The layout is drawn at a fixed size, scaled and centred around (ox, oy).
        int mouseX = (int) ((rawMouseX - ox) / scale);
        int mouseY = (int) ((rawMouseY - oy) / scale);
        graphics.pose().pushMatrix();
        graphics.pose().translate(ox, oy);
        graphics.pose().scale(scale, scale);
        Shapes.round(graphics, -2, 3, W + 2, H + 4, 0x30000000, 11);
        Shapes.surface(graphics, 0, 0, W, H, 0xec251c30, 0xec141c28, 0xb86b577b, 9, true);
        Icons.draw(graphics, Icons.Glyph.FLOW, 16, 15, 14);
        label(graphics, "ItemFlow", 39, 15, INK);
        label(graphics, ItemFlow.tr("tagline"), 39, 30, MUTED);
        graphics.fill(0, 43, W, 44, 0x665c4c70);
        graphics.fill(0, 80, W, 81, 0x665c4c70);
        if (!features.page.isEmpty()) features.render(graphics, mouseX, mouseY, rawMouseX, rawMouseY);
        else if (tab < 2 || tab == 5 || tab == 6) {
            label(graphics, ItemFlow.tr(tab == 6 ? "patrol" : tab == 5 ? "farm" : tab == 1 ? "craft_setup" : "setup"), 16, 91, INK);
            panel(graphics, 16, 110, 192, 210);
            panel(graphics, 218, 110, 202, 210);
            panel(graphics, 432, 110, 204, 210);
            label(graphics, ItemFlow.tr("choose_item"), 24, 119, MUTED);
            box(graphics, 24, 134, 176, 22);
            box(graphics, 442, 137, 106, 24);
            if (tab != 1) box(graphics, 442, 201, 184, 26);
            label(graphics, ItemFlow.tr(tab == 5 ? "farm" : "source_title"), 226, 99, MUTED);
            if (tab == 5) {
                label(graphics, ItemFlow.tr("farm_motion"), 226, 119, MUTED);
                if (farmMotionDropdown) panel(graphics, 222, 165, 194, 89);
                else if (draft.farmMotion > 0) {
                    label(graphics, ItemFlow.tr("farm_start"), 226, 177, MUTED);
                    box(graphics, 226, 193, 186, 25);
                    if (draft.farmMotion == 2) { label(graphics, ItemFlow.tr("farm_end"), 226, 233, MUTED); box(graphics, 226, 249, 186, 25); }
                } else wrap(graphics, ItemFlow.tr("farm_help"), 226, 177, 178, MUTED);
            }
            label(graphics, ItemFlow.tr(tab != 1 ? "portion" : "target"), 442, 119, MUTED);
            if (tab != 1) {
                label(graphics, ItemFlow.tr("chat"), 442, 184, MUTED);
                wrap(graphics, ItemFlow.tr("remainder"), 442, 287, 180, MUTED);
            } else if (!materialsView) {
                if (preview != null) {
                    label(graphics, ItemFlow.tr("feasible", preview.produced()), 442, 232, INK);
                    label(graphics, ItemFlow.tr("recipe_steps", preview.steps().size()), 442, 245, MUTED);
                }
                wrap(graphics, ItemFlow.tr("recipe_chain"), 442, 261, 180, MUTED);
            }
            int columns = 8;
            int rows = 6;
            int tile = 22;
            int listTop = 164;
            // Rows beyond the six visible ones. For 50 items: ceil(50 / 8) = 7 rows, so maxScroll
            // = 1.
            int maxScroll = Math.max(0, (items.size() + columns - 1) / columns - rows);
            // Clamped here because a narrower search can leave the old scroll past the end, and
            // mouseScrolled only bounds it from below.
            itemScroll = Math.min(itemScroll, maxScroll);
            for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
                int slot = (row + itemScroll) * columns + column;
                if (slot >= items.size()) continue;
                ItemStack item = items.get(slot);
                int x = 24 + column * tile;
                int y = listTop + row * tile;
                // The hover square is 21 px inside each 22 px tile, leaving a 1 px gap between
                // tiles.
                boolean hovered = mouseX >= x && mouseX < x + 21 && mouseY >= y && mouseY < y + 21;
                round(graphics, x, y, x + 20, y + 20,
                        Observer.id(item).equals(draft.item) ? 0x775f4196 : hovered ? 0x554d405f : 0x33ffffff, 3);
                graphics.item(item, x + 2, y + 2);
                if (hovered) graphics.setTooltipForNextFrame(font, item, rawMouseX, rawMouseY);
            }
            if (maxScroll > 0) {
                // The thumb is proportional to the visible share of the 132 px track and at least
                // 10 px high. With maxScroll 1: 6 * 132 / 7 = 113 px, and its top moves between 0
                // and 19 px down.
                int thumbHeight = Math.max(10, rows * 132 / (maxScroll + rows));
                int thumbTop = listTop + itemScroll * (132 - thumbHeight) / maxScroll;
                round(graphics, 203, listTop, 205, listTop + 132, 0x22ffffff, 1);
                round(graphics, 203, thumbTop, 205, thumbTop + thumbHeight, 0xaaab97c2, 1);
            }
            ItemStack selected = ItemFlow.item(draft.item);
            graphics.item(selected, 24, 299);
            label(graphics, font.plainSubstrByWidth(selected.getHoverName().getString(), 150), 46, 302, INK);
            if (tab == 6) {
                long patrolPoints = app.storage.entries.values().stream()
                        .filter(entry -> entry.marked && entry.key.dimension().equals(minecraft.level.dimension().identifier().toString())).count();
                label(graphics, ItemFlow.tr("patrol_count", patrolPoints), 226, 184, INK);
                wrap(graphics, ItemFlow.tr("patrol_help"), 226, 208, 178, MUTED);
            } else if (tab != 5) {
                label(graphics, ItemFlow.tr("registry_count", items.size()), 226, 260, MUTED);
                wrap(graphics, ItemFlow.tr("observed_only"), 226, 271, 181, MUTED);
            }
            graphics.fill(16, 328, 644, 329, 0x665f526f);
            label(graphics, font.plainSubstrByWidth(tab != 1
                            ? ItemFlow.tr("message_counts", app.runner.messagesSent, app.runner.confirmedActions)
                            : ItemFlow.tr("processed", app.runner.processed), 205),
                    184, 348, MUTED);
        } else if (tab == 2) {
            label(graphics, ItemFlow.tr("presets"), 24, 91, INK);
            if (app.storage.config.presets.isEmpty()) wrap(graphics, ItemFlow.tr("empty_presets"), 24, 126, 500, MUTED);
        } else if (tab == 3) storagePanel.render(graphics, mouseX, mouseY, rawMouseX, rawMouseY);
        else {
            label(graphics, ItemFlow.tr("keys"), 24, 91, INK);
            String[] labels = {"open_menu", "mark_container", "pause_resume", "stop_task"};
            for (int index = 0; index < 4; index++) label(graphics, ItemFlow.tr(labels[index]), 28, 119 + index * 44, INK);
            wrap(graphics, ItemFlow.tr("keys_help"), 28, 289, 590, MUTED);
        }
        if ((tab == 2 || tab == 4) && Model.hasBindingConflicts(app.storage.config))
            wrap(graphics, ItemFlow.tr("hotkey_conflict"), 328, 326, 296, 0xffffb1a0);
        label(graphics, ItemFlow.tr("state." + app.runner.status), 16, 373,
                app.isPaused() ? 0xffffb1a0 : MUTED);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The focus outline reverses the field's text inset so it traces the drawn box.
        for (GuiEventListener listener : children()) if (listener instanceof EditBox box && box.isFocused())
            Shapes.outline(graphics, box.getX() - 5, box.getY() - 6, box.getX() + box.getWidth() + 5,
                    box.getY() + box.getHeight() + 4, 0xc4ab89e8, 4);
        // The capture prompt is drawn last inside the canvas so it covers the widgets while a key
        // is awaited.
        if (!capture.isEmpty()) {
            round(graphics, 120, 151, 540, 226, 0xff292333, 7);
            wrap(graphics, ItemFlow.tr("capture"), 137, 169, 382, INK);
        }
        graphics.pose().popMatrix();
        // Flat truncates long labels, so the full label is shown as a tooltip; mouseX and mouseY
        // here are already in canvas units.
        for (GuiEventListener listener : children())
            if (listener instanceof Flat flat && mouseX >= flat.getX() && mouseX < flat.getX() + flat.getWidth()
                    && mouseY >= flat.getY() && mouseY < flat.getY() + flat.getHeight())
                graphics.setTooltipForNextFrame(font, flat.getMessage(), rawMouseX, rawMouseY);
        // Storage hover details are drawn after the pose is popped, in window coordinates.
        if (tab == 3 && features.page.isEmpty()) storagePanel.renderHover(graphics, rawMouseX, rawMouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While a binding is captured, clicks do nothing so the prompt cannot be bypassed.
        if (!capture.isEmpty()) return true;
        double mouseX = (event.x() - ox) / scale;
        double mouseY = (event.y() - oy) / scale;
        // A click outside the dropdown area (x 222 to 416, y 133 to 254) closes it and is still
        // handled below against the rebuilt widgets.
        if (tab == 5 && farmMotionDropdown && (mouseX < 222 || mouseX >= 416 || mouseY < 133 || mouseY >= 254)) {
            read();
            farmMotionDropdown = false;
            build();
        }
        // On a feature page, FeaturePanel gets the click first, then the widgets receive it in
        // canvas coordinates.
        if (!features.page.isEmpty()) { if (features.click(mouseX, mouseY)) return true; return super.mouseClicked(new MouseButtonEvent(mouseX, mouseY, event.buttonInfo()), doubleClick); }
        // overPreview works in window coordinates and click in canvas coordinates.
        if (tab == 3 && (storagePanel.overPreview(event.x(), event.y()) || storagePanel.click(mouseX, mouseY))) return true;
        // The grid has 8 columns and 6 rows of 22 px starting at (24, 164). Example: mouse (70,
        // 190) with itemScroll 2 gives column 2, row 1, slot (1 + 2) * 8 + 2 = 26.
        if ((tab < 2 || tab == 5 || tab == 6) && mouseX >= 24 && mouseX < 200 && mouseY >= 164 && mouseY < 296) {
            int column = (int) (mouseX - 24) / 22;
            int slot = ((int) (mouseY - 164) / 22 + itemScroll) * 8 + column;
            if (slot < items.size()) {
                read();
                draft.item = Observer.id(items.get(slot));
                // The portion is lowered to fit the new item, so a portion of 64 becomes 16 for a
                // 16-stack item.
                draft.portion = Math.min(draft.portion, items.get(slot).getMaxStackSize());
                clickSound();
                build();
                return true;
            }
        }
        return super.mouseClicked(new MouseButtonEvent(mouseX, mouseY, event.buttonInfo()), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a scrollbar drag, wherever the pointer is.
        storagePanel.draggingScrollbar = false;
        return super.mouseReleased(new MouseButtonEvent((event.x() - ox) / scale, (event.y() - oy) / scale, event.buttonInfo()));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // The storage scrollbar takes the pointer's canvas y while it is being dragged.
        if (tab == 3 && features.page.isEmpty() && storagePanel.dragScrollbar((event.y() - oy) / scale)) return true;
        return super.mouseDragged(new MouseButtonEvent((event.x() - ox) / scale, (event.y() - oy) / scale, event.buttonInfo()),
                deltaX / scale, deltaY / scale);
    }

    @Override
    public boolean mouseScrolled(double rawX, double rawY, double x, double y) {
        // Scrolling goes to the feature page first, then the storage panel, then the tab body.
        if (!features.page.isEmpty()) return features.scroll(y);
        if (tab == 3) return storagePanel.scroll(rawX, rawY, y);
        double mouseX = (rawX - ox) / scale;
        double mouseY = (rawY - oy) / scale;
        // Anything left of x 210 scrolls the item grid; its upper bound is applied in render().
        if ((tab < 2 || tab == 5 || tab == 6) && mouseX < 210) {
            itemScroll = Math.max(0, itemScroll - (int) y);
            return true;
        }
        if (tab == 1 && materialsView) {
            read();
            // Keeps the last two groups visible; with 5 groups the scroll stays in 0 to 3.
            materialScroll = Math.max(0, Math.min(Math.max(0, groups.size() - 2), materialScroll - (int) y));
            build();
            return true;
        }
        // For presets the bound keeps the last five in view, so 8 presets allow scrolls 0 to 3;
        // the other tabs that reach here clamp to 0.
        if (tab >= 2) {
            read();
            listScroll = Math.max(0, Math.min(tab == 2 ? Math.max(0, app.storage.config.presets.size() - 5)
                    : tab == 3 ? Math.max(0, app.storage.entries.size() - 6) : 0, listScroll - (int) y));
            build();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, x, y);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes the innermost open element first: the dropdown, then the feature item
        // chooser, then the feature page, whose edits are saved before leaving it.
        if (capture.isEmpty() && event.isEscape() && farmMotionDropdown) {
            read(); farmMotionDropdown = false; build();
            return true;
        }
        if (capture.isEmpty() && event.isEscape() && features.choosingItem) { features.choosingItem = false; build(); return true; }
        if (capture.isEmpty() && event.isEscape() && !features.page.isEmpty()) { features.save(); features.page = ""; build(); return true; }
        // In capture mode every key is consumed; Escape cancels without changing the binding.
        if (!capture.isEmpty()) {
            if (event.isEscape()) capture = "";
            // A modifier key on its own keeps the capture waiting for the actual key.
            else if (event.key() == 340 || event.key() == 341 || event.key() == 342
                    || event.key() == 344 || event.key() == 345 || event.key() == 346) return true;
            else {
                // Backspace (key code 259) is stored as -1, so that key clears the binding instead
                // of being bound itself.
                int key = event.key() == 259 ? -1 : event.key();
                // Modifier bits are shift 1, control 2 and alt 4, so control with shift stores 3.
                int modifiers = (event.hasShiftDown() ? 1 : 0) | (event.hasControlDown() ? 2 : 0)
                        | (event.hasAltDown() ? 4 : 0);
                Model.Config config = app.storage.config;
                switch (capture) {
                    case "menu" -> { config.menuKey = key; config.menuModifiers = modifiers; }
                    case "mark" -> { config.markKey = key; config.markModifiers = modifiers; }
                    case "pause" -> { config.pauseKey = key; config.pauseModifiers = modifiers; }
                    case "stop" -> { config.stopKey = key; config.stopModifiers = modifiers; }
                    case "preset" -> {
                        // capturePreset is the list index from when the hotkey button was clicked.
                        Model.Task preset = config.presets.get(capturePreset);
                        preset.key = key;
                        preset.modifiers = modifiers;
                    }
                    default -> {
                    }
                }
                capture = "";
                // A captured binding is saved at once, and the rebuild shows its new label.
                app.storage.saveConfig();
                build();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Closing stores the draft and flushes storage so nothing typed is lost.
     */
    @Override
    public void onClose() {
        read();
        app.storage.config.draft = draft.copy();
        app.storage.saveConfig();
        app.storage.flush();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }

    void label(GuiGraphicsExtractor graphics, String value, int x, int y, int color) {
        graphics.text(font, value, x, y, color, false);
    }

    /**
     * Breaks text to the given width and moves down 12 px per line.
     */
    void wrap(GuiGraphicsExtractor graphics, String value, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(Component.literal(value), width)) {
            graphics.text(font, line, x, y, color, false);
            y += 12;
        }
    }

    /**
     * box and panel take a width and height and pass corner coordinates to Shapes.surface.
     */
    static void box(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        Shapes.surface(graphics, x, y, x + w, y + h, 0xf01d1c27, 0xf0252532, 0x88584b65, 4, false);
    }

    static void panel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        Shapes.surface(graphics, x, y, x + w, y + h, 0xa82a2535, 0xb81c222e, 0x604c435d, 6, false);
    }

    static void round(GuiGraphicsExtractor graphics, int left, int top, int right, int bottom, int color, int radius) {
        Shapes.round(graphics, left, top, right, bottom, color, radius);
    }

    /**
     * Button with a rounded surface, a highlighted "chosen" look, an optional icon and a hover
     * glow that fades in through Hover.
     */
    static final class Flat extends Button {
        private final Hover hover = new Hover();
        final boolean chosen;
        final Icons.Glyph icon;

        Flat(int x, int y, int w, int h, String label, Runnable action, boolean chosen) { this(x, y, w, h, label, action, chosen, null); }

        Flat(int x, int y, int w, int h, String label, Runnable action, boolean chosen, Icons.Glyph icon) {
            super(x, y, w, h, Component.literal(label), button -> action.run(), DEFAULT_NARRATION);
            this.chosen = chosen; this.icon = icon;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // progress is used as the blend factor between the resting and hovered colours;
            // inactive buttons skip the blend and use fixed colours.
            double progress = hover.amount(active && isHoveredOrFocused());
            int fill = !active ? 0x902a2831 : Shapes.mix(
                    chosen ? 0xf08557d9 : 0xd0322c3c, chosen ? 0xff986df1 : 0xf044374f, progress);
            int stroke = !active ? 0x9021242c : Shapes.mix(
                    chosen ? 0xf05a69c5 : 0xd0252b39, chosen ? 0xff7c8be9 : 0xf0344055, progress);
            int sheen = !active ? 0x40464050 : Shapes.mix(
                    chosen ? 0xcca58be8 : 0x80564b66, 0xe8b79ae5, progress);
            // The outer glow is only drawn once the hover has started, its alpha growing with
            // progress up to 22.
            if (progress > 0.01) Shapes.round(graphics, getX() - 1, getY() - 1,
                    getX() + getWidth() + 1, getY() + getHeight() + 1,
                    ((int) (22 * progress) << 24) | 0xab8af0, 6);
            Shapes.surface(graphics, getX(), getY(), getX() + getWidth(), getY() + getHeight(), fill, stroke, sheen, 5, chosen);
            Font font = Minecraft.getInstance().font;
            // An icon reserves 25 px: an 18 px glyph plus a gap. The label is cut to the width
            // minus 10 px padding and the icon, and icon and label are centred together. A 88 px
            // button with an icon leaves 53 px for text.
            int iconWidth = icon == null ? 0 : 25;
            String label = font.plainSubstrByWidth(getMessage().getString(), Math.max(1, getWidth() - 10 - iconWidth));
            int labelWidth = font.width(label) + iconWidth;
            int textX = getX() + (getWidth() - labelWidth) / 2;
            if (icon != null) Icons.draw(graphics, icon, textX, getY() + (getHeight() - 18) / 2, 18);
            // The text is centred vertically using an 8 px glyph height.
            graphics.text(font, label, textX + iconWidth, getY() + (getHeight() - 8) / 2,
                    active ? INK : MUTED, false);
        }
    }
}
