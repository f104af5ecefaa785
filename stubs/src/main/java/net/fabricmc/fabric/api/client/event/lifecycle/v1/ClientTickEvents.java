// Stand-in for the Fabric API client tick events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    /**
     * Event.resetAll clears these listeners at a new client start; Fabric's events cannot drop
     * listeners.
     */
    public static final Event<EndTick> END_CLIENT_TICK = Event.global(listeners -> client -> listeners.forEach(listener -> listener.onEndTick(client)));

    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
