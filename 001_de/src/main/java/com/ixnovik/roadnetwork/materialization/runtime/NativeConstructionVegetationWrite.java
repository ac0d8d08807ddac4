/*
 * Applies the write rules of a construction end. boundPropWrites collects the positions of writes
 * with a construction role. boundFoundationWrites walks down from each such position through
 * consecutive bridge-abutment support writes. The two purpose predicates say which demand sets a
 * prop or foundation cell may carry. The bound-fern and purpose code use the predicates, and
 * exactDryFallingFoundation uses the foundation one to admit dry falling terrain as a foundation
 * source.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.ConstructionEndAssetPalette;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Write rules of a construction end: the props (warning sign, cement bags) a road under
 * construction stands up, and the bridge-abutment foundation column directly beneath them. Both
 * may replace harmless dry vegetation even though their cells are demanded for more than a plain
 * write, and a foundation may also replace natural dry falling terrain.
 */
final class NativeConstructionVegetationWrite {

    private NativeConstructionVegetationWrite() {
    }

    /** Positions of the package's construction prop writes. Immutable; a null package gives none. */
    static Set<BlockPos> boundPropWrites(PreparedChunkWorkPackage work) {
        // A null package gives an empty immutable set instead of failing.
        if (work == null) {
            return Set.of();
        }
        Set<BlockPos> result = new HashSet<>();
        for (PreparedBlockWrite write : work.slice().writes()) {
            // Only the write's material role decides; its phase and position play no part.
            if (ConstructionEndAssetPalette.isConstructionRole(write.materialRole())) {
                result.add(new BlockPos(write.x(), write.y(), write.z()));
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Positions of the foundation writes: the unbroken column of bridge-abutment support writes
     * directly beneath each prop write. Immutable; a null package gives none.
     */
    static Set<BlockPos> boundFoundationWrites(PreparedChunkWorkPackage work) {
        if (work == null) {
            return Set.of();
        }
        // Writes are indexed by position, so a later write at the same position replaces an
        // earlier one in this index.
        Map<BlockPos, PreparedBlockWrite> byPosition = new HashMap<>();
        for (PreparedBlockWrite write : work.slice().writes()) {
            byPosition.put(new BlockPos(write.x(), write.y(), write.z()), write);
        }
        Set<BlockPos> result = new HashSet<>();
        // For example, a prop at y 70 with abutment support writes at y 69 and 68 and a surface
        // write at 67 adds the cells at 69 and 68 and stops at 67.
        for (BlockPos prop : boundPropWrites(work)) {
            // The column ends at the first cell that is not an abutment support write.
            for (int y = prop.m_123342_() - 1; ; y--) {
                BlockPos below = new BlockPos(prop.m_123341_(), y, prop.m_123343_());
                PreparedBlockWrite write = byPosition.get(below);
                if (write == null || write.phase() != WritePhase.SUPPORT
                        || write.materialRole() != MaterialRole.BRIDGE_ABUTMENT) {
                    break;
                }
                result.add(below);
            }
        }
        // Columns under several props are merged into one immutable set, so a shared cell appears
        // once.
        return Set.copyOf(result);
    }

    /**
     * A foundation cell is demanded for its state and may be demanded for protection and as a pier
     * column it carries; nothing else.
     */
    static boolean demandedOnlyForFoundationWrite(Collection<PhysicalEvidencePurpose> purposes) {
        // For example, [WRITE_STATE, PIER_COLUMN] passes, while [WRITE_STATE, BRIDGE_CLEARANCE]
        // fails here yet passes demandedOnlyForPropWrite.
        return purposes != null && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && purposes.stream().allMatch(purpose -> purpose == PhysicalEvidencePurpose.WRITE_STATE
                        || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION
                        || purpose == PhysicalEvidencePurpose.PIER_COLUMN);
    }

    /**
     * A prop cell is demanded for its state and may be demanded for protection and as part of the
     * bridge clearance it stands in; nothing else.
     */
    static boolean demandedOnlyForPropWrite(Collection<PhysicalEvidencePurpose> purposes) {
        // Null or empty purposes fail because WRITE_STATE is required; any purpose outside the
        // three listed fails the stream check.
        return purposes != null && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && purposes.stream().allMatch(purpose -> purpose == PhysicalEvidencePurpose.WRITE_STATE
                        || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION
                        || purpose == PhysicalEvidencePurpose.BRIDGE_CLEARANCE);
    }

    /**
     * A foundation demand over natural dry falling terrain (gravel, sand, red sand). The caller
     * applies it only at bound foundation targets.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactDryFallingFoundation(
            PhysicalEvidenceObservation observation, Collection<PhysicalEvidencePurpose> purposes) {
        // The purpose check runs here, but the caller must still make sure the cell is a bound
        // foundation target.
        if (observation == null || !demandedOnlyForFoundationWrite(purposes)) {
            return Optional.empty();
        }
        // The terrain test is delegated unchanged, so any terrain that test accepts is a
        // foundation source here.
        return NativeRoadSubgradeFallingWrite.exactDryNaturalTerrain(observation);
    }
}
