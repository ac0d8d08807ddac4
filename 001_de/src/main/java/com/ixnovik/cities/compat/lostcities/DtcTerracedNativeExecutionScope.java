/*
 * Guards one Lost Cities part call at a time per thread. enter checks that the call runs under
 * both surrounding scopes and on the chunk the persisted descriptor names, then records a Scope in
 * a thread-local. close unwinds it after re-checking the chunk. Until the returned Scope is
 * closed, every further enter on that thread fails as nested, so the Scope belongs in
 * try-with-resources.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import java.util.Objects;

import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;

/**
 * Pins, on the generating thread, the one persisted terraced part call that Lost Cities'
 * {@code generatePart} is running: the leased native floor, its V6 descriptor, the feature, the
 * building info and the chunk driver. It opens only inside the matching native part state scope
 * and under configured-feature native part authority, only for a leased part whose id and chunk
 * are the descriptor's, and never inside another terraced call. It closes on its own thread, in
 * order, once.
 */
final class DtcTerracedNativeExecutionScope {
    /**
     * Holds at most one open call per thread; each generating thread has its own slot.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private DtcTerracedNativeExecutionScope() {
    }

    static Scope enter(DtcNativePreparedFloorArena.NativeFloorLease lease,
            TerracedNativePartCallPlanV2.PartCallDescriptor descriptor, LostCityTerrainFeature feature,
            BuildingInfo info, ChunkDriver driver) {
        Objects.requireNonNull(lease, "leased native floor");
        Objects.requireNonNull(descriptor, "persisted native part call");
        Objects.requireNonNull(feature, "native feature");
        Objects.requireNonNull(info, "native building info");
        Objects.requireNonNull(driver, "native chunk driver");
        Scope open = ACTIVE.get();
        // The message is built before require runs, so the ternary keeps it from dereferencing a
        // null scope on the normal path.
        require(open == null, "Terraced native call " + descriptor.partId() + " opened inside call "
                + (open == null ? "" : open.descriptor.partId()));
        // Both outer scopes are checked on entry only; close does not re-check them.
        require(DtcNativePartStateScope.isActive(),
                "Terraced native call requires its native part state scope");
        require(DtcConfiguredFeatureWriteScopeCore.nativePartsAllowed(),
                "Terraced native call has no configured-feature native part authority");
        // A lease without a part, or a part without a name, fails with a NullPointerException that
        // says which was missing, before any id comparison.
        String leasedPart = Objects.requireNonNull(Objects.requireNonNull(lease.part(), "leased native part").getName(),
                "leased native part id");
        require(leasedPart.equals(descriptor.partId()),
                "Leased native floor " + leasedPart + " differs from the persisted call " + descriptor.partId());
        // The driver must be the feature's own and point at the building info's chunk, so the part
        // can only write the chunk the persisted call was prepared for.
        require(feature.getDriver() == driver && driver.getPrimer() != null
                        && driver.getPrimer().m_7697_().f_45578_ == info.coord.chunkX()
                        && driver.getPrimer().m_7697_().f_45579_ == info.coord.chunkZ(),
                "Terraced native call escaped its feature, driver or chunk");
        // The current thread is recorded so that close can refuse to run anywhere else.
        Scope scope = new Scope(descriptor, driver, info, Thread.currentThread());
        ACTIVE.set(scope);
        return scope;
    }

    static final class Scope implements AutoCloseable {
        private final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor;
        private final ChunkDriver driver;
        private final BuildingInfo info;
        private final Thread owner;
        private boolean closed;

        private Scope(TerracedNativePartCallPlanV2.PartCallDescriptor descriptor, ChunkDriver driver,
                BuildingInfo info, Thread owner) {
            this.descriptor = descriptor;
            this.driver = driver;
            this.info = info;
            this.owner = owner;
        }

        /** Closes the call; the driver must still point at the call's chunk. */
        @Override
        public void close() {
            // The checks run in this order, so a second close reports that the scope is already
            // closed even when it comes from another thread.
            require(!closed, "Terraced native call scope already closed: " + descriptor.partId());
            require(Thread.currentThread() == owner,
                    "Terraced native call scope closed on another thread: " + descriptor.partId());
            require(ACTIVE.get() == this, "Terraced native call scopes closed out of order: " + descriptor.partId());
            // The thread-local is cleared and the scope marked closed before the chunk check. A
            // call that moved its driver therefore still fails, yet leaves the thread free for its
            // next enter.
            ACTIVE.remove();
            closed = true;
            require(driver.getPrimer() != null
                            && driver.getPrimer().m_7697_().f_45578_ == info.coord.chunkX()
                            && driver.getPrimer().m_7697_().f_45579_ == info.coord.chunkZ(),
                    "Terraced native call moved its driver to another chunk");
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
