/*
 * Gives other code read access to the toast manager's private occupiedSlots bit set through an
 * accessor, so it can check which toast slots are taken.
 */
package de.alsazo.itemflow.mixin;

import java.util.BitSet;

import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ToastManager.class)
public interface ToastSlots {
    @Accessor("occupiedSlots")
    BitSet itemflow$occupiedSlots();
}
