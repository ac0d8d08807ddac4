/*
 * Hands out the prepared building parts of one payload plan as per-thread floor leases. prepare
 * walks every chunk's part calls once. It checks that each call names the directory's payload plan
 * and that the environment yields its part, and it keeps the set of descriptors. acquire later
 * accepts only a descriptor from that set. The static HELD slot is shared by every arena, so a
 * thread holds at most one lease across all arenas until that lease is closed. Closing the arena
 * sets a volatile flag that both acquire and each lease's part() read, so leases already handed
 * out stop yielding their part.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;

/**
 * The native parts of one prepared payload plan, handed out one floor at a time. A lease names
 * exactly one persisted part call of the plan and gives the part instance the floor was prepared
 * against; it is only handed out while the arena is open and Lost Cities still holds the prepared
 * environment. One thread holds at most one lease at a time (parts do not nest). Closing the arena
 * revokes it for good.
 */
final class DtcNativePreparedFloorArena implements AutoCloseable {
    /**
     * Per-thread slot for the one open lease. It is static, so it spans all arenas, and only a
     * lease's own close clears it.
     */
    private static final ThreadLocal<NativeFloorLease> HELD = new ThreadLocal<>();

    private final String payloadPlanRootSha256;
    private final DtcPreparedNativeEnvironment environment;
    private final Set<TerracedNativePartCallPlanV2.PartCallDescriptor> descriptors;
    private volatile boolean closed;

    private DtcNativePreparedFloorArena(String payloadPlanRootSha256, DtcPreparedNativeEnvironment environment,
            Set<TerracedNativePartCallPlanV2.PartCallDescriptor> descriptors) {
        this.payloadPlanRootSha256 = payloadPlanRootSha256;
        this.environment = environment;
        // Immutable copy, so later changes to the caller's set cannot widen or shrink what acquire
        // accepts.
        this.descriptors = Set.copyOf(descriptors);
    }

    /**
     * Prepares the arena of every part call of the directory; each call's part must be one the
     * environment captured.
     */
    static DtcNativePreparedFloorArena prepare(TerracedNativePartCallPlanV2 calls,
            DtcPreparedNativeEnvironment environment) {
        Objects.requireNonNull(calls, "native part call directory");
        Objects.requireNonNull(environment, "prepared native environment");
        Set<TerracedNativePartCallPlanV2.PartCallDescriptor> descriptors = new HashSet<>();
        for (TerracedNativePartCallPlanV2.ChunkCalls chunk : calls.chunks().values()) {
            for (TerracedNativePartCallPlanV2.PartCallDescriptor descriptor : chunk.calls()) {
                require(descriptor.payloadPlanRootSha256().equals(calls.payloadPlanRootSha256()),
                        "Native call names another payload plan");
                // Called only for its check: a part the environment did not capture fails here, at
                // preparation, rather than at the first acquire.
                environment.part(descriptor.partId());
                descriptors.add(descriptor);
            }
        }
        // A directory whose chunks hold no calls yields no arena at all.
        require(!descriptors.isEmpty(), "Native floor arena has no part calls");
        environment.requireLive();
        return new DtcNativePreparedFloorArena(calls.payloadPlanRootSha256(), environment, descriptors);
    }

    String payloadPlanRootSha256() {
        return payloadPlanRootSha256;
    }

    DtcPreparedNativeEnvironment environment() {
        return environment;
    }

    boolean isClosed() {
        return closed;
    }

    /** Leases the part of one prepared call to the calling thread. */
    NativeFloorLease acquire(TerracedNativePartCallPlanV2.PartCallDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "native part call descriptor");
        require(!closed, "Prepared native floor arena was revoked");
        require(descriptor.payloadPlanRootSha256().equals(payloadPlanRootSha256),
                "Native floor belongs to another payload plan");
        require(descriptors.contains(descriptor), "Native floor is not a prepared call of this arena");
        // Checked before the liveness and part lookup, and HELD is only set after every check
        // passes, so a refused acquire leaves the slot untouched.
        require(HELD.get() == null, "A native floor lease is already held on this thread");
        environment.requireLive();
        BuildingPart part = environment.part(descriptor.partId());
        NativeFloorLease lease = new NativeFloorLease(descriptor, part, Thread.currentThread());
        HELD.set(lease);
        return lease;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** One leased floor. */
    final class NativeFloorLease implements AutoCloseable {
        private final TerracedNativePartCallPlanV2.PartCallDescriptor descriptor;
        private final BuildingPart part;
        private final Thread owner;
        private boolean released;

        private NativeFloorLease(TerracedNativePartCallPlanV2.PartCallDescriptor descriptor, BuildingPart part,
                Thread owner) {
            this.descriptor = descriptor;
            this.part = part;
            this.owner = owner;
        }

        TerracedNativePartCallPlanV2.PartCallDescriptor descriptor() {
            return descriptor;
        }

        /** The prepared part; refused once the lease is released or the arena revoked. */
        BuildingPart part() {
            // All three conditions are read on every call, so a kept lease reference stops working
            // after release, after arena close, or on any thread but its owner.
            require(!released && !closed && Thread.currentThread() == owner,
                    "Native floor lease is released, revoked or used on another thread");
            return part;
        }

        @Override
        public void close() {
            // A repeat close is a no-op, so try-with-resources may close a lease that was already
            // released.
            if (released) {
                return;
            }
            // The owner check comes before the released flag is set, so a close from another
            // thread throws and leaves the lease open.
            require(Thread.currentThread() == owner, "Native floor lease released on another thread");
            released = true;
            // The slot is cleared only while it still holds this lease.
            if (HELD.get() == this) {
                HELD.remove();
            }
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
