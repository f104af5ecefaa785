package de.alsazo.itemflow.mixin;

import de.alsazo.itemflow.ItemFlow;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Reports the game as not pausing while a run is active (or a locate is in progress)
// and the player is alive, so ticking continues with a menu open.
@Mixin(Gui.class)
public abstract class MenuPauseMixin {

    /**
     * Injected at HEAD so that setting the return value skips vanilla. Every early return leaves
     * the vanilla pause decision in place.
     */
    @Inject(method = "isPausing", at = @At("HEAD"), cancellable = true)
    private void itemflow$keepRunning(CallbackInfoReturnable<Boolean> cir) {
        ItemFlow flow = ItemFlow.INSTANCE;
        if (flow == null || flow.runner == null) return;
        // A paused run counts as inactive here, but locating alone still keeps ticking.
        if (!(flow.runner.running && !flow.runner.paused) && !flow.locating()) return;
        if (flow.mc.player == null || flow.mc.player.isDeadOrDying()) return;
        cir.setReturnValue(false);
    }
}
