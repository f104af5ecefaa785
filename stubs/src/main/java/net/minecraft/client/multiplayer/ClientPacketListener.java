// Stand-in for Minecraft's client packet listener: it applies the server's packets to the
// client's menus, inventory and level, and sends chat, commands and other packets.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) { this.minecraft = minecraft; this.connection = connection; }

    public Connection getConnection() { return connection; }

    public void send(Packet<?> packet) { connection.send(packet); }

    public void sendChat(String message) { send(new ServerboundChatPacket(message)); }

    public void sendCommand(String command) { send(new ServerboundChatCommandPacket(command)); }

    /** Handles every packet that has arrived, in order. */
    public void tick() {
        for (Packet<?> packet; (packet = connection.incoming.poll()) != null; ) {
            switch (packet) {
                case ClientboundContainerSetContentPacket content -> handleContainerContent(content);
                case ClientboundContainerSetSlotPacket slot -> handleContainerSetSlot(slot);
                case ClientboundSetPlayerInventoryPacket inventory -> handleSetPlayerInventory(inventory);
                case ClientboundTakeItemEntityPacket take -> handleTakeItemEntity(take);
                case ClientboundBlockUpdatePacket block -> handleBlockUpdate(block);
                case ClientboundOpenScreenPacket open -> handleOpenScreen(open);
                // This stub handles only these six packet types and throws on any other, unlike
                // the game's listener, which handles every clientbound game packet.
                default -> throw new IllegalStateException("Unknown packet " + packet);
            }
        }
    }

    private AbstractContainerMenu menu(int containerId) {
        var player = minecraft.player;
        return containerId == 0 ? player.inventoryMenu : player.containerMenu.containerId == containerId ? player.containerMenu : null;
    }

    // No early returns in these handlers: as in the game, a hook at the tail sees packets for other menus too.
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        AbstractContainerMenu menu = menu(packet.containerId());
        if (menu != null) {
            // The state id carried by the packet is not stored on the menu in this stub, while the
            // game's handler passes it into the menu along with the items.
            for (int i = 0; i < Math.min(menu.slots.size(), packet.items().size()); i++) menu.slots.get(i).set(packet.items().get(i).copy());
            menu.setCarried(packet.carried().copy());
        }
    }

    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        AbstractContainerMenu menu = menu(packet.getContainerId());
        if (packet.getContainerId() == -1) minecraft.player.containerMenu.setCarried(packet.getItem().copy());
        else if (menu != null && packet.getSlot() >= 0 && packet.getSlot() < menu.slots.size()) menu.slots.get(packet.getSlot()).set(packet.getItem().copy());
    }

    public void handleSetPlayerInventory(ClientboundSetPlayerInventoryPacket packet) {
        minecraft.player.getInventory().setItem(packet.slot(), packet.contents().copy());
    }

    /** The entity is removed only here, after any hook on this method has seen it. */
    public void handleTakeItemEntity(ClientboundTakeItemEntityPacket packet) {
        minecraft.level.removeEntity(packet.getItemId());
    }

    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        minecraft.level.setBlock(packet.getPos(), packet.getBlockState());
    }

    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        var inventory = minecraft.player.getInventory();
        AbstractContainerMenu menu = switch (packet.type()) {
            case "crafting" -> new CraftingMenu(packet.containerId(), inventory);
            case "shulker_box" -> new ShulkerBoxMenu(packet.containerId(), inventory, new SimpleContainer(27));
            case "generic_9x6" -> new ChestMenu(packet.containerId(), inventory, new SimpleContainer(54));
            // Any menu type not listed above opens a three-row chest menu in this stub, while the
            // game builds the menu that the packet's menu type names.
            default -> new ChestMenu(packet.containerId(), inventory, new SimpleContainer(27));
        };
        minecraft.player.containerMenu = menu;
        minecraft.setScreenAndShow(new ContainerScreen(menu, packet.title()));
    }
}
