package de.alsazo.itemflow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Inventory click queue of runs. Clicks go to the server one at a time, and each one counts as
 * done only once the server's answer has moved the observer's revision.
 */
public final class Transactions {
    /** Ticks to wait for the server's answer to one click. */
    private static final int TIMEOUT = 40;

    public record Click(int slot, int button, ContainerInput input) {
        /**
         * Every planned move begins and ends with one of these, so send can toggle holding on
         * each.
         */
        boolean leftPickup() { return button == 0 && input == ContainerInput.PICKUP; }
    }

    final Minecraft mc;
    final Observer observer;
    public final ArrayDeque<Click> queue = new ArrayDeque<>();
    public boolean waiting;
    /** The tick by which the answer to the sent click must have arrived. */
    public long deadline;
    /** The id of the menu the queued clicks were planned on; -1 with nothing queued. */
    public int menu = -1;
    /** The observer revision when the last click was sent. */
    public long revision;
    public String error = "";
    /** Whether the sent clicks left a stack on the cursor: from a move's first pickup to its last. */
    boolean holding;

    public Transactions(Minecraft mc, Observer observer) {
        this.mc = mc;
        this.observer = observer;
    }

    public boolean busy() {
        return waiting || !queue.isEmpty();
    }

    /** The open menu's slot index that shows the given player inventory slot, or -1. */
    public int playerSlot(int inventorySlot) {
        // Only slots backed by the player's inventory count, and the first match wins.
        List<Slot> slots = mc.player.containerMenu.slots;
        for (int i = 0; i < slots.size(); i++)
            if (slots.get(i).container == mc.player.getInventory() && slots.get(i).getContainerSlot() == inventorySlot) return i;
        return -1;
    }

    /**
     * Plans the clicks that move count items from one menu slot to another: pick the stack up,
     * then put all of it down, or place one at a time and put the rest back. A crafting result
     * is only taken whole. Returns false when the move cannot be made.
     */
    public boolean move(int from, int to, int count) {
        AbstractContainerMenu open = mc.player.containerMenu;
        // Moving a slot onto itself is refused.
        if (from < 0 || to < 0 || from >= open.slots.size() || to >= open.slots.size() || from == to) return false;
        ItemStack source = open.slots.get(from).getItem();
        Slot target = open.slots.get(to);
        boolean result = open instanceof AbstractCraftingMenu crafter && from == crafter.getResultSlot().index;
        // A crafting result can only be moved whole.
        if (source.isEmpty() || count < 1 || count > source.getCount() || result && count != source.getCount()) return false;
        // The target must be empty or hold the same item and components, and it must have room.
        // With a limit of 64 and 60 present, at most 4 fit.
        if (!target.getItem().isEmpty() && !ItemStack.isSameItemSameComponents(source, target.getItem())
                || count > target.getMaxStackSize(source) - target.getItem().getCount()) return false;
        List<Click> clicks = new ArrayList<>();
        clicks.add(new Click(from, 0, ContainerInput.PICKUP));
        // A whole stack takes two left clicks: pick up, then put down.
        if (count == source.getCount()) clicks.add(new Click(to, 0, ContainerInput.PICKUP));
        else {
            // Right clicks place one item each; the last left click puts the rest back.
            for (int i = 0; i < count; i++) clicks.add(new Click(to, 1, ContainerInput.PICKUP));
            // For example, moving 3 of 10 takes 5 clicks: left, three rights, left.
            clicks.add(new Click(from, 0, ContainerInput.PICKUP));
        }
        enqueue(clicks);
        return true;
    }

    public void enqueue(List<Click> clicks) {
        // The menu is recorded only when idle, so clicks added while busy must be planned on that
        // same menu.
        if (!busy()) menu = mc.player.containerMenu.containerId;
        queue.addAll(clicks);
    }

    /**
     * Sends the next click once the answer to the previous one has arrived. No answer in time, or
     * another menu open than the one the clicks were planned on, drops the queue with an error.
     */
    public void tick() {
        if (!busy()) return;
        if (mc.player == null || mc.player.containerMenu.containerId != menu) {
            fail("container");
            return;
        }
        if (waiting) {
            // Only an answer that moved the revision past the one recorded at send ends the wait.
            if (observer.revision <= revision) {
                // For example, a click sent at tick 100 has a deadline of 140 and fails at tick
                // 141.
                if (ItemFlow.INSTANCE.ticks > deadline) fail("inventory");
                return;
            }
            waiting = false;
        }
        // After the last answer the queue is empty, and busy() turns false.
        Click click = queue.poll();
        if (click == null) return;
        // Recorded before sending, so an answer of any timing counts.
        revision = observer.revision;
        deadline = ItemFlow.INSTANCE.ticks + TIMEOUT;
        waiting = true;
        send(click);
    }

    private void send(Click click) {
        if (click.leftPickup()) holding = !holding;
        mc.gameMode.handleContainerInput(menu, click.slot(), click.button(), click.input(), mc.player);
    }

    private void fail(String status) {
        clear();
        error = status;
    }

    /**
     * Drops the queue and any awaited answer; the error stays. A move cut short after its first
     * pickup still sends its next left click, which empties the cursor, while its menu is open.
     */
    public void clear() {
        if (holding && mc.player != null && mc.player.containerMenu.containerId == menu)
            queue.stream().filter(Click::leftPickup).findFirst().ifPresent(this::send);
        holding = false;
        queue.clear();
        waiting = false;
        menu = -1;
    }
}
