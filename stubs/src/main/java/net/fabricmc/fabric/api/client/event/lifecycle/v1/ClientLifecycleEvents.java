// Stand-in for the Fabric API client lifecycle events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {}

    /**
     * Event.resetAll clears these listeners at a new client start; Fabric's events cannot drop
     * listeners.
     */
    public static final Event<ClientStopping> CLIENT_STOPPING = Event.global(listeners -> client -> listeners.forEach(listener -> listener.onClientStopping(client)));

    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
