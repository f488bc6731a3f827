// Stand-in for Forge's IEventBus (register listeners, post events).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the static @SubscribeEvent methods of a Class, or the instance ones of an object. */
    void register(Object target);

    /** A listener for the event type its parameter names. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer);

    /** Removes what register or addListener added for this object or consumer. */
    void unregister(Object target);

    /** Calls the listeners in priority order; returns true when the event ended up cancelled. */
    boolean post(Event event);
}
