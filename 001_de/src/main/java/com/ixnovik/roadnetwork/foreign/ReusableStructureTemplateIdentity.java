/*
 * Defines when two placed structures count as the same reusable template. The key is the structure
 * id, the dimension, the canonical footprint, the piece count and the normalized piece geometry
 * root. The constructor normalizes both ids through ResourceId, so equality, the registry lookup
 * and the root all use the same form. `from` builds an identity from a capture and throws when the
 * capture cannot support a reusable template.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * What makes two placed structures the same reusable template: structure id, dimension, canonical
 * footprint, piece count and the hash of the normalized piece geometry.
 */
public record ReusableStructureTemplateIdentity(String structureId, String dimension, Footprint footprint,
                                                int pieceCount, String normalizedPieceGeometryRootSha256) {
    public ReusableStructureTemplateIdentity {
        // Both ids are replaced by their parsed and re-printed form, so two spellings that parse
        // to the same ResourceId give equal identities; ids that `ResourceId.of` rejects fail
        // here.
        structureId = ResourceId.of(Objects.requireNonNull(structureId, "structureId")).toString();
        dimension = ResourceId.of(Objects.requireNonNull(dimension, "dimension")).toString();
        Objects.requireNonNull(footprint, "footprint");
        if (pieceCount < 1) {
            throw new IllegalArgumentException("template without pieces");
        }
        if (!CanonicalSha256.isSha256(normalizedPieceGeometryRootSha256)) {
            throw new IllegalArgumentException("invalid piece geometry root");
        }
    }

    /**
     * The identity of a captured start: its registry id (the enumerated id when there is one),
     * dimension, canonical footprint, piece count and canonical piece geometry. Throws for a capture
     * without a VALID observation or without unmirrored placement evidence.
     */
    public static ReusableStructureTemplateIdentity from(CapturedForeignStructureStart captured) {
        Objects.requireNonNull(captured, "captured");
        ForeignStructureStartObservation observation = captured.observation();
        // The checks run in a fixed order: VALID observation, then placement present, then the
        // transform supports reusable templates, which is reported as MIRRORED_PLACEMENT.
        if (!observation.valid()) {
            throw new IllegalArgumentException("CAPTURE_NOT_VALID");
        }
        StructurePlacementTransform transform = captured.placementTransform()
                .orElseThrow(() -> new IllegalArgumentException("CAPTURE_WITHOUT_PLACEMENT"));
        if (!transform.reusableTemplateSupported()) {
            throw new IllegalArgumentException("MIRRORED_PLACEMENT");
        }
        BlockBox box = observation.boundingBox().orElseThrow();
        // The observed box's width, height and depth become a footprint that the transform maps
        // into the canonical frame, so placements with different rotations can share one identity.
        Footprint canonical = transform.canonicalFootprint(new Footprint(box.width(), box.height(), box.depth()));
        return new ReusableStructureTemplateIdentity(
                captured.enumerationStructureId().orElseGet(() -> observation.structureRuntimeId().orElseThrow()),
                observation.dimensionRuntimeId(),
                canonical,
                observation.pieceCount(),
                captured.canonicalNormalizedPieceGeometryRootSha256().orElseThrow());
    }

    public String rootSha256() {
        // Hashes both ids, the footprint's width, height and depth, the piece count and the
        // geometry root, in that order.
        return new CanonicalSha256("dtc-road-network:reusable-template-identity:v1")
                .put(structureId).put(dimension)
                .put(footprint.width()).put(footprint.height()).put(footprint.depth())
                .put(pieceCount).put(normalizedPieceGeometryRootSha256)
                .finish();
    }
}
