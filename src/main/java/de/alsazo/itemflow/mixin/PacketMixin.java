/*
 * Forwards five kinds of incoming game packets from the client packet listener to ItemFlow's
 * observer: item pickups, full container contents, single container slots, player inventory slots
 * and block updates. Each hook does nothing until ItemFlow.INSTANCE is set, so packets that arrive
 * before then are never seen.
 */
package de.alsazo.itemflow.mixin;

import de.alsazo.itemflow.ItemFlow;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class PacketMixin {

    /**
     * Runs at HEAD, so the observer gets the pickup packet before the listener handles it. The
     * other hooks run at TAIL, after the client has applied the update.
     */
    @Inject(method = "handleTakeItemEntity", at = @At("HEAD"))
    private void itemflow$pickup(ClientboundTakeItemEntityPacket packet, CallbackInfo ci) {
        if (ItemFlow.INSTANCE != null) ItemFlow.INSTANCE.observer.pickup(packet);
    }

    @Inject(method = "handleContainerContent", at = @At("TAIL"))
    private void itemflow$full(ClientboundContainerSetContentPacket packet, CallbackInfo ci) {
        if (ItemFlow.INSTANCE != null) ItemFlow.INSTANCE.observer.full(packet);
    }

    @Inject(method = "handleContainerSetSlot", at = @At("TAIL"))
    private void itemflow$slot(ClientboundContainerSetSlotPacket packet, CallbackInfo ci) {
        if (ItemFlow.INSTANCE != null) ItemFlow.INSTANCE.observer.slot(packet);
    }

    @Inject(method = "handleSetPlayerInventory", at = @At("TAIL"))
    private void itemflow$player(ClientboundSetPlayerInventoryPacket packet, CallbackInfo ci) {
        if (ItemFlow.INSTANCE != null) ItemFlow.INSTANCE.observer.player(packet);
    }

    @Inject(method = "handleBlockUpdate", at = @At("TAIL"))
    private void itemflow$block(ClientboundBlockUpdatePacket packet, CallbackInfo ci) {
        // Only the block position goes to the observer, not the new block state carried in the
        // packet.
        if (ItemFlow.INSTANCE != null) ItemFlow.INSTANCE.observer.blockUpdated(packet.getPos());
    }
}
