/*
 * Lets bridge deck and bank writes replace a dynamic-tree cell that stands in the under-deck space
 * or a pier column. The two demand predicates each check the write's phase and material role and
 * the exact set of purposes its cell is demanded for. The two source methods apply the matching
 * predicate and then ask NativeEvidenceExactRuntimeStateResolver whether the observed cell is a
 * replaceable dynamic-tree cell, returning its exact state or nothing.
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
 * Lets a bridge deck or bank write replace a dynamic-tree cell (branch, leaves or rooty soil) that
 * grows into the bridge's under-deck space, where the generic rule would refuse the demand.
 */
final class NativeBridgeUnderdeckDynamicTree {

    private NativeBridgeUnderdeckDynamicTree() {
    }

    /**
     * A deck write puts down road body or surface (not abutment, air or a construction prop) and its
     * cell is demanded for its state, the under-deck space and at most protection.
     */
    static boolean demandedOnlyForDeckWrite(PreparedBlockWrite write,
            Collection<PhysicalEvidencePurpose> purposes) {
        // For example, a SURFACE write of a road-body role demanded for [WRITE_STATE,
        // BRIDGE_UNDERDECK] passes. It fails once PIER_COLUMN is added, or when BRIDGE_UNDERDECK
        // is missing, and construction-prop roles are refused whatever their purposes.
        return write != null
                && (write.phase() == WritePhase.SUPPORT || write.phase() == WritePhase.SURFACE)
                && write.materialRole() != MaterialRole.BRIDGE_ABUTMENT
                && write.materialRole() != MaterialRole.EXCAVATED_AIR
                && !ConstructionEndAssetPalette.isConstructionRole(write.materialRole())
                && purposes != null
                && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && purposes.contains(PhysicalEvidencePurpose.BRIDGE_UNDERDECK)
                && purposes.stream().allMatch(purpose -> purpose == PhysicalEvidencePurpose.WRITE_STATE
                        || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION
                        || purpose == PhysicalEvidencePurpose.BRIDGE_UNDERDECK);
    }

    /**
     * A bank write is a bridge-abutment support; its cell is demanded for its state, for the
     * under-deck space or a pier column, and at most protection.
     */
    static boolean demandedOnlyForBankWrite(PreparedBlockWrite write,
            Collection<PhysicalEvidencePurpose> purposes) {
        // For example, an abutment SUPPORT write demanded for [WRITE_STATE, PIER_COLUMN] passes,
        // while [WRITE_STATE, WRITE_PROTECTION] fails because one of the two bridge purposes is
        // required.
        return write != null
                && write.phase() == WritePhase.SUPPORT
                && write.materialRole() == MaterialRole.BRIDGE_ABUTMENT
                && purposes != null
                && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && (purposes.contains(PhysicalEvidencePurpose.BRIDGE_UNDERDECK)
                        || purposes.contains(PhysicalEvidencePurpose.PIER_COLUMN))
                && purposes.stream().allMatch(purpose -> purpose == PhysicalEvidencePurpose.WRITE_STATE
                        || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION
                        || purpose == PhysicalEvidencePurpose.BRIDGE_UNDERDECK
                        || purpose == PhysicalEvidencePurpose.PIER_COLUMN);
    }

    /**
     * Returns empty when the deck demand does not qualify; otherwise the resolver alone decides
     * whether the observed cell is replaceable and which exact state is expected.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactDeckSource(
            PreparedBlockWrite write, PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes) {
        if (!demandedOnlyForDeckWrite(write, purposes)) {
            return Optional.empty();
        }
        return NativeEvidenceExactRuntimeStateResolver.replaceableDynamicTreeCell(observation);
    }

    /**
     * The bank counterpart of exactDeckSource, gated by demandedOnlyForBankWrite instead.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactBankSource(
            PreparedBlockWrite write, PhysicalEvidenceObservation observation,
            Collection<PhysicalEvidencePurpose> purposes) {
        if (!demandedOnlyForBankWrite(write, purposes)) {
            return Optional.empty();
        }
        return NativeEvidenceExactRuntimeStateResolver.replaceableDynamicTreeCell(observation);
    }
}
