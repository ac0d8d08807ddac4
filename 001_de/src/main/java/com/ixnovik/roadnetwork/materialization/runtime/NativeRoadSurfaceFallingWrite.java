/*
 * Admits a block-placing surface write over dry natural falling terrain, so the surface block
 * takes that terrain's place. isSurface filters the write, and
 * NativeRoadSubgradeFallingWrite.exactDrySource decides on the purposes and the observed cell. As
 * a result, the surface, excavation and subgrade rules accept the same terrain.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.ConstructionEndAssetPalette;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.Optional;

/**
 * Admits a road surface write over natural, dry falling terrain: the surface block takes the place
 * of the gravel or sand it is laid on.
 */
final class NativeRoadSurfaceFallingWrite {

    private NativeRoadSurfaceFallingWrite() {
    }

    /** Null-safe; a road surface write that puts a block down (never air, never a construction prop). */
    static boolean isSurface(PreparedBlockWrite write) {
        // Refuses excavated air and every role ConstructionEndAssetPalette counts as construction,
        // so only a SURFACE write that lays material passes.
        return write != null
                && write.phase() == WritePhase.SURFACE
                && write.materialRole() != MaterialRole.EXCAVATED_AIR
                && !ConstructionEndAssetPalette.isConstructionRole(write.materialRole());
    }

    /**
     * The demand must be exactly the write demand (state and protection), and the observed cell
     * must be dry natural falling terrain.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(
            PreparedBlockWrite write,
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes
    ) {
        // A write that fails isSurface is refused before the observation or purposes are looked
        // at.
        if (!isSurface(write)) {
            return Optional.empty();
        }
        // The shared dry check's result is returned unchanged, so surface writes see the same
        // exact state as subgrade writes.
        return NativeRoadSubgradeFallingWrite.exactDrySource(observation, purposes);
    }
}
