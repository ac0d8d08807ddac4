package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.BitSet;

/**
 * Optional routing-view authority that can certify primitive site components.
 */
interface PrimitiveRoutingComponentAuthority {
    /** Proof that two component fields are translates of each other. */
    interface TranslatedComponentProof {
        int anchorCount();

        int signatureCount();

        /** Whether two anchor indices share the same positive component. */
        boolean samePositiveComponent(int firstSource, int secondSource);
    }

    RegionalGridRoutePlanner.CertifiedSiteComponents certifiedSiteComponents(
        long[] anchors,
        int buildingClearance,
        int worldRadius
    );

    /** Returns a translation proof, or {@code null} when none is available. */
    default TranslatedComponentProof certifiedSameComponentTranslations(
        long[] sourceAnchors,
        long[] targetAnchors,
        BitSet[] contiguousPassPrototype,
        int maximumWorkUnits
    ) {
        // A null result means no proof is available, so callers must handle null.
        return null;
    }

    /**
     * No workspace is held by default, so there is nothing to release.
     */
    default void releaseCertifiedSiteComponentWorkspace() {
    }

    /**
     * Check this before calling exactLocalEnvelopeSurfacePreflight, which throws by default.
     */
    default boolean hasExactLocalEnvelopeSurfacePreflightAuthority() {
        return false;
    }

    default GeneratorNativeRegionalGridFactory.LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
        LocalPlaceEnvelope envelope,
        int worldX,
        int worldZ
    ) {
        throw new UnsupportedOperationException("routing view has no exact local-envelope surface-preflight authority");
    }

    /**
     * Check this before calling exactLocalPlacementUnaryPreflight, which throws by default.
     */
    default boolean hasExactLocalPlacementUnaryPreflightAuthority() {
        return false;
    }

    /** Routing authority revision of a routing grid view, otherwise zero. */
    default long exactLocalPlacementUnaryAuthorityRevision() {
        // Only a RoutingGridView reports a revision. Any other implementation reports 0 unless it
        // overrides this.
        return this instanceof RegionalGridRoutePlanner.RoutingGridView routingGridView
            ? routingGridView.routingAuthorityRevision()
            : 0L;
    }

    default GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult exactLocalPlacementUnaryPreflight(
        MacroZone zone,
        int ownerIndex,
        LocalLayoutEvidence local,
        LocalPlaceEnvelope envelope,
        LocalPlaceGateway gateway,
        RegionalSettlementPlan.Point origin
    ) {
        throw new UnsupportedOperationException("routing view has no exact local-placement unary-preflight authority");
    }
}
