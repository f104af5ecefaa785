/*
 * Shows the known storage containers as a grid of clickable cards inside FlowScreen. It has three
 * modes: a searchable browser, a transport view that selects source and target containers, and a
 * registry item picker that sets the transport item. build() turns the mode fields (picker,
 * transportView, query, row) into buttons, fields and cards. render() and renderHover() draw
 * labels, the scrollbar and a hover popup listing a container's contents. click(), scroll() and
 * dragScrollbar() turn input into row changes and call a rebuild. Every draft edit is saved before
 * screen.build() runs, and tick() rebuilds when containers disappear or stored contents change,
 * keeping the search field focused.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Mode and scroll state is kept in fields because build() is run again after almost every change
 * and recreates the cards from them.
 */
final class StoragePanel {
	final FlowScreen screen;
	final ItemFlow app;
	boolean transportView;
	boolean picker;
	boolean draggingScrollbar;
	/**
	 * First visible row of the card grid; build() clamps it to the last page.
	 */
	int row;
	/**
	 * First visible row of the picker grid. scroll() only clamps it at zero, and render() clamps
	 * the top end.
	 */
	int pickerRow;
	/**
	 * First visible row of the hover popup grid. It is reset when another entry is hovered and
	 * clamped in renderHover().
	 */
	int previewRow;
	/**
	 * Counts presses of the highlight button and is taken modulo the result count, so it may grow
	 * without bound.
	 */
	int resultIndex;
	String query = "";
	private List<Storage.Entry> entries = List.of();
	private List<ItemStack> pickerItems = List.of();
	private final List<Card> cards = new ArrayList<>();
	/**
	 * Hash of the storage key set at the last build; tick() compares it to spot added or removed
	 * containers.
	 */
	private int historyHash;
	/**
	 * Sum of item and nested hashes seen by the previous tick.
	 */
	private int contentHash;
	/**
	 * Entry shown in the hover popup, or null when the popup is closed.
	 */
	Storage.Key hoverKey;
	/**
	 * Tick after which the popup closes once neither a card nor the popup is hovered.
	 */
	private long hoverUntil;
	/**
	 * Popup rectangle in the same mouse coordinates that renderHover() receives; overPreview()
	 * hit-tests against it.
	 */
	private int popX;
	private int popY;
	private int popW;
	private int popH;

	StoragePanel(FlowScreen screen) {
		this.screen = screen;
		this.app = screen.app;
		this.transportView = false;
	}

	private String tr(String key, Object... args) {
		return ItemFlow.tr(key, args);
	}

	private String dimension() {
		return app.mc.level.dimension().identifier().toString();
	}

	/**
	 * Only references in the active storage scope and the player's current dimension count, so
	 * selections from other worlds never enable Start.
	 */
	private boolean current(Model.ContainerRef ref) {
		return ref.scope().equals(app.storage.scopeId()) && ref.dimension().equals(dimension());
	}

	private long sources() {
		return screen.draft.transportSources.stream().filter(this::current).count();
	}

	private long targets() {
		return screen.draft.transportTargets.stream().filter(this::current).count();
	}

	/**
	 * Priority is source, then target, then favorite; an unmarked entry shows its total item count
	 * instead.
	 */
	private String role(Storage.Entry entry) {
		Model.ContainerRef ref = app.storage.ref(entry.key);
		return screen.draft.transportSources.contains(ref)
				? tr("role.source")
				: screen.draft.transportTargets.contains(ref)
						? tr("role.target")
						: entry.marked ? tr("role.favorite") : tr("storage_total", total(entry));
	}

	private long total(Storage.Entry entry) {
		return entry.items.values().stream().mapToLong(Long::longValue).sum();
	}

	/**
	 * A barrier icon stands in when the block id gives an empty stack, so cards never draw blank.
	 */
	private ItemStack icon(Storage.Entry entry) {
		ItemStack stack = ItemFlow.item(entry.block);
		return stack.isEmpty() ? ItemFlow.item("minecraft:barrier") : stack;
	}

