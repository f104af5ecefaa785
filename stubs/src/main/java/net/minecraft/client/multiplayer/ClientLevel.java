// Stand-in for Minecraft's client level. The stand-in's integrated server works on the same
// object; the client still learns of changes from the packets. Chunks within 8 of the player's
// chunk are loaded.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension); }

    @Override
    public boolean isClientSide() { return true; }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        var player = Minecraft.getInstance().player;
        if (player == null || !super.hasChunkAt(pos)) return false;
        BlockPos at = player.blockPosition();
        // Fixed 8-chunk radius; in Minecraft, view distance sets it.
        return Math.abs((pos.getX() >> 4) - (at.getX() >> 4)) <= 8 && Math.abs((pos.getZ() >> 4) - (at.getZ() >> 4)) <= 8;
    }

    public Iterable<Entity> entitiesForRendering() { return entities.values(); }
}
