// Stand-in for Minecraft's packet that opens a container menu: its id, kind and title.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundOpenScreenPacket(int containerId, String type, Component title) implements Packet<ClientPacketListener> {}