	/**
	 * Puts the draft into the config, writes the config and flushes storage; each change path
	 * calls this before screen.build().
	 */
	private void save() {
		app.storage.config.draft = screen.draft.copy();
		app.storage.saveConfig();
		app.storage.flush();
	}

	/**
	 * In FAVORITE mode the storage mark is toggled; in any other mode the transport role is
	 * toggled, passing true only for SOURCE.
	 */
	private void mark(Storage.Entry entry) {
		if (app.storage.config.markMode == Model.MarkMode.FAVORITE)
			app.storage.mark(entry.key, entry.block);
		else
			Model.toggleTransportRole(screen.draft, app.storage.ref(entry.key), app.storage.config.markMode == Model.MarkMode.SOURCE);
		save();
		screen.build();
	}

	/**
	 * Steps through MarkMode in declaration order, and the modulo wraps the last mode back to the
	 * first.
	 */
	private void cycleMode() {
		Model.MarkMode[] modes = Model.MarkMode.values();
		app.storage.config.markMode = modes[(app.storage.config.markMode.ordinal() + 1) % modes.length];
		save();
		screen.build();
	}

	/**
	 * Turns the draft into a transport-only task and swaps FAVORITE for SOURCE, because favorite
	 * is not a transport role.
	 */
	private void openTransport() {
		transportView = true;
		row = 0;
		screen.draft.transport = true;
		screen.draft.crafting = false;
		screen.draft.collecting = false;
		screen.draft.sequence.clear();
		if (app.storage.config.markMode == Model.MarkMode.FAVORITE)
			app.storage.config.markMode = Model.MarkMode.SOURCE;
		save();
		screen.build();
	}

