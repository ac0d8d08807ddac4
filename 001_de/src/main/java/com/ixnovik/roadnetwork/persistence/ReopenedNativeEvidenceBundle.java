/*
 * Pairs the decoded complete evidence demand with the decoded physical structure plan index, and
 * requires both.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;

import java.util.Objects;

/**
 * The native evidence stored with a committed plan, reopened and decoded: the complete demand (which
 * cells must be observed before a write) and the physical structure plan index (tunnels, portals,
 * bridges) the chunk writers check their groups against.
 */
public record ReopenedNativeEvidenceBundle(DecodedCompleteNativeEvidenceDemand completeDemand,
        DecodedPhysicalStructurePlanIndex physicalPlan) {
    /**
     * Rejects a missing part up front, so holders of a bundle can read both parts without null
     * checks.
     */
    public ReopenedNativeEvidenceBundle {
        Objects.requireNonNull(completeDemand, "completeDemand");
        Objects.requireNonNull(physicalPlan, "physicalPlan");
    }
}
