// Stand-in for Minecraft's client game mode: block use and container clicks go to the server.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) { this.connection = connection; }

    /** The Fabric API callback may take the use over; otherwise the server gets it. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
        if (result != InteractionResult.PASS) return result;
        connection.send(new ServerboundUseItemOnPacket(hand, hit));
        return InteractionResult.SUCCESS;
    }

    /** Sends a click on a slot of the open menu; the client waits for the server's answer. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        // Unlike Minecraft, the click is not applied locally first; only the server's answer
        // changes slots.
        connection.send(new ServerboundContainerClickPacket(containerId, player.containerMenu.getStateId(), slotId, button, input));
    }
}
