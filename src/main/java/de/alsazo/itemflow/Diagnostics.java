/*
 * Writes local diagnostic files beside one base path: a throttled log of automation state, ad hoc
 * event lines, a pretty-printed JSON snapshot of the player and world, and an append-only log of
 * snapshot changes. Each writer rolls its file to a ".previous" sibling once it passes a size cap.
 * tick drives both the snapshot and the state log, and is given the shared ItemFlow whose runner,
 * observer and storage it reads. Separately, preparing arms an expected outgoing chat text and
 * transport counts the first matching packet, which lets callers compare commands sent against
 * commands prepared in one run. All write failures share one warned flag, so at most one warning
 * is ever logged.
 */
package de.alsazo.itemflow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.LoggerFactory;

public final class Diagnostics {
    private final Path file;
    private String lastLive = "";
    private long lastLiveTick;
    private boolean liveWasEnabled;
    private String previous = "";
    /**
     * These state fields change on almost every tick. They are masked before comparison so that a
     * pure countdown does not force a log line, e.g. "waitMs=150 deadline=300" and "waitMs=90
     * deadline=300" both become "waitMs=* deadline=*".
     */
    private static final Pattern VOLATILE = Pattern.compile("(waitMs|deadline|txRevision|fullRevision|playerRevision)=\\S+");
    private long lastTick;
    private boolean wasRunning;
    private boolean warned;
    private volatile Dispatch dispatch;

    /**
     * Pairs the text expected to go out with a flag, so the same dispatch is counted at most once.
     */
    private record Dispatch(String text, AtomicBoolean seen) {}

    private final AtomicLong transportCount = new AtomicLong();

    public Diagnostics(Path directory) { file = directory.resolve("diagnostic.log"); }

    /**
     * Call at the start of a run. It clears the armed text and resets the counter to zero.
     */
    public void beginRun() { dispatch = null; transportCount.set(0); }

    /**
     * A fresh flag is made each time, so even identical text prepared twice can be counted twice.
     */
    public void preparing(String text) { dispatch = new Dispatch(text, new AtomicBoolean()); }

    public long transportCount() { return transportCount.get(); }

    /**
     * The volatile field is read once into a local, so all three checks and the flag update act on
     * the same dispatch. Unsigned and signed command packets carry the command without its slash,
     * so "/" is added before comparing. Plain chat is compared as is. compareAndSet ensures
     * duplicate or resent packets for one dispatch add only 1.
     */
    public void transport(Packet<?> packet) {
        var current = dispatch;
        if (current == null) return;
        boolean command = packet instanceof ServerboundChatCommandPacket p && current.text.equals("/" + p.command())
                || packet instanceof ServerboundChatCommandSignedPacket signed && current.text.equals("/" + signed.command())
                || packet instanceof ServerboundChatPacket chat && current.text.equals(chat.message());
        if (command && current.seen.compareAndSet(false, true)) transportCount.incrementAndGet();
    }

