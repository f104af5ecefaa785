/*
 * Mirrors, from server packets, the player's 36 main inventory slots and the contents of one open
 * container. target records which container is about to be opened. A full-content packet for a
 * chest or shulker menu within 100 ticks binds that key to the menu, and publish then sends a
 * per-item summary of the container slots to the store; later slot packets update it and publish
 * again. The revision counters grow with each change, so readers can tell that the data moved on.
 * invalidateLoaded and blockUpdated drop store entries whose block has changed.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class Observer {
    final Minecraft mc;
    final Storage store;
    /**
     * Raised by every slot, full-content and inventory packet and by reset, even when the packet
     * changes nothing kept here.
     */
    public long revision;
    public long playerRevision;
    public long fullRevision;
    public int fullMenu = -1;
    /**
     * Indexed by inventory slot 0 to 35; known marks slots some packet has filled, and count and
     * stock skip the rest.
     */
    public final ItemStack[] player = new ItemStack[36];
    public final boolean[] known = new boolean[36];
    /**
     * Holds the playerRevision value at which each slot was last seen empty.
     */
    public final long[] emptiedAt = new long[36];
    public long pickupEvents;
    public long pickedItems;
    public String lastPickup = "";
    /**
     * pending waits for its menu to arrive; opened is the key bound to openedMenu.
     */
    public Storage.Key pending;
    public Storage.Key opened;
    public int openedMenu = -1;
    private String openedBlock = "";
    private long targetTick;
    /**
     * Copies of every stack in the bound menu, player slots included, indexed by menu slot.
     */
    private ItemStack[] contents;

    public Observer(Minecraft mc, Storage store) {
        this.mc = mc;
        this.store = store;
        Arrays.fill(player, ItemStack.EMPTY);
    }

    /**
     * Leaves playerRevision and fullRevision unchanged, so they keep growing across resets.
     */
    public void reset() {
        pending = null;
        opened = null;
        openedMenu = -1;
        contents = null;
        Arrays.fill(emptiedAt, 0L);
        pickedItems = pickupEvents = 0;
        lastPickup = "";
        Arrays.fill(known, false);
        Arrays.fill(player, ItemStack.EMPTY);
        revision++;
    }

    public static String id(ItemStack stack) {
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public static boolean container(Minecraft mc, BlockPos pos) {
        Block block = mc.level.getBlockState(pos).getBlock();
        return block instanceof ChestBlock || block instanceof BarrelBlock || block instanceof ShulkerBoxBlock;
    }

    /**
     * Both halves of a double chest map to the half with the smaller packed position, so they
     * share one store key.
     */
    public static BlockPos canonical(Minecraft mc, BlockPos pos) {
        BlockState state = mc.level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return pos;
        BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
        return other.asLong() < pos.asLong() ? other : pos;
    }

    /**
     * Must be called before the container opens; the binding in full only happens within 100 ticks
     * of this call.
     */
    public void target(BlockPos pos) {
        pending = store.key(mc, canonical(mc, pos));
        targetTick = ItemFlow.INSTANCE.ticks;
    }

    public void full(ClientboundContainerSetContentPacket packet) {
        if (mc.player == null) return;
        AbstractContainerMenu playerMenu = mc.player.containerMenu;
        // Only packets for the open menu or for the inventory menu (id 0) are used.
        if (packet.containerId() != playerMenu.containerId && packet.containerId() != 0) return;
        AbstractContainerMenu menu = packet.containerId() == 0 ? mc.player.inventoryMenu : playerMenu;
        for (int i = 0; i < Math.min(menu.slots.size(), packet.items().size()); i++) {
            var slot = menu.slots.get(i);
            int inventorySlot = slot.getContainerSlot();
            // Only menu slots backed by the player's inventory at index 0 to 35 are copied; other
            // slots of the menu are left out.
            if (slot.container == mc.player.getInventory() && inventorySlot >= 0 && inventorySlot < 36) {
                player[inventorySlot] = packet.items().get(i).copy();
                known[inventorySlot] = true;
                // playerRevision is raised after the loop, so +1 records the value it will have
                // once this packet is applied.
                if (player[inventorySlot].isEmpty()) emptiedAt[inventorySlot] = playerRevision + 1;
            }
        }
        playerRevision++;
        revision++;
        fullRevision++;
        fullMenu = packet.containerId();
        if (packet.containerId() == playerMenu.containerId && (playerMenu instanceof ChestMenu || playerMenu instanceof ShulkerBoxMenu)) {
            // A pending key older than 100 ticks is not bound and stays pending.
            if (pending != null && ItemFlow.INSTANCE.ticks - targetTick < 100) {
                opened = pending;
                pending = null;
                openedMenu = playerMenu.containerId;
                openedBlock = BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(opened.pos()).getBlock()).toString();
            }
            if (opened != null && openedMenu == playerMenu.containerId) {
                contents = packet.items().stream().map(ItemStack::copy).toArray(ItemStack[]::new);
                publish();
            }
        }
    }

    public void slot(ClientboundContainerSetSlotPacket packet) {
        if (mc.player == null) return;
        revision++;
        var menu = packet.getContainerId() == 0 ? mc.player.inventoryMenu : mc.player.containerMenu;
        // Packets for another menu or with an out-of-range slot stop here, after revision has
        // already been raised.
        if (menu.containerId != packet.getContainerId() || packet.getSlot() < 0 || packet.getSlot() >= menu.slots.size()) return;
        var slot = menu.slots.get(packet.getSlot());
        int inventorySlot = slot.getContainerSlot();
        if (slot.container == mc.player.getInventory() && inventorySlot >= 0 && inventorySlot < 36) {
            player[inventorySlot] = packet.getItem().copy();
            known[inventorySlot] = true;
            playerRevision++;
            if (player[inventorySlot].isEmpty()) emptiedAt[inventorySlot] = playerRevision;
        }
        // A slot packet for the bound menu also patches the container copy and republishes it.
        if (contents != null && openedMenu == packet.getContainerId() && packet.getSlot() < contents.length) {
            contents[packet.getSlot()] = packet.getItem().copy();
            publish();
        }
    }

    public void player(ClientboundSetPlayerInventoryPacket packet) {
        int slot = packet.slot();
        // This packet indexes the inventory directly, so only 0 to 35 are used.
        if (slot < 0 || slot >= 36) return;
        player[slot] = packet.contents().copy();
        known[slot] = true;
        playerRevision++;
        if (player[slot].isEmpty()) emptiedAt[slot] = playerRevision;
        revision++;
    }

    public void pickup(ClientboundTakeItemEntityPacket packet) {
        // Counts only the local player's pickups on the client thread. The amount is capped by the
        // stack still on the entity; for example, a packet amount of 5 with 3 items left counts 3.
        if (!mc.isSameThread() || mc.player == null || mc.level == null || packet.getPlayerId() != mc.player.getId()) return;
        Entity entity = mc.level.getEntity(packet.getItemId());
        if (!(entity instanceof ItemEntity itemEntity)) return;
        ItemStack stack = itemEntity.getItem();
        int amount = Math.min(packet.getAmount(), stack.getCount());
        if (amount <= 0) return;
        pickupEvents++;
        pickedItems += amount;
        lastPickup = id(stack);
        ItemFlow.INSTANCE.runner.pickedUp(stack, amount);
    }

    /**
     * Does nothing once the open menu is no longer the bound one. stock sums non-empty container
     * slots per item id: 64 and 10 of one item give 74. raw keeps the empty stacks too, in slot
     * order.
     */
    private void publish() {
        if (mc.player == null || opened == null || mc.player.containerMenu.containerId != openedMenu) return;
        TreeMap<String, Long> stock = new TreeMap<>();
        AbstractContainerMenu menu = mc.player.containerMenu;
        for (int i = 0; i < Math.min(contents.length, menu.slots.size()); i++)
            if (menu.slots.get(i).container != mc.player.getInventory() && !contents[i].isEmpty())
                stock.merge(id(contents[i]), (long) contents[i].getCount(), Long::sum);
        var raw = new ArrayList<ItemStack>();
        for (int i = 0; i < Math.min(contents.length, menu.slots.size()); i++)
            if (menu.slots.get(i).container != mc.player.getInventory()) raw.add(contents[i]);
        store.observe(opened, openedBlock, stock, Contents.nested(raw));
    }

    public long count(String id) {
        long total = 0;
        for (int i = 0; i < 36; i++) if (known[i] && id(player[i]).equals(id)) total += player[i].getCount();
        return total;
    }

    public Map<String, Long> stock() {
        TreeMap<String, Long> out = new TreeMap<>();
        for (int i = 0; i < 36; i++)
            if (known[i] && !player[i].isEmpty()) out.merge(id(player[i]), (long) player[i].getCount(), Long::sum);
        return out;
    }

    /**
     * Iterates over a copy so that removing entries is allowed; only entries in the current
     * dimension with a loaded chunk are checked, and entries with an empty recorded block are
     * kept. The store is not flushed here.
     */
    public void invalidateLoaded() {
        if (mc.level == null) return;
        for (var entry : new ArrayList<>(store.entries.values())) {
            if (!entry.key.dimension().equals(mc.level.dimension().identifier().toString())
                    || !mc.level.hasChunkAt(entry.key.pos())) continue;
            String actual = BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(entry.key.pos()).getBlock()).toString();
            if (!actual.equals(entry.block) && !entry.block.isEmpty()) store.remove(entry.key);
        }
    }

    /**
     * Unlike invalidateLoaded, this uses the position as given, without canonical, and flushes the
     * store after a removal.
     */
    public void blockUpdated(BlockPos pos) {
        if (mc.level == null) return;
        var key = store.key(mc, pos);
        var entry = store.entries.get(key);
        if (entry == null) return;
        String block = BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(pos).getBlock()).toString();
        if (!block.equals(entry.block)) {
            store.remove(key);
            store.flush();
        }
    }
}
