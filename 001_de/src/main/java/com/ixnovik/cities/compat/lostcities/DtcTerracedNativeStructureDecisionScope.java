/*
 * Frames the construction of one native BuildingInfo per thread. open ties a chunk to the typed
 * native decision that the pinned binding holds and to the first prepared floor. The caller then
 * builds the BuildingInfo, requireBuildingInfoComplete certifies it, and certified hands it back.
 * PreparedPin snapshots the binding's characteristics, so each step can confirm they were not
 * swapped in between. close clears the thread-local only for the scope that set it.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;

import java.util.Objects;

import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Bounds the construction of a native Lost Cities BuildingInfo for one terraced native tile.
 * While the scope is open on its thread, the chunk-characteristics event applies the typed native
 * decision and the resulting BuildingInfo may be certified against the prepared native metadata;
 * outside it, no certification is possible.
 */
final class DtcTerracedNativeStructureDecisionScope {
    /**
     * One scope per thread; open refuses to nest.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private DtcTerracedNativeStructureDecisionScope() {
    }

    /** True while a scope is open on the calling thread. */
    static boolean isActive() {
        return ACTIVE.get() != null;
    }

    /**
     * Opens the scope for one already supplied native chunk. The chunk must hold a native decision
     * of the pinned runtime owner, and the first prepared floor must be floor 0 of that exact
     * source tile.
     */
    static Scope open(WorldGenRegion region, ChunkAccess chunk, IDimensionInfo provider, PreparedPin pin,
            DtcTerracedWorkMetrics metrics, TerracedNativePartCallPlanV2.PartCallDescriptor firstFloor,
            int floorCount) {
        Objects.requireNonNull(region, "native generation region");
        Objects.requireNonNull(chunk, "already supplied native chunk");
        Objects.requireNonNull(provider, "Lost Cities dimension provider");
        Objects.requireNonNull(pin, "typed structure pin");
        Objects.requireNonNull(metrics, "bound work metrics");
        Objects.requireNonNull(firstFloor, "first native floor");
        require(ACTIVE.get() == null, "Native structure decision scopes cannot nest");
        // The floor count must lie between 1 and 64 and the descriptor must be floor 0: a count of
        // 0 or 65, or a descriptor for floor 1, fails.
        require(floorCount >= 1 && floorCount <= 64 && firstFloor.floor() == 0,
                "Native structure decision needs floor 0 and 1..64 floors");
        // Identity check: the provider must write into this very region object.
        require(provider.getWorld() == region, "Native provider writes to another region");
        // The pin's liveness is confirmed before the binding is consulted, so a stale pin never
        // reads decisions.
        pin.requireLive();
        pin.binding.requireRegion(region);
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;
        // A missing decision becomes null, which fails the instanceof check below just as a
        // decision of another kind does.
        DtcTerracedTargetDecisionSource.Decision decision = pin.binding.decisionAt(chunkX, chunkZ).orElse(null);
        require(decision instanceof DtcTerracedTargetDecisionSource.NativeDecision,
                "Native structure decision reached a chunk without a typed native decision");
        DtcTerracedTargetDecisionSource.NativeDecision nativeDecision =
                (DtcTerracedTargetDecisionSource.NativeDecision) decision;
        // Every identifying field must match the first floor: building, multibuilding, source tile
        // and rotation. A chunk therefore cannot be built with another tile or another rotation.
        require(nativeDecision.nativeBuildingId().equals(firstFloor.nativeBuildingId())
                        && nativeDecision.multibuildingId().equals(firstFloor.multibuildingId())
                        && nativeDecision.sourceTileX() == firstFloor.sourceTileX()
                        && nativeDecision.sourceTileZ() == firstFloor.sourceTileZ()
                        && nativeDecision.rotation() == firstFloor.rotation(),
                "Native structure decision differs from its first prepared floor");
        // The scope keeps the chunk coordinates so that certification can later reject a
        // BuildingInfo for a different chunk.
        Scope scope = new Scope(pin, nativeDecision, chunkX, chunkZ, floorCount);
        ACTIVE.set(scope);
        return scope;
    }

    /**
     * The runtime owner and its prepared characteristics, captured once. The pin stays valid only
     * while the owner is live and still hands out the same characteristics.
     */
    static final class PreparedPin {
        private final DtcTerracedRuntimeTargetBinding binding;
        private final DtcTerracedNativeCharacteristics.Prepared characteristics;

        private PreparedPin(DtcTerracedRuntimeTargetBinding binding,
                DtcTerracedNativeCharacteristics.Prepared characteristics) {
            this.binding = binding;
            this.characteristics = characteristics;
        }

        static PreparedPin pin(DtcTerracedRuntimeTargetBinding binding) {
            Objects.requireNonNull(binding, "typed runtime target owner");
            // The characteristics are read once here; requireLive compares later reads against
            // this instance.
            return new PreparedPin(binding, binding.characteristics());
        }

        void requireLive() {
            // Compared by identity: a newly prepared set of characteristics makes the pin stale,
            // even when its content is equal.
            require(binding.characteristics() == characteristics,
                    "Typed structure pin outlived its prepared native characteristics");
        }
    }

    /** One open scope. */
    static final class Scope implements AutoCloseable {
        private final PreparedPin pin;
        private final DtcTerracedTargetDecisionSource.NativeDecision decision;
        private final int chunkX;
        private final int chunkZ;
        private final int floorCount;
        /**
         * Holds the last BuildingInfo that passed certification, and stays null until one does.
         */
        private BuildingInfo certified;
        private boolean closed;

        private Scope(PreparedPin pin, DtcTerracedTargetDecisionSource.NativeDecision decision, int chunkX,
                int chunkZ, int floorCount) {
            this.pin = pin;
            this.decision = decision;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.floorCount = floorCount;
        }

        int floorCount() {
            return floorCount;
        }

        /**
         * The BuildingInfo built inside this scope must be the one for this chunk and must certify
         * against the prepared native metadata of the decision.
         */
        void requireBuildingInfoComplete(BuildingInfo info) {
            Objects.requireNonNull(info, "actual native BuildingInfo");
            // Only the scope currently active on the calling thread can certify, so a closed scope
            // or one from another thread fails.
            require(!closed && ACTIVE.get() == this, "Native structure decision scope is not open on this thread");
            require(info.coord.chunkX() == chunkX && info.coord.chunkZ() == chunkZ,
                    "Native BuildingInfo belongs to another chunk");
            pin.requireLive();
            pin.characteristics.certifyBuildingInfo(decision, info);
            // Recorded only after certifyBuildingInfo returns, so a failed certification leaves
            // any earlier result unchanged; a later success replaces it.
            certified = info;
        }

        BuildingInfo certified() {
            // This does not check whether the scope is still open, so the result can be read after
            // close.
            require(certified != null, "Native structure decision certified no BuildingInfo");
            return certified;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            // The thread-local is cleared only when it points at this scope, so closing a stale
            // scope never removes one opened later on the same thread; repeated calls return
            // early.
            if (ACTIVE.get() == this) {
                ACTIVE.remove();
            }
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
