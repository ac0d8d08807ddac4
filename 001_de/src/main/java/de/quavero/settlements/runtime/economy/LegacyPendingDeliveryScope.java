/*
 * Tracks, per thread, which drain scope is current, so code can confirm it still runs inside the
 * scope it opened. Opening a scope while another is active invalidates both. Closing restores the
 * previous scope on the thread without reviving it. verify brackets every check with current(), so
 * a scope opened or closed during the check is caught.
 */
package de.quavero.settlements.runtime.economy;

import java.util.function.BooleanSupplier;

/** Fail-closed access to live server and player objects for one drain. */
final class LegacyPendingDeliveryScope implements AutoCloseable {

    private static final ThreadLocal<LegacyPendingDeliveryScope> ACTIVE = new ThreadLocal<>();

    private final LegacyPendingDeliveryScope previous;
    private boolean invalid;
    private boolean closed;

    private LegacyPendingDeliveryScope(LegacyPendingDeliveryScope previous) {
        this.previous = previous;
        // A scope nested inside another one is never current.
        this.invalid = previous != null;
    }

    /** Opens a scope for the current thread, invalidating any scope already active. */
    static LegacyPendingDeliveryScope open() {
        LegacyPendingDeliveryScope previous = ACTIVE.get();
        // The outer scope stays invalid for good, even after this one closes.
        if (previous != null) previous.invalid = true;
        LegacyPendingDeliveryScope scope = new LegacyPendingDeliveryScope(previous);
        ACTIVE.set(scope);
        return scope;
    }

    boolean current() {
        return !invalid && !closed && ACTIVE.get() == this;
    }

    /**
     * current() is checked again after the supplier, because the supplier itself may open or close
     * a scope.
     */
    boolean verify(BooleanSupplier identity) {
        return current() && identity.getAsBoolean() && current();
    }

    /**
     * Runs action only if before held, re-checking the scope around each step.
     */
    boolean verify(BooleanSupplier before, BooleanSupplier action) {
        return current() && before.getAsBoolean() && current()
                && action.getAsBoolean() && current();
    }

    static boolean same(
            Object expectedPlayer, Object currentPlayer,
            Object expectedConnection, Object currentConnection,
            Object expectedLevel, Object currentLevel,
            Object expectedInventory, Object currentInventory,
            int expectedTick, int currentTick,
            boolean alive, boolean removed, boolean disconnected, boolean serverRunning) {
        // Compares by reference, so a replaced player, connection, level or inventory fails. A
        // null expected value always fails, and the tick must still be the one recorded at the
        // start.
        return expectedPlayer != null && expectedPlayer == currentPlayer
                && expectedConnection != null && expectedConnection == currentConnection
                && expectedLevel != null && expectedLevel == currentLevel
                && expectedInventory != null && expectedInventory == currentInventory
                && expectedTick == currentTick && alive && !removed && !disconnected
                && serverRunning;
    }

    @Override
    public void close() {
        if (closed) return;
        // Closing out of order only invalidates this scope and leaves the thread's active scope as
        // it is.
        if (ACTIVE.get() != this) {
            invalid = true;
        } else if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
        closed = true;
    }
}
