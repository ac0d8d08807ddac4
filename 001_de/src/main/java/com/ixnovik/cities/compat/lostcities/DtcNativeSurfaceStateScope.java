/*
 * Keeps a per-thread marker of the one open surface phase and the driver it belongs to. enter
 * refuses a second phase, or one opened inside an active native part scope, and returns a Scope.
 * isActive tells other code whether this thread is in that phase for a given driver. Closing the
 * Scope on its own thread clears the marker.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.Objects;

import mcjty.lostcities.worldgen.ChunkDriver;

/**
 * Marks, on the generating thread, that DTC itself writes prepared surface cells through a Lost
 * Cities chunk driver (after every native floor, before the flush). Exactly one surface phase may
 * be open per thread, it belongs to one driver, and it must be closed on the thread that opened it.
 */
final class DtcNativeSurfaceStateScope {
    /**
     * Null means no surface phase is open on this thread.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private DtcNativeSurfaceStateScope() {
    }

    /** Opens the surface phase of the driver; a second phase on this thread is refused. */
    static Scope enter(ChunkDriver driver) {
        Objects.requireNonNull(driver, "native chunk driver");
        Scope open = ACTIVE.get();
        if (open != null) {
            throw new IllegalStateException("Native surface phase is already open on this thread");
        }
        if (DtcNativePartStateScope.isActive()) {
            throw new IllegalStateException("Native surface phase cannot open inside a native part");
        }
        Scope scope = new Scope(driver, Thread.currentThread());
        ACTIVE.set(scope);
        return scope;
    }

    /** True while a surface phase is open on this thread for exactly this driver. */
    static boolean isActive(ChunkDriver driver) {
        Scope open = ACTIVE.get();
        // Compares by identity, so a phase opened for any other driver instance does not count.
        return open != null && open.driver == driver;
    }

    static final class Scope implements AutoCloseable {
        private final ChunkDriver driver;
        private final Thread owner;
        private boolean closed;

        private Scope(ChunkDriver driver, Thread owner) {
            this.driver = driver;
            this.owner = owner;
        }

        @Override
        public void close() {
            if (closed) {
                throw new IllegalStateException("Native surface scope already closed");
            }
            // The marker lives in a ThreadLocal, so only the opening thread can remove it.
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Native surface scope closed on another thread");
            }
            // Only the scope currently recorded on this thread may clear the marker.
            if (ACTIVE.get() != this) {
                throw new IllegalStateException("Native surface scopes closed out of order");
            }
            ACTIVE.remove();
            closed = true;
        }
    }
}
