// Stand-in for net.minecraftforge.eventbus.api.Event (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

/**
 * Base of every Forge event: cancellation for {@link Cancelable} events, and an allow/deny/default result.
 * It is an event of the served bus library too, so a Forge bus is also a bus of that library.
 */
public class Event extends net.neoforged.bus.api.Event {
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {
    }

    /** True when this event's class or one of its superclasses carries {@link Cancelable}. */
    public boolean isCancelable() {
        return marked(getClass(), Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        }
        canceled = cancel;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    private static boolean marked(Class<?> type, Class<? extends java.lang.annotation.Annotation> marker) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(marker)) {
                return true;
            }
        }
        return false;
    }
}
