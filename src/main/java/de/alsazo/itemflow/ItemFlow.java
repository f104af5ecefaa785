/*
 * Client mod entry point that builds storage, observer, runner, locator and diagnostics, then
 * wires them to client events. Each end-of-tick runs tick(), which resets per-world state when the
 * level changes, reads the configured key chords, starts presets and advances the runner, or the
 * locator while the runner is idle. renderStatus draws one status panel, through a HUD element
 * when no screen is open and after each screen's extraction otherwise. Static helpers turn item
 * ids into stacks, translation keys into text and key codes into binding labels.
 */
package de.alsazo.itemflow;

import de.alsazo.itemflow.mixin.ToastSlots;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntPredicate;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public final class ItemFlow implements ClientModInitializer {
    /**
     * Null until onInitializeClient runs; it is assigned there before any component is built.
     */
    public static ItemFlow INSTANCE;

    public Minecraft mc;
    public Storage storage;
    public Observer observer;
    public Runner runner;
    public Locator locator;
    public final Recipes recipes = new Recipes();
    /**
     * Counts client ticks since startup and drives the modulo schedules in tick() and the locator
     * timeout.
     */
    public long ticks;
    /**
     * Last level seen by tick(), compared by reference to detect a world change; it starts null,
     * so nothing is reset until a level first appears.
     */
    private Object world;
    /**
     * Names of chords currently held, so pressed() reports a chord only on the tick it becomes
     * active.
     */
    private final Set<String> down = new HashSet<>();

    public Diagnostics diagnostics;
    // Reports whether a key code is currently held; replaceable for testing.
    IntPredicate keyState = Platform::down;

    @Override
    public void onInitializeClient() {
        INSTANCE = this;
        mc = Minecraft.getInstance();
        storage = new Storage(mc.gameDirectory.toPath().resolve("config/itemflow"));
        observer = new Observer(mc, storage);
        runner = new Runner(this);
        locator = new Locator(this);

        // Right-clicking a container block on the client tells the observer its position; PASS
        // lets normal interaction go ahead.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.isClientSide() && Observer.container(mc, hitResult.getBlockPos())) {
                observer.target(hitResult.getBlockPos());
            }
            return InteractionResult.PASS;
        });

        diagnostics = new Diagnostics(mc.gameDirectory.toPath().resolve("config/itemflow"));
        // tick() runs before diagnostics so diagnostics sees this tick's updated state.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            tick();
            diagnostics.tick(this);
        });
        // On shutdown the config is saved before pending data is flushed.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            storage.saveConfig();
            storage.flush();
        });
        // The HUD element draws the status only while no screen is open; open screens
        // draw it themselves after their own extraction.
        HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS,
                Identifier.fromNamespaceAndPath("itemflow", "status"), (graphics, delta) -> {
                    if (mc.gui.screen() == null) renderStatus(graphics);
                });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
                ScreenEvents.afterExtract(screen).register((hooked, graphics, mouseX, mouseY, delta) ->
                        renderStatus(graphics)));
    }

    private void renderStatus(GuiGraphicsExtractor graphics) {
        if (!runner.running) {
            // While idle, only the locator panel is shown; it is cancelled with the stop key.
            if (locator != null && locator.selected != null) {
                // Fixed 252-wide panel, right-aligned with an 8 margin but never left of x=8; for
                // a scaled width of 480, x is 480-252-8 = 220.
                int w = 252;
                int x = Math.max(8, mc.getWindow().getGuiScaledWidth() - w - 8);
                Shapes.round(graphics, x, 8, x + w, 46, 0xD414121C, 4);
                // Paused takes precedence over walking, which takes precedence over plain
                // highlighting.
                graphics.text(mc.font, tr(locator.paused ? "locator_paused"
                        : locator.walking ? "locator_walking" : "locator_highlight",
                        locator.selected.pos().toShortString()), x + 8, 15, FlowScreen.INK, false);
                graphics.text(mc.font, tr("stop_hint", binding(storage.config.stopKey, storage.config.stopModifiers)),
                        x + 8, 29, 0xFFCAB5FA, false);
            }
            return;
        }
        // The stage counter appears only for multi-stage runs, for example "ItemFlow · <state> ·
        // 2/3".
        String title = "ItemFlow · " + tr("state." + runner.status) + (runner.stageTotal > 1 ? " · "
                + runner.stageIndex + "/" + runner.stageTotal : "");
        String hint = tr("stop_hint", binding(storage.config.stopKey, storage.config.stopModifiers));
        // The third line follows task mode: collecting shows remaining items, transport moved
        // count, crafting crafted count, otherwise messages sent and confirmed actions.
        String counts = runner.task != null && runner.task.collecting
                ? tr("list_remaining", runner.remaining())
                : runner.task != null && runner.task.transport ? tr("moved_count", runner.processed)
                : runner.task != null && runner.task.crafting ? tr("crafted_count", runner.processed)
                : tr("message_counts", runner.messagesSent, runner.confirmedActions);
        // Pickup mode shows farm stats; other modes show remaining work and active time under a
        // mode-specific key.
        String run = runner.task != null && runner.task.pickupMode
                ? tr("farm_stats", runner.pickupReceived, runner.pickupPending, runner.activeTime.display())
                : tr(runner.task != null && runner.task.collecting ? "collect_run_stats"
                        : runner.task != null && runner.task.transport ? "transport_run_stats"
                        : "run_stats", runner.remaining(), runner.activeTime.display());
        // Width fits the widest line plus 32 for icons and padding. It is at least 190 but never
        // wider than the window minus 16.
        int width = Math.min(mc.getWindow().getGuiScaledWidth() - 16,
                Math.max(190, Math.max(mc.font.width(run),
                        Math.max(mc.font.width(counts), mc.font.width(hint))) + 32));
        // Text area inside the panel, at least 16 wide; only the title gets an ellipsis, the other
        // lines are cut at the width.
        int inner = Math.max(16, width - 32);
        if (mc.font.width(title) > inner)
            title = mc.font.plainSubstrByWidth(title, inner - mc.font.width("…")) + "…";
        hint = mc.font.plainSubstrByWidth(hint, inner);
        counts = mc.font.plainSubstrByWidth(counts, inner);
        run = mc.font.plainSubstrByWidth(run, inner);
        int x = mc.getWindow().getGuiScaledWidth() - width - 8;
        // Each occupied toast slot pushes the panel 32 down, so with two slots y is 72 and the
        // panel sits below the toasts.
        int y = 8 + ((ToastSlots) mc.gui.toastManager()).itemflow$occupiedSlots().length() * 32;
        // Fall back to the top-left corner when the toast stack pushes the panel
        // too close to the bottom of the screen.
        if (y + 64 > mc.getWindow().getGuiScaledHeight() - 56) {
            x = 8;
            y = 8;
        }
        Shapes.round(graphics, x, y, x + width, y + 64, 0xD414121C, 4);
        Icons.draw(graphics, Icons.Glyph.FLOW, x + 7, y + 5, 10);
        Icons.draw(graphics, Icons.Glyph.STOP, x + 7, y + 19, 10);
        Icons.draw(graphics, runner.task != null && runner.task.transport ? Icons.Glyph.STORAGE
                : runner.task != null && runner.task.crafting ? Icons.Glyph.CRAFT : Icons.Glyph.SEND,
                x + 7, y + 33, 10);
        // Clips the text to the panel area right of the icon column so long lines cannot spill
        // outside.
        graphics.enableScissor(x + 21, y + 2, x + width - 5, y + 62);
        graphics.text(mc.font, title, x + 23, y + 6, FlowScreen.INK, false);
        graphics.text(mc.font, hint, x + 23, y + 20, 0xFFCAB5FA, false);
        graphics.text(mc.font, counts, x + 23, y + 34, FlowScreen.INK, false);
        graphics.text(mc.font, run, x + 23, y + 48, FlowScreen.INK, false);
        graphics.disableScissor();
    }

    private void tick() {
        ticks++;
        // On a world change the locator and runner are stopped, storage switches to the new world,
        // the observer is reset and held chords are forgotten, so a chord still held fires again.
        if (world != mc.level) {
            locator.stop();
            runner.stop("world_changed");
            storage.switchWorld(mc);
            observer.reset();
            world = mc.level;
            down.clear();
        }
        // The world-change check above still runs without a player; everything below needs one.
        if (mc.player == null) return;
        // The stop chord is checked first, unless the flow screen is capturing a key.
        Model.Config config = storage.config;
        // While the flow screen captures a key, the stop chord is not read at all and its held
        // state is left unchanged.
        if ((mc.gui.screen() instanceof FlowScreen flow && !flow.capture.isEmpty())
                || !pressed("stop", config.stopKey, config.stopModifiers)) {
            // Pause works on any screen except while the flow screen captures a key.
            if (!(mc.gui.screen() instanceof FlowScreen flowScreen && !flowScreen.capture.isEmpty())
                    && pressed("pause", config.pauseKey, config.pauseModifiers)) pauseOrResume();
            // Menu, mark and preset chords work only with no screen or a container screen open.
            if (mc.gui.screen() == null || mc.gui.screen() instanceof AbstractContainerScreen) {
                if (pressed("menu", config.menuKey, config.menuModifiers)) mc.setScreenAndShow(new FlowScreen(this));
                if (pressed("mark", config.markKey, config.markModifiers)) {
                    if (mc.hitResult instanceof BlockHitResult hit && Observer.container(mc, hit.getBlockPos())) {
                        // Resolve to the canonical block of the container before marking it.
                        BlockPos pos = Observer.canonical(mc, hit.getBlockPos());
                        markContainer(storage.key(mc, pos), BuiltInRegistries.BLOCK
                                .getKey(mc.level.getBlockState(pos).getBlock()).toString());
                    }
                }
                // Held state is tracked as "preset" plus the list index, so a preset whose chord
                // conflicts with another binding never starts.
                for (int i = 0; i < config.presets.size(); i++) {
                    Model.Task task = config.presets.get(i);
                    if (pressed("preset" + i, task.key, task.modifiers) && !Model.bindingConflict(config, task))
                        runner.start(task);
                }
            } else {
                // Other screens (such as chat) release every held chord except pause and stop.
                down.removeIf(key -> !key.equals("pause") && !key.equals("stop"));
            }
            // The runner ticks every tick; the locator only while no run is active, the observer
            // cache every 20 ticks and storage flushes every 100.
            runner.tick();
            if (!runner.running) locator.tick();
            if (ticks % 20 == 0) observer.invalidateLoaded();
            if (ticks % 100 == 0) storage.flush();
            return;
        }
        // Stop chord pressed: halt the runner and the locator.
        runner.stop();
        locator.stop();
    }

    public boolean locating() {
        return locator != null && locator.walking && !locator.paused;
    }

    public boolean isPaused() {
        // Reports the runner's pause flag during a run, otherwise the locator's.
        return runner.running ? runner.paused : locator.paused;
    }

    public void pauseOrResume() {
        if (runner.running) runner.togglePause();
        else locator.togglePause();
    }

    /** Marks a container as favorite, or toggles its transport role in the draft task. */
    public void markContainer(Storage.Key key, String type) {
        // Favorite mode marks the container directly; source or target mode toggles its role in
        // the draft only when remember returns a non-null result, saving the config after. Storage
        // is flushed in every case.
        if (storage.config.markMode == Model.MarkMode.FAVORITE) storage.mark(key, type);
        else if (storage.remember(key, type) != null) {
            Model.toggleTransportRole(storage.config.draft, storage.ref(key),
                    storage.config.markMode == Model.MarkMode.SOURCE);
            storage.saveConfig();
        }
        storage.flush();
    }

    /**
     * Builds a bitmask with 1 for Shift, 2 for Ctrl and 4 for Alt; holding Ctrl and Shift gives 3.
     */
    public int modifiers() {
        int mods = 0;
        // Left/right Shift, Ctrl and Alt key codes.
        if (keyState.test(340) || keyState.test(344)) mods |= 1;
        if (keyState.test(341) || keyState.test(345)) mods |= 2;
        if (keyState.test(342) || keyState.test(346)) mods |= 4;
        return mods;
    }

    private boolean pressed(String name, int key, int mods) {
        // A negative key is unbound, and modifiers must match exactly, so extra held modifiers
        // block the chord. down.add is true only on the first active tick, and releasing clears
        // the entry.
        boolean active = key >= 0 && modifiers() == mods && keyState.test(key);
        if (!active) { down.remove(name); return false; }
        return down.add(name);
    }

    public static ItemStack item(String id) {
        // Any failure while parsing or looking up the id yields an empty stack.
        try { return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)).getDefaultInstance(); }
        catch (Exception ignored) { return ItemStack.EMPTY; }
    }

    public static String tr(String key, Object... args) {
        // Keys are prefixed with "itemflow." and resolved to text immediately with the given
        // arguments.
        return Component.translatable("itemflow." + key, args).getString();
    }

    public static String binding(int key, int modifiers) {
        // Modifiers are always listed as Ctrl, Shift, Alt whatever the bit order; modifiers 3 give
        // "Ctrl + Shift + " and the key name.
        if (key < 0) return tr("unbound");
        return ((modifiers & 2) != 0 ? "Ctrl + " : "") + ((modifiers & 1) != 0 ? "Shift + " : "")
                + ((modifiers & 4) != 0 ? "Alt + " : "") + Platform.name(key);
    }
}
