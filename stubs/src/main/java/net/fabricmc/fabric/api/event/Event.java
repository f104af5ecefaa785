// Stand-in for the Fabric API event: listeners in registration order and an invoker that calls
// them all. A new client start drops the listeners of the one before.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> GLOBAL = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> invoker;

    public Event(Function<List<T>, T> invoker) { this.invoker = invoker; }

    /** An event held by a static field, so it lives across client starts. */
    public static <T> Event<T> global(Function<List<T>, T> invoker) {
        Event<T> event = new Event<>(invoker);
        GLOBAL.add(event);
        return event;
    }

    /**
     * Not in Fabric, whose listeners stay registered.
     */
    public static void resetAll() { GLOBAL.forEach(event -> event.listeners.clear()); }

    public void register(T listener) { listeners.add(listener); }

    public List<T> listeners() { return List.copyOf(listeners); }

    public T invoker() { return invoker.apply(listeners()); }
}
