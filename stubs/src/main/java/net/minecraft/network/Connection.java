// Stand-in for Minecraft's network connection: what is sent goes straight to the other side's
// receiver; what arrives waits until the client handles its packets.
package net.minecraft.network;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final Consumer<Packet<?>> receiver;
    public final Queue<Packet<?>> incoming = new ArrayDeque<>();

    public Connection(Consumer<Packet<?>> receiver) { this.receiver = receiver; }

    public void send(Packet<?> packet) { doSendPacket(packet, null, true); }

    /**
     * Ignores listener and flush, and delivers at once.
     */
    private void doSendPacket(Packet<?> packet, ChannelFutureListener listener, boolean flush) { receiver.accept(packet); }
}
