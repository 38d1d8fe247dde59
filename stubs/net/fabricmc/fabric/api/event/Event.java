// Stand-in for Fabric API (net.fabricmc:fabric-api), which no registry here serves.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Listeners of one kind; invoker() calls them all, as the host does when the event happens. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<T[], T> invokerFactory;
    private final T[] empty;

    Event(T[] empty, Function<T[], T> invokerFactory) {
        this.empty = empty;
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invokerFactory.apply(listeners.toArray(empty));
    }
}
