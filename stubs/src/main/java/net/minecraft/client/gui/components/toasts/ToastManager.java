// Stand-in for Minecraft's toast manager: each toast takes a slot for 100 ticks.
package net.minecraft.client.gui.components.toasts;

import java.util.BitSet;

public class ToastManager {
    private final BitSet occupiedSlots = new BitSet();
    private final int[] remaining = new int[5];

    /** Shows a toast in the first free slot, if one is free. */
    public void addToast() {
        int slot = occupiedSlots.nextClearBit(0);
        // The game queues a toast when all slots are full; this stub drops it.
        if (slot >= remaining.length) return;
        occupiedSlots.set(slot);
        remaining[slot] = 100;
    }

    public void tick() {
        for (int slot = 0; slot < remaining.length; slot++) if (remaining[slot] > 0 && --remaining[slot] == 0) occupiedSlots.clear(slot);
    }
}
