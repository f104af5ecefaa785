// Stand-in for Minecraft's packet saying which entity picked up how much of an item entity.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

public final class ClientboundTakeItemEntityPacket implements Packet<ClientPacketListener> {
    private final int itemId, playerId, amount;

    public ClientboundTakeItemEntityPacket(int itemId, int playerId, int amount) { this.itemId = itemId; this.playerId = playerId; this.amount = amount; }

    public int getItemId() { return itemId; }
    public int getPlayerId() { return playerId; }
    public int getAmount() { return amount; }
}
