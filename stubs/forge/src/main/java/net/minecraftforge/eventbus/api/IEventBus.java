// Stand-in for net.minecraftforge.eventbus.api.IEventBus (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * An event bus: listeners by priority, cancellation honoured, {@link SubscribeEvent} methods by register. It is
 * also a bus of the served bus library (whose one-argument addListener and post(T) it serves as well).
 */
public interface IEventBus extends net.neoforged.bus.api.IEventBus {
    /** Registers the {@link SubscribeEvent} methods of an object (instance methods) or a Class (static methods). */
    @Override
    void register(Object target);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer);

    /** Removes what register or addListener added for this object, class or consumer. */
    @Override
    void unregister(Object target);

    /** Runs the listeners of the event; true when the event ends up canceled. */
    boolean post(Event event);

}
