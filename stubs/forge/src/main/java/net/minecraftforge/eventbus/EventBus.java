// Stand-in for the event bus behind net.minecraftforge.eventbus.api.IEventBus (outside code that cannot be had here).
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * A plain event bus. A listener registered for an event class receives that class and its subclasses; listeners
 * run by priority (HIGHEST first), in registration order within one priority. Once a cancelable event is
 * canceled, only listeners that asked to receive canceled events still run. Forge events cancel through
 * {@link Event#setCanceled}, events of the served bus library through {@link ICancellableEvent}.
 */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Object owner,
            Consumer<net.neoforged.bus.api.Event> handler, long order) {
    }

    private static final Comparator<Listener> ORDER =
            Comparator.comparing(Listener::priority).thenComparingLong(Listener::order);

    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Class<?>, List<Listener>> byEvent = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();

    @Override
    public void register(Object target) {
        // Registering the same target twice adds its listeners a second time in this stub, so each
        // then runs twice per post, unlike Forge's bus, which returns early for a target already
        // registered.
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Method> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!subscribed(method) || method.isBridge()) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers()) == statics) {
                    found.add(method);
                } else if (statics) {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + method
                            + " to be static because register() was called with a class type.");
                } else {
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + method
                            + " to NOT be static because register() was called with an instance.");
                }
            }
            if (statics) {
                break;
            }
        }
        for (Method method : found) {
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !net.neoforged.bus.api.Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method
                        + " has @SubscribeEvent but does not take exactly one Event argument");
            }
            EventPriority priority;
            boolean receiveCanceled;
            SubscribeEvent forge = method.getAnnotation(SubscribeEvent.class);
            if (forge != null) {
                priority = forge.priority();
                receiveCanceled = forge.receiveCanceled();
            } else {
                net.neoforged.bus.api.SubscribeEvent neo = method.getAnnotation(net.neoforged.bus.api.SubscribeEvent.class);
                priority = EventPriority.valueOf(neo.priority().name());
                receiveCanceled = neo.receiveCanceled();
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(params[0], priority, receiveCanceled, target, event -> invoke(method, receiver, event));
        }
    }

    private static boolean subscribed(Method method) {
        return method.isAnnotationPresent(SubscribeEvent.class)
                || method.isAnnotationPresent(net.neoforged.bus.api.SubscribeEvent.class);
    }

    private static void invoke(Method method, Object receiver, net.neoforged.bus.api.Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Forge listener forms ----

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        addListener(priority, receiveCancelled, eventType(consumer), consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        addTyped(priority, receiveCancelled, eventType, consumer);
    }

    // ---- forms of the served bus library ----

    @Override
    public <T extends net.neoforged.bus.api.Event> void addListener(Consumer<T> consumer) {
        addTyped(EventPriority.NORMAL, false, eventType(consumer), consumer);
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> void addListener(Class<T> eventType, Consumer<T> consumer) {
        addTyped(EventPriority.NORMAL, false, eventType, consumer);
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> void addListener(net.neoforged.bus.api.EventPriority priority,
            Consumer<T> consumer) {
        addTyped(forge(priority), false, eventType(consumer), consumer);
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> void addListener(net.neoforged.bus.api.EventPriority priority,
            Class<T> eventType, Consumer<T> consumer) {
        addTyped(forge(priority), false, eventType, consumer);
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> void addListener(net.neoforged.bus.api.EventPriority priority,
            boolean receiveCanceled, Consumer<T> consumer) {
        addTyped(forge(priority), receiveCanceled, eventType(consumer), consumer);
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> void addListener(net.neoforged.bus.api.EventPriority priority,
            boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer) {
        addTyped(forge(priority), receiveCanceled, eventType, consumer);
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> void addListener(boolean receiveCanceled, Consumer<T> consumer) {
        addTyped(EventPriority.NORMAL, receiveCanceled, eventType(consumer), consumer);
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> void addListener(boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        addTyped(EventPriority.NORMAL, receiveCanceled, eventType, consumer);
    }

    private static EventPriority forge(net.neoforged.bus.api.EventPriority priority) {
        return EventPriority.valueOf(priority.name());
    }

    @SuppressWarnings("unchecked")
    private <T> void addTyped(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        add(eventType, priority, receiveCanceled, consumer, event -> consumer.accept((T) event));
    }

    /** The event class a consumer takes, read from its lambda or method reference. */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> eventType(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == null || type == TypeResolver.Unknown.class
                || !net.neoforged.bus.api.Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        }
        return (Class<T>) type;
    }

    private synchronized void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Object owner,
            Consumer<net.neoforged.bus.api.Event> handler) {
        listeners.add(new Listener(type, priority, receiveCanceled, owner, handler, counter.getAndIncrement()));
        byEvent.clear();
    }

    @Override
    public synchronized void unregister(Object target) {
        if (listeners.removeIf(l -> l.owner() == target)) {
            byEvent.clear();
        }
    }

    // ---- posting ----

    @Override
    public boolean post(Event event) {
        dispatch(event, null);
        return event.isCancelable() && event.isCanceled();
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> T post(T event) {
        dispatch(event, null);
        return event;
    }

    @Override
    public <T extends net.neoforged.bus.api.Event> T post(net.neoforged.bus.api.EventPriority phase, T event) {
        dispatch(event, forge(phase));
        return event;
    }

    private void dispatch(net.neoforged.bus.api.Event event, EventPriority onlyPhase) {
        for (Listener listener : listenersFor(event.getClass())) {
            if (onlyPhase != null && listener.priority() != onlyPhase) {
                continue;
            }
            if (canceled(event) && !listener.receiveCanceled()) {
                continue;
            }
            // An exception thrown by a listener leaves post straight away, skipping the remaining
            // listeners and calling no handler, unlike Forge's bus, which first passes it to the
            // bus's exception handler and then rethrows it.
            listener.handler().accept(event);
        }
    }

    private static boolean canceled(net.neoforged.bus.api.Event event) {
        if (event instanceof Event forgeEvent) {
            return forgeEvent.isCancelable() && forgeEvent.isCanceled();
        }
        return event instanceof ICancellableEvent cancellable && cancellable.isCanceled();
    }

    private synchronized List<Listener> listenersFor(Class<?> eventClass) {
        List<Listener> cached = byEvent.get(eventClass);
        if (cached != null) {
            return cached;
        }
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.type().isAssignableFrom(eventClass)) {
                matching.add(listener);
            }
        }
        matching.sort(ORDER);
        List<Listener> result = List.copyOf(matching);
        byEvent.put(eventClass, result);
        return result;
    }

    /** Buses are built running; there is nothing to start. */
    @Override
    public void start() {
    }

}
