// Stand-in for Minecraft's integrated (single player) server. It shares the client's level
// objects but keeps its own copy of the player's inventory and menu, handles the client's
// packets a tick at a time (clicks, block use, chat and commands) and tells the client every
// change through client-bound packets: slot changes, pickups, opened menus, changed blocks.
package net.minecraft.client.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;

public class IntegratedServer {
    private final String levelName;
    private final Map<ResourceKey<Level>, ClientLevel> levels = new HashMap<>();
    private final Queue<Packet<?>> inbox = new ArrayDeque<>();
    private final Set<Entity> taken = new HashSet<>();
    private Connection client;
    private ServerPlayer player;
    private ClientLevel level;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int nextContainerId = 1;
    private boolean joined;
    /** Chat as received, commands with their slash. */
    public final List<String> received = new ArrayList<>();
    /** Texts that take the stack in the player's selected hotbar slot, the way a shop command does. */
    public final Set<String> shopTexts = new HashSet<>();

    public IntegratedServer(String levelName) { this.levelName = levelName; }

    public WorldData getWorldData() { return () -> levelName; }

    public ClientLevel level(ResourceKey<Level> dimension) { return levels.computeIfAbsent(dimension, ClientLevel::new); }

    /**
     * The player joins in the given level, with the inventory it had when it last left this world;
     * the client gets the inventory's full contents on the first tick.
     */
    public ServerPlayer join(Player body, ClientLevel level, Connection client) {
        this.client = client;
        this.level = level;
        ServerPlayer left = player;
        player = new ServerPlayer(body);
        if (left != null) {
            left.closeContainer();
            for (int i = 0; i < left.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, left.getInventory().getItem(i));
        }
        inbox.clear();
        joined = false;
        return player;
    }

    public void changeDimension(ClientLevel level) {
        player.closeContainer();
        this.level = level;
        sync();
    }

    public ServerPlayer player() { return player; }

    public void receive(Packet<?> packet) { inbox.add(packet); }

    private void send(Packet<?> packet) { client.incoming.add(packet); }

    public void tick() {
        if (!joined) sendAll(player.inventoryMenu);
        joined = true;
        for (Packet<?> packet; (packet = inbox.poll()) != null; ) handle(packet);
        pickUp();
        sync();
    }

    private void handle(Packet<?> packet) {
        switch (packet) {
            case ServerboundChatPacket chat -> said(chat.message());
            case ServerboundChatCommandPacket command -> said("/" + command.command());
            case ServerboundChatCommandSignedPacket command -> said("/" + command.command());
            case ServerboundSetCarriedItemPacket carried -> player.getInventory().setSelectedSlot(carried.slot());
            case ServerboundContainerClickPacket click -> {
                // The click's state id is not compared here, while the game's server sends the
                // whole menu again when the state id differs from its own.
                if (click.containerId() == player.containerMenu.containerId)
                    player.containerMenu.clicked(click.slot(), click.button(), click.input(), player);
                // Every click is answered, at least with the carried stack.
                remoteCarried = null;
            }
            case ServerboundUseItemOnPacket use -> use(use.hit().getBlockPos());
            case ServerboundContainerClosePacket close -> player.closeContainer();
            // Any serverbound packet not listed above throws in this stub, while the game's server
            // handles every one.
            default -> throw new IllegalStateException("Unknown packet " + packet);
        }
    }

    private void said(String text) {
        received.add(text);
        if (shopTexts.contains(text)) player.getInventory().setItem(player.getInventory().getSelectedSlot(), ItemStack.EMPTY);
    }

    /** Item entities next to the player go into the inventory when they fit whole. */
    private void pickUp() {
        Vec3 at = player.body().position();
        List<Entity> entities = new ArrayList<>();
        level.entitiesForRendering().forEach(entities::add);
        for (Entity entity : entities) {
            if (!(entity instanceof ItemEntity item) || taken.contains(item) || item.pickupDelay-- > 0) continue;
            Vec3 offset = item.position().subtract(at);
            if (Math.abs(offset.x()) > 1.3 || Math.abs(offset.z()) > 1.3 || offset.y() < -0.5 || offset.y() > 2.3) continue;
            int count = item.getItem().getCount();
            if (!player.getInventory().add(item.getItem().copy())) continue;
            taken.add(item);
            send(new ClientboundTakeItemEntityPacket(item.getId(), player.body().getId(), count));
        }
    }