	void build() {
		cards.clear();
		// Recorded here so tick() can tell when containers were added or removed since this layout
		// was made.
		historyHash = app.storage.entries.keySet().hashCode();
		if (picker) {
			screen.button(24, 91, 110, 24, tr("back"), () -> {
				picker = false;
				screen.build();
			}, false);
			screen.search = screen.field(144, 91, 282, 24, query, tr("search"));
			// Typing only resets the picker scroll and refilters, with no full rebuild, so the
			// field keeps its text and focus.
			screen.search.setResponder(value -> {
				query = value;
				pickerRow = 0;
				refreshPicker();
			});
			screen.button(438, 91, 198, 24, tr("all_items"), () -> {
				screen.draft.transportAll = true;
				picker = false;
				save();
				screen.build();
			}, false);
			refreshPicker();
			return;
		}

		// Transport view keeps only this dimension and ignores the query; the browser filters by
		// query across all dimensions. The sort puts current-dimension entries first because false
		// orders before true, and the stable sort keeps the map order otherwise.
		entries = app.storage.entries.values().stream()
				.filter(entry -> !transportView || entry.key.dimension().equals(dimension()))
				.filter(entry -> transportView || matches(entry, query))
				.sorted(Comparator.comparing(entry -> !entry.key.dimension().equals(dimension())))
				.toList();
		if (transportView) {
			screen.button(24, 91, 112, 24, tr("back"), () -> {
				transportView = false;
				row = 0;
				screen.build();
			}, false);
			screen.button(145, 91, 255, 24, markLabel(), this::cycleMode, false);
			// The label shows the chosen item or "all items". Clicking opens the picker and clears
			// the hover so no popup is left over it.
			screen.button(424, 135, 204, 29, screen.draft.transportAll
					? tr("all_items")
					: ItemFlow.item(screen.draft.item).getHoverName().getString(), () -> {
						picker = true;
						pickerRow = 0;
						hoverKey = null;
						screen.build();
					}, !screen.draft.transportAll);
			screen.button(424, 216, 204, 25, tr("smart_deposit") + " · " + tr(screen.draft.smartDeposit ? "on" : "off"), () -> {
				screen.draft.smartDeposit = !screen.draft.smartDeposit;
				save();
				screen.build();
			}, screen.draft.smartDeposit);
			screen.button(424, 248, 204, 25, tr("empty_targets") + " · " + tr(screen.draft.allowEmptyTargets ? "on" : "off"), () -> {
				screen.draft.allowEmptyTargets = !screen.draft.allowEmptyTargets;
				save();
				screen.build();
			}, screen.draft.allowEmptyTargets);
			screen.button(424, 286, 204, 26, tr("clear_selection"), () -> {
				// Only references in the active scope are cleared, in any dimension; other scopes
				// keep theirs.
				screen.draft.transportSources.removeIf(ref -> ref.scope().equals(app.storage.scopeId()));
				screen.draft.transportTargets.removeIf(ref -> ref.scope().equals(app.storage.scopeId()));
				save();
				screen.build();
			}, false);
			screen.button(24, 338, 150, 28, tr("save_preset"), () -> {
				screen.draft.transport = true;
				screen.draft.crafting = false;
				screen.draft.collecting = false;
				screen.draft.sequence.clear();
				Model.Task copy = screen.draft.copy();
				copy.name = tr("transport") + " · " + (copy.transportAll
						? tr("all_items")
						: ItemFlow.item(copy.item).getHoverName().getString());
				// Replaces the preset being edited only if the index is valid and that preset is a
				// transport task; otherwise the copy is appended as a new preset.
				if (screen.editing >= 0 && screen.editing < app.storage.config.presets.size() && app.storage.config.presets.get(screen.editing).transport)
					app.storage.config.presets.set(screen.editing, copy);
				else
					app.storage.config.presets.add(copy);
				save();
				screen.editing = -1;
				screen.tab = 2;
				screen.build();
			}, false);
			screen.iconButton(398, 338, 74, 28, tr("stop"), () -> {
				app.runner.stop();
				app.locator.stop();
				screen.build();
			}, false, Icons.Glyph.STOP);
			screen.iconButton(478, 338, 72, 28, tr(app.isPaused() ? "resume" : "pause"), () -> {
				app.pauseOrResume();
				screen.build();
			}, false, app.isPaused() ? Icons.Glyph.PLAY : Icons.Glyph.PAUSE);
			screen.iconButton(556, 338, 88, 28, tr("start"), () -> {
				screen.draft.transport = true;
				screen.draft.crafting = false;
				screen.draft.collecting = false;
				screen.draft.sequence.clear();
				save();
				app.runner.start(screen.draft);
			}, true, Icons.Glyph.PLAY).active = sources() > 0L && targets() > 0L;
		} else {
			screen.search = screen.field(24, 91, 202, 24, query, tr("storage_search"));
			screen.search.setResponder(value -> {
				query = value;
				row = 0;
				// A full rebuild recreates the search field, so focus is set back on it
				// afterwards.
				screen.build();
				screen.setFocused(screen.search);
			});
			screen.button(235, 91, 230, 24, markLabel(), this::cycleMode, false);
			screen.iconButton(474, 91, 162, 24, tr("transport"), this::openTransport, false, Icons.Glyph.STORAGE);
		}

		if (!transportView) {
			screen.button(24, 338, 158, 28, tr("highlight_result"), () -> {
				// Cycles through results; with 3 results, presses show entries 0, 1, 2, 0.
				if (!entries.isEmpty())
					app.locator.show(entries.get((resultIndex++) % entries.size()).key);
			}, false).active = !entries.isEmpty();
			screen.button(190, 338, 158, 28, tr("go_to_result"), () -> {
				// Fallback order: the locator's selection, then the hovered card, then the first
				// result.
				Storage.Key key = app.locator.selected != null
						? app.locator.selected
						: hoverKey != null ? hoverKey : entries.isEmpty() ? null : entries.getFirst().key;
				if (key != null)
					app.locator.go(key);
			}, false).active = !app.runner.running && !entries.isEmpty();
		}

		// Three 116-wide columns in transport view and four 146-wide columns otherwise, with two
		// rows visible. For 10 entries at 4 per row: (10+3)/4 = 3 rows, so maxRow = 1, and row 1
		// shows indices 4 to 9.
		int perRow = transportView ? 3 : 4;
		int width = transportView ? 116 : 146;
		int maxRow = Math.max(0, (entries.size() + perRow - 1) / perRow - 2);
		row = Math.min(row, maxRow);
		for (int index = row * perRow; index < Math.min(entries.size(), row * perRow + perRow * 2); index++) {
			int local = index - row * perRow;
			// Cards sit 8 px apart horizontally and 96 px apart vertically, starting at (24, 123).
			Card card = new Card(24 + (local % perRow * (width + 8)), 123 + (local / perRow * 96), width, 88, entries.get(index));
			cards.add(card);
			screen.storageWidget(card);
		}
	}

