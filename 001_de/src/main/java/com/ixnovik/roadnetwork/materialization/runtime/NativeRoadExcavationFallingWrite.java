/*
 * Routes an excavation-to-air write over dry natural falling terrain to
 * NativeRoadSubgradeFallingWrite.exactDrySource and returns that check's exact state, or empty
 * when the write is not an excavation. The excavation test isExcavation is also used by the water
 * excavation rule.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.Optional;

/**
 * Admits an excavation to air over natural, dry falling terrain (gravel, sand, red sand), which the
 * generic source rule refuses because of the falling block.
 */
final class NativeRoadExcavationFallingWrite {

    private NativeRoadExcavationFallingWrite() {
    }

    /** Null-safe; phase and role must both be the excavation ones. */
    static boolean isExcavation(PreparedBlockWrite write) {
        // Phase and role must both match: an EXCAVATE write with another role, or an air role in
        // another phase, is not an excavation here.
        return write != null
                && write.phase() == WritePhase.EXCAVATE
                && write.materialRole() == MaterialRole.EXCAVATED_AIR;
    }

    /**
     * The demand must be exactly the write demand (state and protection), and the observed cell
     * must be the dry natural falling terrain the subgrade rule also accepts.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(
            PreparedBlockWrite write,
            PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes
    ) {
        if (!isExcavation(write)) {
            return Optional.empty();
        }
        // Purpose and cell checks are delegated, so the excavation and subgrade rules accept the
        // same terrain and return the same result.
        return NativeRoadSubgradeFallingWrite.exactDrySource(observation, purposes);
    }
}
