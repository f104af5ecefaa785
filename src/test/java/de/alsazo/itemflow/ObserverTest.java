package de.alsazo.itemflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The observer takes no packet for another menu as the open chest's contents or the player's inventory. */
class ObserverTest {
    @TempDir
    Path dir;

    @Test
    void ignoresPacketsForOtherMenus() {
        Game game = new Game(dir);
        game.run("place 0 0 2 minecraft:chest", "set 0 0 2 0 minecraft:diamond*5", "use 0 0 2", "tick 3");
        var connection = game.mc.getConnection();
        ItemStack stone = new ItemStack(Items.STONE, 64);
        int open = game.mc.player.containerMenu.containerId;
        // Both packets carry the id one past the open chest's, so neither may count as its
        // contents.
        connection.handleContainerContent(new ClientboundContainerSetContentPacket(open + 1, 0, Collections.nCopies(63, stone), ItemStack.EMPTY));
        connection.handleContainerSetSlot(new ClientboundContainerSetSlotPacket(open + 1, 0, 27, stone));
        // None of the 63 stone stacks or the slot 27 stone is counted.
        assertEquals(0, game.mod().observer.count("minecraft:stone"));
        // A slot of the player's own inventory menu (id 0) is no slot of the open chest.
        connection.handleContainerSetSlot(new ClientboundContainerSetSlotPacket(0, 0, 9, stone));
        Storage storage = game.mod().storage;
        // The chest's record still holds just its 5 diamonds, so none of the stone reached it.
        assertEquals(Map.of("minecraft:diamond", 5L), storage.entries.get(storage.key(game.mc, new BlockPos(0, 0, 2))).items);
    }
}
