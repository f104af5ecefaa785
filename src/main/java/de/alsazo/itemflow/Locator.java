/*
 * Highlights a selected container with particles for up to 1200 ticks and can walk toward it
 * through a Navigator. go() selects it and starts walking only when no run is active and the
 * position is loaded in the current dimension. tick() drops the selection on timeout, dimension
 * change or unloaded chunk.
 */
package de.alsazo.itemflow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;

final class Locator {
    final ItemFlow app;
    final Navigator nav;
    Storage.Key selected;
    boolean walking, paused;
    long until;

    Locator(ItemFlow app) { this.app = app; nav = new Navigator(app.mc); }

    void show(Storage.Key key) {
        stop();
        selected = key;
        until = app.ticks + 1200;
    }

    void go(Storage.Key key) {
        if (app.runner.running) return;
        show(key);
        if (key.dimension().equals(app.mc.level.dimension().identifier().toString())
                && app.mc.level.hasChunkAt(key.pos()))
            walking = nav.begin(key.pos());
    }

    void stop() { nav.stop(); walking = false; paused = false; selected = null; }

    void togglePause() { if (walking) { paused = !paused; if (paused) nav.release(); } }

    void tick() {
        if (selected == null || app.mc.level == null || app.mc.player == null) return;
        if (app.ticks > until
                || !selected.dimension().equals(app.mc.level.dimension().identifier().toString())
                || !app.mc.level.hasChunkAt(selected.pos())) { stop(); return; }
        // Walking ends when the navigator reports arrival or records a failure.
        if (walking && !paused && (nav.tick() || !nav.failure.isEmpty())) walking = false;
        if (app.ticks % 8 == 0) {
            BlockPos pos = selected.pos();
            // Every 8 ticks one particle is placed at each of the block's eight corners.
            for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++)
                app.mc.level.addParticle(ParticleTypes.END_ROD,
                        pos.getX() + x, pos.getY() + y, pos.getZ() + z, 0, 0, 0);
        }
    }
}
