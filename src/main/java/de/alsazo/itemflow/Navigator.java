/*
 * Walks the player to a block with no user input. begin plans a route by A* search over standable
 * block positions, and tick, called once per game tick, follows it by turning the view and holding
 * the forward, sprint and jump keys. Both share path, the waypoint index and the stall counters,
 * so begin must run before tick does anything. In exact mode the goal is to stand on the block;
 * otherwise it is to see it from within reach. Every failure leaves failure set to "path" and the
 * keys released.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class Navigator {
    final Minecraft mc;
    /**
     * True means the player must stand on the target; false means seeing it from within reach is
     * enough (see reached and goal).
     */
    boolean exact;
    BlockPos target;
    List<BlockPos> path = List.of();
    int at;
    /**
     * Counts ticks in a row in which the distance to the waypoint did not drop by at least .015;
     * more than 40 forces a replan.
     */
    int stalled;
    /**
     * A replan keeps this count, so the 1200-tick limit covers the whole trip.
     */
    int navTicks;
    int replans;
    double lastDistance = Double.MAX_VALUE;
    public String failure = "";

    /**
     * The queue is ordered by priority, which is cost plus the straight-line distance to the
     * target; cost lets outdated entries be skipped.
     */
    private record Node(BlockPos pos, double cost, double priority) {}

    public Navigator(Minecraft mc) { this.mc = mc; }

    /**
     * Clearing target makes tick return false at once.
     */
    public void stop() {
        mc.options.keyUp.setDown(false);
        mc.options.keyJump.setDown(false);
        mc.options.keySprint.setDown(false);
        target = null;
        path = List.of();
    }

    /**
     * A spot is standable when the chunks for feet and head are loaded, the spot and its floor
     * hold no fluid, the floor's id has none of the listed substrings and has a collision shape,
     * and a box inset .2 from each side, reaching from .01 to 1.81 high, fits.
     */
    private boolean safe(BlockPos pos) {
        if (!mc.level.hasChunkAt(pos) || !mc.level.hasChunkAt(pos.above())) return false;
        if (!mc.level.getFluidState(pos).isEmpty() || !mc.level.getFluidState(pos.below()).isEmpty()) return false;
        String below = BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(pos.below()).getBlock()).toString();
        if (below.contains("magma") || below.contains("campfire") || below.contains("cactus")
                || below.contains("fire") || below.contains("powder_snow")) return false;
        if (mc.level.getBlockState(pos.below()).getCollisionShape(mc.level, pos.below()).isEmpty()) return false;
        return mc.level.noCollision(mc.player, new AABB(pos.getX() + .2, pos.getY() + .01, pos.getZ() + .2,
                pos.getX() + .8, pos.getY() + 1.81, pos.getZ() + .8));
    }

    /**
     * The ray runs from the eye to the block center against outline shapes and ignores fluids; the
     * block counts as visible when nothing is hit or the first hit is the block itself.
     */
    public boolean visible(BlockPos pos) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 center = Vec3.atCenterOf(pos);
        BlockHitResult hit = mc.level.clip(new ClipContext(eye, center,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos);
    }

    public boolean reached(BlockPos pos) {
        if (exact) return mc.player.position().distanceTo(Vec3.atBottomCenterOf(pos)) < .55;
        return mc.player.getEyePosition().distanceTo(Vec3.atCenterOf(pos)) < 3.5 && visible(pos);
    }

    /**
     * Tests a search node the way reached tests the player, with an eye 1.62 above the node's
     * floor; 3.3 is below reached's 3.5, which leaves a margin once the path is walked.
     */
    private boolean goal(BlockPos current, BlockPos target) {
        if (exact) return current.equals(target);
        Vec3 eye = Vec3.atBottomCenterOf(current).add(0, 1.62, 0);
        Vec3 center = Vec3.atCenterOf(target);
        if (eye.distanceTo(center) >= 3.3) return false;
        BlockHitResult hit = mc.level.clip(new ClipContext(eye, center,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
    }

    public boolean begin(BlockPos target) { return begin(target, false); }
    public boolean beginFeet(BlockPos target) { return begin(target, true); }

    private boolean begin(BlockPos target, boolean exact) {
        stop();
        this.exact = exact;
        navTicks = 0;
        replans = 0;
        stalled = 0;
        lastDistance = Double.MAX_VALUE;
        failure = "";
        this.target = target.immutable();
        // Path stays empty here, so tick succeeds only if the target is still reached and
        // otherwise fails on the empty path.
        if (reached(target)) return true;
        // A* search over walkable block positions
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::priority));
        HashMap<BlockPos, Double> cost = new HashMap<>();
        HashMap<BlockPos, BlockPos> parent = new HashMap<>();
        BlockPos start = mc.player.blockPosition();
        open.add(new Node(start, 0, 0));
        cost.put(start, 0.0);
        int expanded = 0;
        // The 7000-removal cap counts outdated entries too; running out counts as a failed plan.
        while (!open.isEmpty() && expanded++ < 7000) {
            Node node = open.remove();
            // A position can be queued more than once, and entries costlier than its best recorded
            // cost are outdated.
            if (node.cost > cost.getOrDefault(node.pos, Double.MAX_VALUE)) continue;
            if (goal(node.pos, target)) {
                ArrayList<BlockPos> reversed = new ArrayList<>();
                BlockPos cursor = node.pos;
                // The start is stored in path only when it is the goal itself, so the player still
                // walks to its center; otherwise path.get(0) is the first step away from the
                // player's block.
                while (!cursor.equals(start)) {
                    reversed.add(cursor);
                    cursor = parent.get(cursor);
                }
                if (reversed.isEmpty()) reversed.add(start);
                Collections.reverse(reversed);
                path = reversed;
                at = 0;
                return true;
            }
            // A neighbour that is not standable is replaced by the spot above it if there is room
            // to jump above the current node (1.01 to 2.81 high), else by the spot below it, else
            // skipped.
            for (int[] direction : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                BlockPos candidate = node.pos.offset(direction[0], 0, direction[1]);
                if (!safe(candidate)) {
                    if (safe(candidate.above()) && mc.level.noCollision(mc.player,
                            new AABB(node.pos.getX() + .2, node.pos.getY() + 1.01, node.pos.getZ() + .2,
                                    node.pos.getX() + .8, node.pos.getY() + 2.81, node.pos.getZ() + .8)))
                        candidate = candidate.above();
                    else if (safe(candidate.below())) candidate = candidate.below();
                    else continue;
                }
                // A height change costs 1.5, so two flat steps and one step up total 3.5.
                double step = 1 + (candidate.getY() != node.pos.getY() ? .5 : 0);
                double nextCost = node.cost + step;
                // Also drops positions more than 128 blocks from the start, since 16384 is 128
                // squared.
                if (nextCost >= cost.getOrDefault(candidate, Double.MAX_VALUE)
                        || candidate.distSqr(start) > 16384) continue;
                cost.put(candidate, nextCost);
                parent.put(candidate, node.pos);
                open.add(new Node(candidate, nextCost, nextCost + Math.sqrt(candidate.distSqr(target))));
            }
        }
        failure = "path";
        stop();
        return false;
    }

    public boolean tick() {
        if (target == null) return false;
        if (reached(target)) {
            stop();
            return true;
        }
        // Also fails when every waypoint has been passed without reached becoming true.
        if (++navTicks > 1200 || at >= path.size()) {
            failure = "path";
            stop();
            return false;
        }
        BlockPos next = path.get(at);
        Vec3 center = Vec3.atBottomCenterOf(next);
        double distance = mc.player.position().distanceTo(center);
        if (distance < .45) {
            at++;
            lastDistance = Double.MAX_VALUE;
            stalled = 0;
            return false;
        }
        // Example: the distance goes from 2.000 to 1.990; 1.990 >= 1.985, so this tick counts as
        // stalled.
        if (distance >= lastDistance - .015) stalled++;
        else stalled = 0;
        lastDistance = distance;
        // begin resets navTicks and replans, so both are restored afterwards. If begin fails, it
        // has already set failure and released the keys.
        if (stalled > 40 || !safe(next)) {
            int nextReplans = replans + 1;
            if (nextReplans > 4) {
                failure = "path";
                stop();
                return false;
            }
            int savedNavTicks = navTicks;
            if (!begin(target, exact)) return false;
            navTicks = savedNavTicks;
            replans = nextReplans;
            return false;
        }
        // Forward is held only while facing within 35 degrees of the waypoint, sprint only on its
        // level, and jump only when it lies more than .25 above the feet.
        look(center.add(0, 1.25, 0));
        double angle = Mth.wrapDegrees(desiredYaw(center) - mc.player.getYRot());
        mc.options.keyUp.setDown(Math.abs(angle) < 35);
        mc.options.keySprint.setDown(next.getY() == mc.player.blockPosition().getY());
        mc.options.keyJump.setDown(next.getY() > mc.player.getY() + .25);
        return false;
    }

    /**
     * Turns at most 14 degrees of yaw and 9 of pitch per call. atan2(dz, dx) minus 90 gives the
     * game's yaw: a point straight along +Z gives 90 - 90 = 0.
     */
    public void look(Vec3 point) {
        Vec3 delta = point.subtract(mc.player.getEyePosition());
        float targetYaw = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90);
        float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, Math.sqrt(delta.x * delta.x + delta.z * delta.z)));
        float yawStep = Mth.clamp(Mth.wrapDegrees(targetYaw - mc.player.getYRot()), -14f, 14f);
        float pitchStep = Mth.clamp(targetPitch - mc.player.getXRot(), -9f, 9f);
        mc.player.setYRot(mc.player.getYRot() + yawStep);
        mc.player.setXRot(mc.player.getXRot() + pitchStep);
    }

    /**
     * Uses the same yaw formula as look, measured from the feet.
     */
    private float desiredYaw(Vec3 point) {
        Vec3 delta = point.subtract(mc.player.position());
        return (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90);
    }

    /**
     * Unlike stop, this keeps target and path, so the next tick presses the keys again.
     */
    public void release() {
        mc.options.keyUp.setDown(false);
        mc.options.keyJump.setDown(false);
        mc.options.keySprint.setDown(false);
    }
}
