// Stand-in for Minecraft's level: blocks by position over a flat stone floor (y < 0), the
// containers of container blocks, entities and particles; collision and ray clips treat every
// block but air as a full cube.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, Container> containers = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    public final List<String> particles = new ArrayList<>();

    public Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return false; }

    /**
     * Only y is checked against the build limits, unlike Minecraft, which also needs the chunk to
     * be loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return pos.getY() >= -64 && pos.getY() < 320; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Positions that were never set read as stone below y 0 and air above, unlike Minecraft,
        // which reads them from the loaded chunk.
        return state != null ? state : (pos.getY() < 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /** Sets a block; a container block gets an empty container, any other block loses it. */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        var block = state.getBlock();
        if (block instanceof ChestBlock || block instanceof BarrelBlock || block instanceof ShulkerBoxBlock)
            containers.computeIfAbsent(pos, ignored -> new SimpleContainer(27));
        else containers.remove(pos);
    }

    public Container getContainer(BlockPos pos) { return containers.get(pos); }

    public FluidState getFluidState(BlockPos pos) { return FluidState.EMPTY; }

    /**
     * Only blocks are checked, unlike Minecraft, which also checks colliding entities and the
     * world border.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX()); x < box.maxX(); x++)
            for (int y = (int) Math.floor(box.minY()); y < box.maxY(); y++)
                for (int z = (int) Math.floor(box.minZ()); z < box.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return false;
                }
        return true;
    }

    /** Walks the ray in small steps and reports the first block it enters. */
    public BlockHitResult clip(ClipContext context) {
        // The context's block, fluid and entity settings are ignored here, unlike Minecraft, which
        // uses them to pick outline or collision shapes and to decide whether fluids stop the ray.
        Vec3 from = context.from(), delta = context.to().subtract(from);
        int steps = (int) Math.ceil(Math.sqrt(delta.distanceToSqr(new Vec3(0, 0, 0))) / 0.01);
        BlockPos previous = BlockPos.containing(from.x(), from.y(), from.z());
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 1 : (double) i / steps;
            Vec3 point = from.add(delta.x() * t, delta.y() * t, delta.z() * t);
            BlockPos pos = BlockPos.containing(point.x(), point.y(), point.z());
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return new BlockHitResult(point, face(previous, pos), pos, false);
            previous = pos;
        }
        return BlockHitResult.miss(context.to(), Direction.UP, BlockPos.containing(context.to().x(), context.to().y(), context.to().z()));
    }

    private static Direction face(BlockPos from, BlockPos to) {
        for (Direction direction : Direction.values())
            if (to.relative(direction).equals(from)) return direction;
        return Direction.UP;
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public void addEntity(Entity entity) { entities.put(entity.getId(), entity); }

    public void removeEntity(int id) { entities.remove(id); }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(particle.id() + " " + x + " " + y + " " + z);
    }
}
