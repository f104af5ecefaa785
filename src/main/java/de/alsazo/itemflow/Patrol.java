/*
 * Runs repeated rounds over marked containers in the current dimension. ready builds each round's
 * route, sorted nearest first from where the player stood when the patrol was created. completed
 * ends a round and holds the next one back for 100 ticks.
 */
package de.alsazo.itemflow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class Patrol {
    final ItemFlow app;
    final Model.Task task;
    final Vec3 anchor;
    final List<Storage.Key> route = new ArrayList<>();
    int rounds;
    long resumeAt;
    boolean prepared;

    Patrol(ItemFlow app, Model.Task task) {
        this.app = app;
        this.task = task;
        anchor = app.mc.player.position();
    }

    boolean ready() {
        if (app.ticks < resumeAt) {
            app.runner.status = "patrol_wait";
            return false;
        }
        // The route is rebuilt only once per round; completed clears prepared.
        if (prepared) return true;
        String dimension = app.mc.level.dimension().identifier().toString();
        route.clear();
        for (var entry : app.storage.entries.values())
            if (entry.key.dimension().equals(dimension) && entry.marked) route.add(entry.key);
        route.sort(Comparator.comparingDouble(key -> anchor.distanceToSqr(Vec3.atCenterOf(key.pos()))));
        prepared = true;
        app.diagnostics.trace("patrol_round round=" + (rounds + 1) + " containers=" + route.size());
        return true;
    }

    void completed() {
        rounds++;
        prepared = false;
        // Until this tick, ready returns false and sets the status to "patrol_wait".
        resumeAt = app.ticks + 100;
        app.runner.status = "patrol_wait";
        app.runner.nav.stop();
    }
}
