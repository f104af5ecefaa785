/*
 * Runs one item transport task on the client, one step per tick. It gathers matching items from
 * source containers into the player inventory, then carries them to target containers and deposits
 * them there. Each tick first settles the last slot move against observed inventory counts. It
 * then picks the nearest candidate container, walks to it and opens it, or moves one stack. Cargo
 * tracks how much of each item the job owes delivery, after part of each pickup is kept back
 * toward the reserve. Sources with nothing to give are skipped as exhausted, and targets with no
 * room as blocked.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class TransportJob {
    /**
     * Tally of one kind of item picked up but not yet delivered. The prototype is a copy with a
     * count of one, used only for matching item and components.
     */
    private static final class Cargo {
        final ItemStack prototype;
        long amount;

        Cargo(ItemStack stack, long amount) {
            this.prototype = stack.copyWithCount(1);
            this.amount = amount;
        }
    }

    /**
     * One issued move that settle checks on the next tick: the item, its inventory count before
     * the move, the amount moved, and whether it adds to the inventory (pickup) or removes from
     * it.
     */
    private record Pending(ItemStack prototype, long before, int amount, boolean pickup) {
    }

    private final ItemFlow app;
    private final Minecraft mc;
    private final Runner runner;
    private final Transactions tx;
    private final Navigator nav;
    private final Model.Task task;
    private List<Storage.Key> sources = List.of();
    private List<Storage.Key> targets = List.of();
    /**
     * Sources that choose skips. failedSources holds the ones that failed to be reached or opened,
     * so resume can offer those again while emptied ones stay skipped.
     */
    private final Set<Storage.Key> exhausted = new HashSet<>();
    /**
     * Targets skipped for the current delivery round. They are cleared whenever a delivery round
     * starts or ends.
     */
    private final Set<Storage.Key> blocked = new HashSet<>();
    private final Set<Storage.Key> failedSources = new HashSet<>();
    private final List<Cargo> cargo = new ArrayList<>();
    /**
     * Per-item counts in accepted, unlocked slots when the job starts. They count toward
     * reserveInventory, so items already held shrink how much of later pickups is kept back.
     */
    private final Map<String, Long> inventoryBaseline = new HashMap<>();
    /**
     * Per-item amounts from pickups kept in the inventory instead of being added to cargo.
     */
    private final Map<String, Long> retained = new HashMap<>();
    private Pending pending;
    private Storage.Key current;
    /**
     * opening is true from the interaction until the matching menu shows up. openTicks counts that
     * wait, and the container fails after 100 ticks.
     */
    private boolean delivering, opening;
    private int openTicks;

    public TransportJob(ItemFlow app, Transactions tx, Navigator nav, Model.Task task) {
        this.app = app;
        this.mc = app.mc;
        this.runner = app.runner;
        this.tx = tx;
        this.nav = nav;
        this.task = task;
        for (int i = 0; i < 36; i++) {
            if (app.observer.known[i] && !runner.policy.locked(i) && runner.policy.accepts(app.observer.player[i])) {
                inventoryBaseline.merge(Observer.id(app.observer.player[i]), (long) app.observer.player[i].getCount(),
                        Long::sum);
            }
        }
    }

    /**
     * Keeps only refs in the current storage scope and dimension. When the chunk is loaded and a
     * container stands there, the key is replaced by the canonical one. The LinkedHashSet keeps
     * list order while dropping refs that resolve to the same key. Unloaded positions keep their
     * raw key.
     */
    private List<Storage.Key> keys(List<Model.ContainerRef> list) {
        var result = new LinkedHashSet<Storage.Key>();
        var dim = mc.level.dimension().identifier().toString();
        for (var ref : list) {
            if (ref.scope().equals(app.storage.scopeId()) && ref.dimension().equals(dim)) {
                var key = new Storage.Key(ref.dimension(), ref.position());
                if (mc.level.hasChunkAt(key.pos()) && Observer.container(mc, key.pos())) {
                    key = app.storage.key(mc, Observer.canonical(mc, key.pos()));
                }
                result.add(key);
            }
        }
        return List.copyOf(result);
    }

    public boolean initialize() {
        this.sources = keys(task.transportSources);
        this.targets = keys(task.transportTargets);
        // Fails on an empty list, on a key that is both source and target, or when only one item
        // is wanted but task.item resolves to an empty stack.
        return !sources.isEmpty() && !targets.isEmpty() && Collections.disjoint(sources, targets)
                && (task.transportAll || !ItemFlow.item(task.item).isEmpty());
    }

    public long cargoCount() {
        return cargo.stream().mapToLong(value -> value.amount).sum();
    }

    public String phase() {
        return delivering ? "deliver" : "pickup";
    }

    public void resume() {
        exhausted.removeAll(failedSources);
        failedSources.clear();
        blocked.clear();
        opening = false;
        openTicks = 0;
        current = null;
        nav.stop();
    }

    /**
     * Unlike the baseline, this sums every known slot, including locked ones, so settle sees the
     * whole effect of a move.
     */
    private long count(ItemStack stack) {
        long result = 0;
        for (int i = 0; i < 36; i++) {
            if (app.observer.known[i] && ItemStack.isSameItemSameComponents(stack, app.observer.player[i])) {
                result += app.observer.player[i].getCount();
            }
        }
        return result;
    }

    private Cargo cargo(ItemStack stack) {
        for (var value : cargo) {
            if (ItemStack.isSameItemSameComponents(value.prototype, stack)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns false and pauses when the inventory did not change by exactly the pending amount.
     * Example: before 10, pickup 16, so 26 is expected.
     */
    private boolean settle() {
        if (pending == null) {
            return true;
        }
        long expected = pending.before + (pending.pickup ? pending.amount : -pending.amount);
        if (count(pending.prototype) != expected) {
            runner.pause("inventory");
            return false;
        }
        var value = cargo(pending.prototype);
        if (pending.pickup) {
            var id = Observer.id(pending.prototype);
            // Keeps enough of the pickup to reach the reserve. Example: reserve 32, baseline 10,
            // retained 16, pickup 16 gives max(0, 6) = 6 kept and 10 carried as cargo.
            long keep = Math.min(pending.amount, Math.max(0,
                    task.reserveInventory - inventoryBaseline.getOrDefault(id, 0L) - retained.getOrDefault(id, 0L)));
            retained.merge(id, keep, Long::sum);
            long carry = pending.amount - keep;
            if (carry > 0) {
                if (value == null) {
                    cargo.add(new Cargo(pending.prototype, carry));
                } else {
                    value.amount += carry;
                }
            }
        } else if (value == null || value.amount < pending.amount) {
            runner.pause("inventory");
            return false;
        } else {
            value.amount -= pending.amount;
            runner.processed += pending.amount;
            // Dropping emptied entries keeps cargo(), cargoCount and the smart-deposit check in
            // priority from seeing zero-amount items.
            cargo.removeIf(entry -> entry.amount == 0);
        }
        pending = null;
        return true;
    }

    /**
     * Room left in a slot for this item: zero if the slot rejects it or holds a different item.
     * Otherwise it is the smaller of slot and item limit minus the current count. Example: limits
     * 64 and 16 with 10 present gives 6.
     */
    private int capacity(Slot slot, ItemStack stack) {
        var current = slot.getItem();
        if (!slot.mayPlace(stack) || !current.isEmpty() && !ItemStack.isSameItemSameComponents(stack, current)) {
            return 0;
        }
        return Math.max(0, Math.min(slot.getMaxStackSize(stack), stack.getMaxStackSize()) - current.getCount());
    }

    // First pass tops up non-empty slots, second pass falls back to empty ones.
    private int destination(ItemStack stack, boolean player) {
        var menu = mc.player.containerMenu;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < menu.slots.size(); i++) {
                var slot = menu.slots.get(i);
                boolean playerSlot = slot.container == mc.player.getInventory();
                // Skips slots on the wrong side, player slots past index 35 or refused by policy,
                // and targets failing the smart-deposit check on the whole open container. It also
                // skips slots not fitting this pass and full slots.
                if (playerSlot != player || playerSlot && (slot.getContainerSlot() >= 36 || !runner.policy.usable(slot))
                        || !player && task.smartDeposit && !matchesTarget(stack)
                        || (pass == 0 && slot.getItem().isEmpty() || pass == 1 && !slot.getItem().isEmpty())
                        || capacity(slot, stack) <= 0) {
                    continue;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * The count is taken before the transaction so settle can compare it on the next tick. A
     * rejected transaction pauses the job without recording anything.
     */
    private void move(int from, int to, int amount, boolean pickup) {
        var stack = mc.player.containerMenu.slots.get(from).getItem().copyWithCount(1);
        long before = count(stack);
        if (tx.move(from, to, amount)) {
            pending = new Pending(stack, before, amount, pickup);
        } else {
            runner.pause("inventory");
        }
    }

    private void close() {
        if (mc.player.containerMenu != mc.player.inventoryMenu) {
            mc.player.closeContainer();
        }
        current = null;
        opening = false;
        openTicks = 0;
        nav.stop();
    }

    /**
     * Starts a fresh delivery round: the current source menu closes and all targets become
     * candidates again.
     */
    private void deliver() {
        close();
        delivering = true;
        blocked.clear();
    }

    /**
     * Marks the stored entry unreachable and excludes the container. A failed source also goes to
     * failedSources so resume can retry it.
     */
    private void failed() {
        if (current != null) {
            var value = app.storage.entries.get(current);
            if (value != null) {
                value.unreachable = true;
            }
            if (delivering) {
                blocked.add(current);
            } else {
                exhausted.add(current);
                failedSources.add(current);
            }
        }
        close();
    }

    // Distance-based, with known targets holding none of the cargo pushed to the back for smart deposit.
    private double priority(Storage.Key key) {
        var value = app.storage.entries.get(key);
        double result = mc.player.distanceToSqr(Vec3.atCenterOf(key.pos()));
        if (delivering && task.smartDeposit
                && value != null && cargo.stream().noneMatch(entry -> value.items.containsKey(Observer.id(entry.prototype)))) {
            // Squared distance of 1000 blocks, so these targets sort behind any target holding one
            // of the cargo items that is up to about 1000 blocks farther away.
            result += 1_000_000;
        }
        return result;
    }

    /**
     * Compares item ids only, ignoring components. An open container holding nothing qualifies
     * only when allowEmptyTargets is set.
     */
    private boolean matchesTarget(ItemStack stack) {
        boolean empty = true;
        for (var slot : mc.player.containerMenu.slots) {
            if (slot.container == mc.player.getInventory() || slot.getItem().isEmpty()) {
                continue;
            }
            empty = false;
            if (Observer.id(slot.getItem()).equals(Observer.id(stack))) {
                return true;
            }
        }
        return empty && task.allowEmptyTargets;
    }

    private void choose() {
        var set = delivering ? targets : sources;
        var used = delivering ? blocked : exhausted;
        var candidates = set.stream().filter(key -> !used.contains(key)).sorted(Comparator.comparingDouble(this::priority))
                .toList();
        // With no candidate left: deliveries with cargo pause, deliveries without cargo return to
        // pickup, and pickups with cargo start delivering. Otherwise the job pauses if some
        // sources failed, or finishes.
        if (candidates.isEmpty()) {
            if (delivering) {
                if (cargoCount() > 0) {
                    runner.pause("transport_targets");
                } else {
                    delivering = false;
                    blocked.clear();
                }
            } else if (cargoCount() > 0) {
                deliver();
            } else if (!failedSources.isEmpty()) {
                runner.pause("transport_sources");
            } else {
                runner.finish();
            }
            return;
        }
        current = candidates.getFirst();
        if (!mc.level.hasChunkAt(current.pos())) {
            failed();
            return;
        }
        // A loaded position without a container is dropped from storage before being treated as
        // failed.
        if (!Observer.container(mc, current.pos())) {
            app.storage.remove(current);
            failed();
            return;
        }
        app.storage.remember(current, BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(current.pos()).getBlock()).toString());
        if (!nav.begin(current.pos())) {
            failed();
            return;
        }
        runner.status = "walking";
    }

    /**
     * Returns true only once the open chest or shulker menu is the one the observer recorded for
     * the current container. Until then each call advances walking or waiting by one step.
     */
    private boolean opened() {
        var menu = mc.player.containerMenu;
        if ((menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu)
                && app.observer.openedMenu == menu.containerId && current.equals(app.observer.opened)) {
            opening = false;
            openTicks = 0;
            return true;
        }
        if (opening) {
            if (++openTicks > 100) {
                failed();
            }
            return false;
        }
        // A different menu is open, so it is closed and opening waits for a later tick.
        if (menu != mc.player.inventoryMenu) {
            mc.player.closeContainer();
            return false;
        }
        // In reach, it stops, faces the block centre and interacts from the top face. The observer
        // is told the position first.
        if (nav.reached(current.pos())) {
            nav.stop();
            nav.look(Vec3.atCenterOf(current.pos()));
            app.observer.target(current.pos());
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(current.pos()), Direction.UP, current.pos(), false));
            opening = true;
            openTicks = 0;
        } else {
            nav.tick();
            if (!nav.failure.isEmpty()) {
                failed();
            }
        }
        return false;
    }

    public void tick() {
        if (!settle()) {
            return;
        }
        // All cargo is delivered, so the job leaves delivery and goes back to picking up.
        if (delivering && cargoCount() == 0) {
            close();
            delivering = false;
            blocked.clear();
            return;
        }
        if (current == null) {
            choose();
            return;
        }
        if (!opened()) {
            return;
        }
        runner.status = delivering ? "transport_delivering" : "transport_collecting";
        var menu = mc.player.containerMenu;
        if (delivering) {
            // Tries cargo entries in order and moves at most one stack per tick. The amount is
            // capped by the cargo left, so retained and baseline items stay in the inventory.
            for (var value : cargo) {
                for (int from = 0; from < menu.slots.size(); from++) {
                    var source = menu.slots.get(from);
                    if (source.container != mc.player.getInventory() || source.getContainerSlot() >= 36
                            || !runner.policy.usable(source)
                            || !ItemStack.isSameItemSameComponents(value.prototype, source.getItem())) {
                        continue;
                    }
                    int to = destination(value.prototype, false);
                    if (to >= 0) {
                        int amount = (int) Math.min(value.amount,
                                Math.min(source.getItem().getCount(), capacity(menu.slots.get(to), value.prototype)));
                        move(from, to, amount, false);
                        return;
                    }
                }
            }
            // No cargo item fits here, so this target is blocked for the rest of the round.
            blocked.add(current);
            close();
            return;
        }
        boolean sourceItem = false;
        for (int from = 0; from < menu.slots.size(); from++) {
            var slot = menu.slots.get(from);
            var stack = slot.getItem();
            // Takes only container slots the player may pick up and the policy accepts, with
            // source stock still available, and only the task item unless everything is
            // transported.
            if (slot.container == mc.player.getInventory() || stack.isEmpty() || !slot.mayPickup(mc.player)
                    || !runner.policy.accepts(stack)
                    || runner.policy.sourceAvailable(Observer.id(stack)) <= 0
                    || !task.transportAll && !Observer.id(stack).equals(task.item)) {
                continue;
            }
            sourceItem = true;
            int to = destination(stack, true);
            if (to >= 0) {
                int amount = (int) Math.min(runner.policy.sourceAvailable(Observer.id(stack)),
                        Math.min(stack.getCount(), capacity(menu.slots.get(to), stack)));
                move(from, to, amount, true);
                return;
            }
        }
        // Eligible items were found but nothing fit in the inventory. The job delivers if it
        // carries cargo, and otherwise pauses for space. A container with nothing eligible is
        // marked exhausted.
        if (sourceItem) {
            if (cargoCount() > 0) {
                deliver();
            } else {
                runner.pause("space");
            }
        } else {
            exhausted.add(current);
            close();
        }
    }
}
