/*
 * Hooks the end of Connection.doSendPacket and passes each packet sent there to ItemFlow's
 * diagnostics, doing nothing while ItemFlow or its diagnostics object is absent.
 */
package de.alsazo.itemflow.mixin;

import de.alsazo.itemflow.ItemFlow;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Observes outgoing packets once doSendPacket has handed them to the channel.
@Mixin(Connection.class)
public abstract class TransportMixin {

    /**
     * The listener and flush arguments are unused; only the packet itself reaches diagnostics.
     */
    @Inject(method = "doSendPacket", at = @At("TAIL"))
    private void itemflow$observeTransport(Packet<?> packet, ChannelFutureListener listener, boolean flush, CallbackInfo ci) {
        ItemFlow flow = ItemFlow.INSTANCE;
        if (flow != null && flow.diagnostics != null) flow.diagnostics.transport(packet);
    }
}