	private String markLabel() {
		return tr("mark_mode", ItemFlow.binding(app.storage.config.markKey, app.storage.config.markModifiers),
				tr("role." + app.storage.config.markMode.name().toLowerCase(Locale.ROOT)));
	}

	/**
	 * Prunes references only where the chunk is loaded and the block is no longer a container, so
	 * references in unloaded chunks survive. The non-short-circuit | makes both lists get pruned.
	 */
	void tick() {
		// Drop transport references whose loaded position no longer holds a container
		boolean changedTargets = screen.draft.transportSources.removeIf(ref -> current(ref) && app.mc.level.hasChunkAt(BlockPos.of(ref.position())) && !Observer.container(app.mc, BlockPos.of(ref.position())))
				| screen.draft.transportTargets.removeIf(ref -> current(ref) && app.mc.level.hasChunkAt(BlockPos.of(ref.position())) && !Observer.container(app.mc, BlockPos.of(ref.position())));
		if (changedTargets)
			save();
		// Content is hashed on every tick, but it only forces a rebuild while a query is set,
		// since only the query filter depends on contents.
		int currentContent = app.storage.entries.values().stream().mapToInt(entry -> entry.items.hashCode() + entry.nested.hashCode()).sum();
		if (changedTargets || historyHash != app.storage.entries.keySet().hashCode() || (!query.isBlank() && contentHash != currentContent)) {
			// Focus is read before the rebuild because the rebuild replaces the search field.
			boolean focused = screen.search != null && screen.search.isFocused();
			screen.build();
			if (focused && screen.search != null)
				screen.setFocused(screen.search);
		}
		// Stored after the check so the next tick compares against this tick's contents.
		contentHash = currentContent;
	}

	/**
	 * Matching is case-insensitive. The block id, dimension and position string are tried first,
	 * then every direct or nested item id, or its display name.
	 */
	private boolean matches(Storage.Entry entry, String value) {
		String query = value.trim().toLowerCase(Locale.ROOT);
		if (query.isEmpty())
			return true;
		if ((entry.block + " " + entry.key.dimension() + " " + entry.key.pos().toShortString()).toLowerCase(Locale.ROOT).contains(query))
			return true;
		Set<String> ids = new HashSet<>(entry.items.keySet());
		ids.addAll(entry.nested.keySet());
		return ids.stream().anyMatch(id -> id.contains(query) || ItemFlow.item(id).getHoverName().getString().toLowerCase(Locale.ROOT).contains(query));
	}