    /** Sends each slot of the open menu that changed since it was last sent, and the carried stack. */
    public void sync() {
        AbstractContainerMenu menu = player.containerMenu;
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack stack = menu.slots.get(i).getItem();
            if (ItemStack.matches(menu.remoteSlots.get(i), stack)) continue;
            menu.remoteSlots.set(i, stack.copy());
            send(new ClientboundContainerSetSlotPacket(menu.containerId, menu.incrementStateId(), i, stack.copy()));
        }
        if (remoteCarried == null || !ItemStack.matches(remoteCarried, menu.getCarried())) {
            remoteCarried = menu.getCarried().copy();
            send(new ClientboundContainerSetSlotPacket(-1, menu.incrementStateId(), -1, remoteCarried.copy()));
        }
    }

    private void sendAll(AbstractContainerMenu menu) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < menu.slots.size(); i++) {
            items.add(menu.slots.get(i).getItem().copy());
            menu.remoteSlots.set(i, items.getLast().copy());
        }
        remoteCarried = menu.getCarried().copy();
        send(new ClientboundContainerSetContentPacket(menu.containerId, menu.incrementStateId(), items, remoteCarried.copy()));
    }

    /** Using a container block or a crafting table within reach opens its menu. */
    private void use(BlockPos pos) {
        if (player.body().getEyePosition().distanceTo(Vec3.atCenterOf(pos)) > 6) return;
        BlockState state = level.getBlockState(pos);
        Container container = level.getContainer(pos);
        // Ids only grow in this stub, while the game's server player cycles its container ids from
        // 1 to 100.
        int id = nextContainerId++;
        AbstractContainerMenu menu;
        String type = "generic_9x3";
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
            // The left half comes first, whichever half was used.
            container = state.getValue(ChestBlock.TYPE) == ChestType.LEFT
                    ? new CompoundContainer(container, level.getContainer(other)) : new CompoundContainer(level.getContainer(other), container);
            menu = new ChestMenu(id, player.getInventory(), container);
            type = "generic_9x6";
        } else if (state.getBlock() instanceof ChestBlock || state.getBlock() instanceof BarrelBlock) {
            menu = new ChestMenu(id, player.getInventory(), container);
        } else if (state.getBlock() instanceof ShulkerBoxBlock) {
            menu = new ShulkerBoxMenu(id, player.getInventory(), container);
            type = "shulker_box";
        } else if (state.is(Blocks.CRAFTING_TABLE)) {
            menu = new CraftingMenu(id, player.getInventory());
            type = "crafting";
        } else return;
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        player.containerMenu = menu;
        send(new ClientboundOpenScreenPacket(id, type, Component.literal(state.getBlock() == Blocks.CRAFTING_TABLE ? "Crafting" : "Container")));
        sendAll(menu);
    }

    /** Places a block; a chest beside a single chest on its east or west side joins it. */
    public void setBlock(BlockPos pos, BlockState state) {
        BlockState old = level.getBlockState(pos);
        // The other half of a double chest that is replaced stands alone again.
        if (old.getBlock() instanceof ChestBlock && old.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, old);
            update(other, level.getBlockState(other).setValue(ChestBlock.TYPE, ChestType.SINGLE));
        }
        if (state.getBlock() instanceof ChestBlock)
            for (Direction side : new Direction[]{Direction.EAST, Direction.WEST}) {
                BlockState neighbour = level.getBlockState(pos.relative(side));
                if (!(neighbour.getBlock() instanceof ChestBlock) || neighbour.getValue(ChestBlock.TYPE) != ChestType.SINGLE) continue;
                // Facing north, a LEFT half has its partner to the east.
                state = state.setValue(ChestBlock.TYPE, side == Direction.EAST ? ChestType.LEFT : ChestType.RIGHT);
                update(pos.relative(side), neighbour.setValue(ChestBlock.TYPE, side == Direction.EAST ? ChestType.RIGHT : ChestType.LEFT));
                break;
            }
        update(pos, state);
    }

    private void update(BlockPos pos, BlockState state) {
        level.setBlock(pos, state);
        send(new ClientboundBlockUpdatePacket(pos, state));
    }

    public void drop(Vec3 at, ItemStack stack) { level.addEntity(new ItemEntity(at.x(), at.y(), at.z(), stack)); }
}
