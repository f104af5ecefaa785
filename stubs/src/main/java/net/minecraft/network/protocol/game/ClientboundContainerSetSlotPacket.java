// Stand-in for Minecraft's packet with one slot of a menu; container -1 slot -1 is the carried stack.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public final class ClientboundContainerSetSlotPacket implements Packet<ClientPacketListener> {
    private final int containerId, stateId, slot;
    private final ItemStack item;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item) {
        this.containerId = containerId; this.stateId = stateId; this.slot = slot; this.item = item;
    }

    public int getContainerId() { return containerId; }
    public int getStateId() { return stateId; }
    public int getSlot() { return slot; }
    public ItemStack getItem() { return item; }
}
