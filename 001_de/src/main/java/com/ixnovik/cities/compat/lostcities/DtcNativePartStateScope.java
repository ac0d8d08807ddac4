/*
 * Records, per thread, the one native part a chunk driver is generating, so other code can ask
 * through isActive whether a part is in progress. enter validates the id and refuses a nested part
 * or a part during the driver's surface phase. It then stores a Scope, which close removes only on
 * the same thread, only once, and only while that scope is still the active one. Being
 * AutoCloseable, a Scope fits try-with-resources around generatePart.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.Objects;

import mcjty.lostcities.worldgen.ChunkDriver;

/**
 * Pins, on the generating thread, which exact DTC native part a Lost Cities chunk driver is
 * generating while {@code generatePart} runs. Parts do not nest, the part id must be an exact
 * {@code b7_cities:} part, and the scope must close on its own thread in order.
 */
final class DtcNativePartStateScope {
    /**
     * The current thread's open scope, or null when no part is open. Each thread has its own
     * value, so parts on different threads never see each other.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private DtcNativePartStateScope() {
    }

    /** Opens the part on the driver; a part inside a part is refused. */
    static Scope enter(String partId, ChunkDriver driver) {
        Objects.requireNonNull(partId, "native part id");
        Objects.requireNonNull(driver, "native chunk driver");
        // The whole id must match. Example: b7_cities:house_1 passes, while b7_cities:House or any
        // other namespace throws IllegalArgumentException.
        if (!partId.matches("b7_cities:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Not an exact DTC native part ID: " + partId);
        }
        if (ACTIVE.get() != null) {
            throw new IllegalStateException("Native part " + partId + " opened inside part "
                    + ACTIVE.get().partId);
        }
        if (DtcNativeSurfaceStateScope.isActive(driver)) {
            throw new IllegalStateException("Native part " + partId + " opened during the surface phase");
        }
        // The owning thread is captured here so that close can refuse to run on any other thread.
        Scope scope = new Scope(partId, driver, Thread.currentThread());
        ACTIVE.set(scope);
        return scope;
    }

    static boolean isActive() {
        return ACTIVE.get() != null;
    }

    static final class Scope implements AutoCloseable {
        private final String partId;
        private final ChunkDriver driver;
        private final Thread owner;
        private boolean closed;

        private Scope(String partId, ChunkDriver driver, Thread owner) {
            this.partId = partId;
            this.driver = driver;
            this.owner = owner;
        }

        @Override
        public void close() {
            // The thread check runs before the order check because reading ACTIVE on another
            // thread returns that thread's scope, not this one.
            if (closed) {
                throw new IllegalStateException("Native part scope already closed: " + partId);
            }
            if (Thread.currentThread() != owner) {
                throw new IllegalStateException("Native part scope closed on another thread: " + partId);
            }
            if (ACTIVE.get() != this) {
                throw new IllegalStateException("Native part scopes closed out of order: " + partId);
            }
            // ACTIVE is cleared before the scope is marked closed. Any failed check above leaves
            // both untouched.
            ACTIVE.remove();
            closed = true;
        }
    }
}