    /**
     * The live snapshot is refreshed on every call whether or not a run is active. The state log
     * is written only while running, plus one final line on the tick the run stops.
     */
    public void tick(ItemFlow flow) {
        live(flow);
        Runner runner = flow.runner;
        if (!runner.running && !wasRunning) return;

        // finished is true exactly on the tick running turns false, and it bypasses the throttle
        // so the final state is always attempted.
        boolean finished = wasRunning && !runner.running;
        wasRunning = runner.running;
        String state = runner.diagnosticState();

        String comparable = VOLATILE.matcher(state).replaceAll("$1=*");
        // A line is skipped when nothing but masked fields changed and fewer than 20 ticks have
        // passed. So an unchanged state is still written about every 20 ticks as a heartbeat.
        if (!finished && comparable.equals(previous) && flow.ticks - lastTick < 20) return;
        previous = comparable;
        lastTick = flow.ticks;

        try {
            Files.createDirectories(file.getParent());
            // Once the log exceeds 512 KiB, it is moved over the single previous file, so at most
            // about two sizes of history are kept.
            if (Files.exists(file) && Files.size(file) > 512 * 1024) {
                Files.move(file, file.resolveSibling("diagnostic.previous.log"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(file, Instant.now() + " tick=" + flow.ticks + " " + state + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException error) {
            if (!warned) {
                warned = true;
                LoggerFactory.getLogger("ItemFlow").warn("Cannot write local diagnostic log", error);
            }
        }
    }

    /**
     * Writes one timestamped event line with no throttling or deduplication, using the same file
     * and rotation as tick.
     */
    public void trace(String event) {
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file) && Files.size(file) > 512 * 1024) {
                Files.move(file, file.resolveSibling("diagnostic.previous.log"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(file, Instant.now() + " event=" + event + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException error) {
            if (!warned) { warned = true; LoggerFactory.getLogger("ItemFlow").warn("Cannot write source diagnostic", error); }
        }
    }

    /**
     * Builds a JSON picture of client, automation and player state at most once per 20 ticks while
     * live diagnostics are enabled. It writes it only when the content differs from the last
     * write. Turning the option off logs one "disabled" event on that transition only.
     */
    private void live(ItemFlow flow) {
        if (!flow.storage.config.liveDiagnostics) {
            if (liveWasEnabled) writeLiveEvent("disabled");
            liveWasEnabled = false;
            return;
        }
        // On the first enabled tick, liveWasEnabled is false, so a snapshot is taken at once
        // instead of waiting 20 ticks.
        if (liveWasEnabled && flow.ticks - lastLiveTick < 20) return;
        liveWasEnabled = true;
        lastLiveTick = flow.ticks;
        try {
            Minecraft mc = flow.mc;
            JsonObject root = new JsonObject();
            root.addProperty("connected", mc.player != null && mc.level != null);
            root.addProperty("screen", mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName());
            root.addProperty("automation", flow.runner.diagnosticState());
            root.addProperty("walkingToStorage", flow.locating());
            root.addProperty("observerRevision", flow.observer.revision);
            root.addProperty("inventoryRevision", flow.observer.playerRevision);
            root.addProperty("fullMenuRevision", flow.observer.fullRevision);
            root.addProperty("knownContainers", flow.storage.entries.size());
            root.addProperty("recipes", flow.recipes.all.size());
            root.addProperty("pickupEvents", flow.observer.pickupEvents);
            root.addProperty("pickedItems", flow.observer.pickedItems);
            root.addProperty("lastPickup", flow.observer.lastPickup);
            if (mc.player != null && mc.level != null) {
                LocalPlayer player = mc.player;
                root.addProperty("dimension", mc.level.dimension().identifier().toString());
                JsonObject pose = new JsonObject();
                pose.addProperty("x", player.getX()); pose.addProperty("y", player.getY()); pose.addProperty("z", player.getZ());
                pose.addProperty("yaw", player.getYRot()); pose.addProperty("pitch", player.getXRot());
                root.add("position", pose);
                root.addProperty("health", player.getHealth());
                root.addProperty("food", player.getFoodData().getFoodLevel());
                root.addProperty("experienceLevel", player.experienceLevel);
                root.addProperty("onGround", player.onGround());
                root.addProperty("sprinting", player.isSprinting());
                JsonArray inventory = new JsonArray();
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack item = player.getInventory().getItem(slot);
                    JsonObject value = stack(item);
                    value.addProperty("slot", slot);
                    value.addProperty("locked", flow.storage.config.lockedSlots.contains(slot));
                    // Only the first 36 slots are looked up in the observer's known array. Higher
                    // inventory slots omit the serverObserved field.
                    if (slot < 36) value.addProperty("serverObserved", flow.observer.known[slot]);
                    inventory.add(value);
                }
                root.add("inventory", inventory);
                root.add("mainHand", stack(player.getMainHandItem())); root.add("offHand", stack(player.getOffhandItem()));
                JsonObject equipment = new JsonObject();
                for (EquipmentSlot equipped : EquipmentSlot.values()) equipment.add(equipped.name(), stack(player.getItemBySlot(equipped)));
                root.add("equipment", equipment);
                AbstractContainerMenu menu = player.containerMenu;
                root.addProperty("menu", menu.containerId);
                root.addProperty("menuState", menu.getStateId());
                root.add("cursor", stack(menu.getCarried()));
                JsonArray openSlots = new JsonArray();
                for (int slot = 0; slot < menu.slots.size(); slot++) {
                    Slot current = menu.slots.get(slot);
                    // Slots backed by the player's own inventory are already listed above. Only
                    // the open container's slots are reported here.
                    if (current.container == player.getInventory()) continue;
                    JsonObject value = stack(current.getItem());
                    value.addProperty("slot", slot);
                    openSlots.add(value);
                }
                root.add("openMenuSlots", openSlots);
                // The opened position is reported only when the observer's recorded menu id
                // matches the menu that is open now, so a stale record from an earlier container
                // is not shown.
                if (flow.observer.opened != null && flow.observer.openedMenu == menu.containerId) root.addProperty("openContainerPosition", flow.observer.opened.pos().toShortString());
                if (mc.hitResult instanceof BlockHitResult target) {
                    JsonObject look = new JsonObject();
                    look.addProperty("position", target.getBlockPos().toShortString());
                    look.addProperty("block", BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(target.getBlockPos()).getBlock()).toString());
                    look.addProperty("face", target.getDirection().getName());
                    look.addProperty("distance", target.getLocation().distanceTo(player.getEyePosition()));
                    root.add("targetBlock", look);
                }
                JsonArray entities = new JsonArray();
                int shown = 0;
                for (Entity entity : mc.level.entitiesForRendering()) {
                    // 1024 is a squared distance, so only entities within 32 blocks are listed.
                    if (entity == player || entity.distanceToSqr(player) > 1024D) continue;
                    // The check runs before the entity is added, so at most 64 entities appear.
                    // entityLimit records that cap in the output.
                    if (shown++ >= 64) break;
                    JsonObject value = new JsonObject();
                    value.addProperty("type", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                    value.addProperty("x", entity.getX()); value.addProperty("y", entity.getY()); value.addProperty("z", entity.getZ());
                    if (entity instanceof ItemEntity item) value.add("item", stack(item.getItem()));
                    entities.add(value);
                }
                root.add("nearbyLoadedEntities", entities);
                root.addProperty("entityLimit", 64);
            }

            String json = root.toString();
            if (json.equals(lastLive)) return; // only write when the snapshot changed
            lastLive = json;
            // The timestamp is added after the comparison above, otherwise every snapshot would
            // differ and deduplication would never skip a write.
            root.addProperty("observedAt", Instant.now().toString());
            Files.createDirectories(file.getParent());
            Path snapshot = file.resolveSibling("live-snapshot.json");
            // Writing to a temporary file and then moving it over the snapshot keeps a reader from
            // seeing a half-written file. The move replaces any existing snapshot.
            Path temporary = file.resolveSibling("live-snapshot.json.tmp");
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(root));
            Files.move(temporary, snapshot, StandardCopyOption.REPLACE_EXISTING);
            // Each changed snapshot, including its timestamp, is also appended as one compact line
            // to the events log.
            writeLiveEvent(root.toString());
        } catch (Exception error) {
            if (!warned) {
                warned = true;
                LoggerFactory.getLogger("ItemFlow").warn("Cannot write live diagnostic snapshot", error);
            }
        }
    }

    /**
     * Describes one stack. An empty stack gets only id and count. A non-empty one also gets stack
     * limit, damage, whether it has a custom name, and any nested contents tallied by Contents.
     * The contents field is left out when nothing is found inside.
     */
    private static JsonObject stack(ItemStack item) {
        JsonObject value = new JsonObject();
        value.addProperty("item", Observer.id(item));
        value.addProperty("count", item.getCount());
        if (!item.isEmpty()) {
            value.addProperty("maxStack", item.getMaxStackSize());
            value.addProperty("damage", item.getDamageValue());
            value.addProperty("customNamed", item.has(DataComponents.CUSTOM_NAME));
            Map<String, Long> nested = Contents.nested(List.of(item));
            if (!nested.isEmpty()) value.add("knownContents", new Gson().toJsonTree(nested));
        }
        return value;
    }

    /**
     * Appends a timestamped line to the events log, rolling it to its previous file once it passes
     * 256 KiB, half the cap of the diagnostic log.
     */
    private void writeLiveEvent(String json) {
        try {
            Path events = file.resolveSibling("live-events.log");
            Files.createDirectories(events.getParent());
            if (Files.exists(events) && Files.size(events) > 256 * 1024) {
                Files.move(events, events.resolveSibling("live-events.previous.log"), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(events, Instant.now() + " " + json + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException error) {
            if (!warned) { warned = true; LoggerFactory.getLogger("ItemFlow").warn("Cannot write live diagnostic events", error); }
        }
    }
}
