// Stand-in for NeoForge's IEventBus (not served by Maven Central): written from this project's callers.
package net.neoforged.bus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Listeners by event class; posting runs every listener whose class the event is an instance of. */
public class IEventBus {
    private record Listener<T extends Event>(Class<T> type, Consumer<T> action) {}

    private final List<Listener<?>> listeners = new ArrayList<>();

    public <T extends Event> void addListener(Class<T> type, Consumer<T> action) {
        listeners.add(new Listener<>(type, action));
    }

    @SuppressWarnings("unchecked")
    public <T extends Event> T post(T event) {
        // Added order only; NeoForge also orders by priority.
        for (Listener<?> l : List.copyOf(listeners)) {
            if (l.type().isInstance(event)) ((Consumer<T>) l.action()).accept(event);
        }
        return event;
    }
}