	/**
	 * Empty stacks are dropped, and an empty query keeps every item because contains("") is true.
	 * The query is not trimmed here, unlike in matches().
	 */
	private void refreshPicker() {
		String query = this.query.toLowerCase(Locale.ROOT);
		pickerItems = BuiltInRegistries.ITEM.stream()
				.map(item -> item.getDefaultInstance())
				.filter(stack -> !stack.isEmpty())
				.filter(stack -> Observer.id(stack).contains(query) || stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query))
				.toList();
	}

	void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int scaledMouseX, int scaledMouseY) {
		if (picker) {
			// A 24 by 7 grid of 25×27 cells. With 400 items there are 17 rows, so pickerRow is
			// capped at 10.
			int perRow = 24;
			int visibleRows = 7;
			pickerRow = Math.min(pickerRow, Math.max(0, (pickerItems.size() + perRow - 1) / perRow - visibleRows));
			for (int local = 0; local < visibleRows; local++)
				for (int column = 0; column < perRow; column++) {
					int index = (local + pickerRow) * perRow + column;
					if (index < pickerItems.size()) {
						ItemStack stack = pickerItems.get(index);
						int x = 24 + column * 25;
						int y = 133 + local * 27;
						// The cell holding the draft's current item gets a tinted background.
						FlowScreen.round(graphics, x, y, x + 23, y + 24, Observer.id(stack).equals(screen.draft.item) ? 0x775f4196 : 0x33ffffff, 3);
						graphics.item(stack, x + 3, y + 3);
						if (mouseX >= x && mouseX < x + 24 && mouseY >= y && mouseY < y + 26)
							graphics.setTooltipForNextFrame(app.mc.font, stack, scaledMouseX, scaledMouseY);
					}
				}
			screen.label(graphics, tr("pick_transport_item"), 24, 338, FlowScreen.MUTED);
			return;
		}
		if (!transportView)
			screen.label(graphics, tr("search_results", entries.size()), 370, 348, FlowScreen.MUTED);
		else {
			FlowScreen.panel(graphics, 416, 123, 220, 193);
			screen.label(graphics, tr("transport_filter"), 424, 121, FlowScreen.MUTED);
			screen.label(graphics, tr("source_count", sources()), 424, 179, FlowScreen.INK);
			screen.label(graphics, tr("target_count", targets()), 424, 195, FlowScreen.INK);
			screen.label(graphics, app.mc.font.plainSubstrByWidth(tr("moved_count", app.runner.processed), 200), 184, 348, FlowScreen.MUTED);
		}
		// The track spans y 123 to 307 (184 px). With maxRows 4, the thumb is 368/6 = 61 px, and
		// row 2 puts it at 123 + 2*123/4 = 184.
		if (maxRows() > 0) {
			int x = scrollX();
			int length = Math.max(20, 368 / (maxRows() + 2));
			int offset = 123 + row * (184 - length) / maxRows();
			FlowScreen.round(graphics, x, 123, x + 6, 307, 0x33ffffff, 3);
			FlowScreen.round(graphics, x, offset, x + 6, offset + length, draggingScrollbar ? 0xffd4bff9 : 0xffac91dd, 3);
		}
		if (entries.isEmpty())
			screen.wrap(graphics, tr("empty_storage"), 24, 151, transportView ? 370 : 590, FlowScreen.MUTED);
		screen.label(graphics, app.mc.font.plainSubstrByWidth(tr("storage_hover_hint"), transportView ? 370 : 610), 24, 319, FlowScreen.MUTED);
	}

	/**
	 * Must match the maxRow formula in build(), or the scrollbar and the grid would disagree.
	 */
	int maxRows() {
		return Math.max(0, (entries.size() + (transportView ? 3 : 4) - 1) / (transportView ? 3 : 4) - 2);
	}

	private int scrollX() {
		// The transport grid is narrower, so its scrollbar sits further left.
		return transportView ? 398 : 640;
	}

	/**
	 * Maps the cursor to a row so the thumb centres on it. With maxRows 4 and a 61 px thumb,
	 * mouseY 184 gives (184-123-30.5)/123 ≈ 0.248, times 4, rounded to row 1.
	 */
	private void scrollTo(double mouseY) {
		int length = Math.max(20, 368 / (maxRows() + 2));
		row = (int) Math.round(Math.max(0.0, Math.min(1.0, (mouseY - 123.0 - length / 2.0) / (184 - length))) * maxRows());
		hoverKey = null;
		screen.build();
	}

	boolean dragScrollbar(double mouseY) {
		if (!draggingScrollbar)
			return false;
		scrollTo(mouseY);
		return true;
	}

	boolean click(double mouseX, double mouseY) {
		// The hit area reaches 3 px beyond each side of the 6 px track, which eases grabbing.
		if (!picker && maxRows() > 0 && mouseX >= scrollX() - 3 && mouseX < scrollX() + 9 && mouseY >= 123.0 && mouseY < 307.0) {
			draggingScrollbar = true;
			scrollTo(mouseY);
			return true;
		}
		if (!picker)
			return false;
		// The rectangle covers exactly 24 columns and 7 rows. mouseX 80 and mouseY 170 give column
		// 2 and local row 1. Clicks on empty cells are still consumed.
		if (mouseX >= 24.0 && mouseX < 624.0 && mouseY >= 133.0 && mouseY < 322.0) {
			int column = (int) (mouseX - 24.0) / 25;
			int local = (int) (mouseY - 133.0) / 27;
			int index = (local + pickerRow) * 24 + column;
			if (column < 24 && local < 7 && index < pickerItems.size()) {
				screen.draft.item = Observer.id(pickerItems.get(index));
				screen.draft.transportAll = false;
				picker = false;
				screen.clickSound();
				save();
				screen.build();
			}
			return true;
		}
		return false;
	}

	boolean overPreview(double mouseX, double mouseY) {
		// Uses the rectangle from the last renderHover() call, and applies only while a popup is
		// open.
		return hoverKey != null && mouseX >= popX && mouseX < popX + popW && mouseY >= popY && mouseY < popY + popH;
	}

	/**
	 * The popup scrolls first, then the picker, then the card grid; a positive amount moves up one
	 * row.
	 */
	boolean scroll(double mouseX, double mouseY, double amount) {
		if (overPreview(mouseX, mouseY)) {
			previewRow = Math.max(0, previewRow - (int) Math.signum(amount));
			return true;
		}
		if (picker) {
			pickerRow = Math.max(0, pickerRow - (int) Math.signum(amount));
			return true;
		}
		int perRow = transportView ? 3 : 4;
		row = Math.max(0, Math.min(Math.max(0, (entries.size() + perRow - 1) / perRow - 2), row - (int) Math.signum(amount)));
		hoverKey = null;
		screen.build();
		return true;
	}

	void renderHover(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		if (picker) {
			hoverKey = null;
			return;
		}
		// Converts the mouse into panel coordinates to hit-test cards, whose bounds use that
		// space.
		int x = (int) ((mouseX - screen.ox) / screen.scale);
		int y = (int) ((mouseY - screen.oy) / screen.scale);
		Card hovered = null;
		// Cards are not checked while the pointer is over the popup, so moving into it keeps the
		// popup on the same entry.
		if (!overPreview(mouseX, mouseY))
			for (Card card : cards)
				if (x >= card.getX() && x < card.getX() + card.getWidth() && y >= card.getY() && y < card.getY() + card.getHeight()) {
					hovered = card;
					break;
				}
		// When no card is under the mouse, a keyboard-focused card drives the popup.
		if (hovered == null && !overPreview(mouseX, mouseY))
			for (Card card : cards)
				if (card.isFocused()) {
					hovered = card;
					break;
				}
		if (hovered != null) {
			if (!hovered.entry.key.equals(hoverKey)) {
				hoverKey = hovered.entry.key;
				previewRow = 0;
				boolean direct = x >= hovered.getX() && x < hovered.getX() + hovered.getWidth()
						&& y >= hovered.getY() && y < hovered.getY() + hovered.getHeight();
				// A mouse-hovered card puts the popup next to the cursor; a focused card puts it
				// just right of the card.
				popX = direct ? mouseX + 12 : Math.round(screen.ox + (hovered.getX() + hovered.getWidth()) * screen.scale) + 4;
				popY = direct ? mouseY + 12 : Math.round(screen.oy + hovered.getY() * screen.scale);
			}
			// Keeps the popup open for 10 ticks after the pointer leaves, so the cursor can reach
			// it.
			hoverUntil = app.ticks + 10;
		} else if (overPreview(mouseX, mouseY))
			hoverUntil = app.ticks + 10;
		else if (app.ticks > hoverUntil) {
			hoverKey = null;
			return;
		}
		// The entry may have left storage since it was hovered.
		Storage.Entry entry = app.storage.entries.get(hoverKey);
		if (entry == null) {
			hoverKey = null;
			return;
		}
		// The TreeMap sorts ids and sums direct and nested counts per id.
		TreeMap<String, Long> combined = new TreeMap<>(entry.items);
		entry.nested.forEach((id, count) -> combined.merge(id, count, Long::sum));
		List<Map.Entry<String, Long>> items = new ArrayList<>(combined.entrySet());
		// Uses 6 to 9 columns by item count, capped by window width, with at least 3. 4 items give
		// 6 columns, 20 give 9, and a 150-wide window caps at (150-24)/24 = 5.
		int columns = Math.max(3, Math.min(Math.max(6, Math.min(9, items.size())), (app.mc.getWindow().getGuiScaledWidth() - 24) / 24));
		// Shows 1 to 6 rows, depending on window height.
		int visibleRows = Math.max(1, Math.min(6, (app.mc.getWindow().getGuiScaledHeight() - 94) / 24));
		int pageRows = (items.size() + columns - 1) / columns;
		previewRow = Math.min(previewRow, Math.max(0, pageRows - visibleRows));
		popW = columns * 24 + 16;
		// A 74 px header plus 24 px per visible row, plus 13 px for the scroll hint when rows
		// overflow. Both axes are then clamped inside the window with a 4 px margin.
		popH = 74 + Math.max(1, Math.min(visibleRows, pageRows)) * 24 + (pageRows > visibleRows ? 13 : 0);
		popX = Math.max(4, Math.min(popX, app.mc.getWindow().getGuiScaledWidth() - popW - 4));
		popY = Math.max(4, Math.min(popY, app.mc.getWindow().getGuiScaledHeight() - popH - 4));
		FlowScreen.round(graphics, popX, popY, popX + popW, popY + popH, 0xfa18151f, 5);
		graphics.item(icon(entry), popX + 8, popY + 7);
		graphics.text(app.mc.font, app.mc.font.plainSubstrByWidth(icon(entry).getHoverName().getString(), popW - 39), popX + 31, popY + 9, FlowScreen.INK, false);
		graphics.text(app.mc.font, entry.key.pos().toShortString(), popX + 8, popY + 27, FlowScreen.MUTED, false);
		// observed == 0 marks a container never looked into; otherwise the age in seconds is
		// clamped at zero.
		String age = entry.observed == 0L
				? tr("unseen")
				: tr("snapshot_age", Math.max(0L, (System.currentTimeMillis() - entry.observed) / 1000L));
		graphics.text(app.mc.font, app.mc.font.plainSubstrByWidth(age, popW - 16), popX + 8, popY + 40, FlowScreen.MUTED, false);
		graphics.text(app.mc.font, app.mc.font.plainSubstrByWidth(entry.key.dimension(), popW - 16), popX + 8, popY + 52, FlowScreen.MUTED, false);
		if (items.isEmpty())
			graphics.text(app.mc.font, tr(entry.observed == 0L ? "unseen" : "storage_empty"), popX + 8, popY + 75, FlowScreen.INK, false);
		for (int local = 0; local < visibleRows; local++)
			for (int column = 0; column < columns; column++) {
				int index = (local + previewRow) * columns + column;
				if (index >= items.size())
					continue;
				Map.Entry<String, Long> item = items.get(index);
				int cellX = popX + 8 + column * 24;
				int cellY = popY + 69 + local * 24;
				FlowScreen.round(graphics, cellX, cellY, cellX + 22, cellY + 22, 0x22ffffff, 2);
				ItemStack stack = ItemFlow.item(item.getKey());
				graphics.item(stack, cellX + 3, cellY + 1);
				String count = Long.toString(item.getValue());
				// The count is drawn at 0.65 scale, right-aligned on the cell's bottom-right by
				// translating to the corner and offsetting by minus its width.
				graphics.pose().pushMatrix();
				graphics.pose().translate(cellX + 22, cellY + 16);
				graphics.pose().scale(0.65F, 0.65F);
				graphics.text(app.mc.font, count, -app.mc.font.width(count), 0, FlowScreen.INK, true);
				graphics.pose().popMatrix();
				// The tooltip shows the combined total and how much of it is nested.
				if (mouseX >= cellX && mouseX < cellX + 22 && mouseY >= cellY && mouseY < cellY + 22)
					graphics.setComponentTooltipForNextFrame(app.mc.font, List.of(
							stack.getHoverName(),
							Component.literal(item.getValue() + " × " + item.getKey()),
							Component.literal(tr("nested_count", entry.nested.getOrDefault(item.getKey(), 0L)))), mouseX, mouseY);
			}
		if (pageRows > visibleRows)
			graphics.text(app.mc.font, tr("scroll_hint"), popX + 8, popY + popH - 12, FlowScreen.MUTED, false);
	}

	/**
	 * Pressing a card applies the current mark mode to its entry via mark().
	 */
	private final class Card extends Button {
		final Storage.Entry entry;
		private final Hover hover = new Hover();

		Card(int x, int y, int width, int height, Storage.Entry entry) {
			super(x, y, width, height, Component.literal(icon(entry).getHoverName().getString() + " " + entry.key.pos().toShortString()),
					button -> StoragePanel.this.mark(entry), DEFAULT_NARRATION);
			this.entry = entry;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
			// Source colours take precedence over target colours, and the hover progress blends
			// the fill and border toward highlight colours.
			boolean source = screen.draft.transportSources.contains(app.storage.ref(entry.key));
			boolean target = screen.draft.transportTargets.contains(app.storage.ref(entry.key));
			double progress = hover.amount(isHoveredOrFocused());
			Shapes.surface(graphics, getX(), getY(), getX() + getWidth(), getY() + getHeight(),
					Shapes.mix(source ? 0xd02c5149 : target ? 0xd044355f : 0xc42a2735, source ? 0xea365f54 : 0xeb44364f, progress),
					source ? 0xd020333b : target ? 0xd027354f : 0xc41e2532,
					Shapes.mix(source ? 0xaa6dab96 : target ? 0xaa9c82d3 : 0x705b4d6a, 0xd8aa90ce, progress), 6, false);
			graphics.pose().pushMatrix();
			// The icon is scaled 1.5×, so a 16 px item spans 24 px; subtracting 24 centres it.
			graphics.pose().translate(getX() + (getWidth() - 24) / 2, getY() + 7);
			graphics.pose().scale(1.5F, 1.5F);
			graphics.item(icon(entry), 0, 0);
			graphics.pose().popMatrix();
			centered(graphics, icon(entry).getHoverName().getString(), getY() + 37, FlowScreen.INK);
			centered(graphics, entry.key.pos().toShortString(), getY() + 51, FlowScreen.MUTED);
			// "Unseen" appears only when the container is neither source nor target, so a role is
			// never hidden.
			centered(graphics, entry.observed == 0L && !source && !target ? tr("unseen") : role(entry),
					getY() + 68, source ? 0xffb1e6d5 : target ? 0xffd4bff9 : FlowScreen.MUTED);
		}

		private void centered(GuiGraphicsExtractor graphics, String value, int y, int color) {
			// Text is cut to 12 px less than the card width, then centred.
			String text = app.mc.font.plainSubstrByWidth(value, getWidth() - 12);
			graphics.text(app.mc.font, text, getX() + (getWidth() - app.mc.font.width(text)) / 2, y, color, false);
		}
	}
}
