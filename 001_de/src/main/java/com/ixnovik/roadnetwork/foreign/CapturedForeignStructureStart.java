/*
 * Immutable record of one captured structure start, created only through issue(), which demands an
 * IssueProof. issue() checks nulls and the SHA-256 form of both roots. It also checks that the
 * placement transform and the canonical piece root appear together, and only for a valid
 * observation. The constructor then fixes an identity hash over the observation root, expected
 * chunk, scope root and enumeration id, so placement, geometry and limits never change an
 * instance's identity.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/**
 * A structure start as the capture adapter read it, with the chunk it was expected in, the world
 * scope, the registry id of an enumerated start, the placement transform and canonical piece
 * geometry (present only for a VALID, consistently placed start) and the root of the limits used.
 * Only the adapter can issue one.
 */
public final class CapturedForeignStructureStart {
    /** Held only by the capture adapter. */
    public sealed interface IssueProof permits MinecraftStructureStartAdapter.AdapterIssueProof {
    }

    private final ForeignStructureStartObservation observation;
    private final ChunkKey expectedStartChunk;
    private final Optional<ForeignStructureWorldScope> worldScope;
    private final Optional<String> enumerationStructureId;
    private final Optional<StructurePlacementTransform> placementTransform;
    private final Optional<String> canonicalNormalizedPieceGeometryRootSha256;
    private final String captureLimitsRootSha256;
    /**
     * Computed once in the constructor, and it leaves out placement, piece geometry and capture
     * limits.
     */
    private final String instanceIdentityRootSha256;

    private CapturedForeignStructureStart(ForeignStructureStartObservation observation, ChunkKey expectedStartChunk,
                                          Optional<ForeignStructureWorldScope> worldScope,
                                          Optional<String> enumerationStructureId,
                                          Optional<StructurePlacementTransform> placementTransform,
                                          Optional<String> canonicalNormalizedPieceGeometryRootSha256,
                                          String captureLimitsRootSha256) {
        this.observation = observation;
        this.expectedStartChunk = expectedStartChunk;
        this.worldScope = worldScope;
        this.enumerationStructureId = enumerationStructureId;
        this.placementTransform = placementTransform;
        this.canonicalNormalizedPieceGeometryRootSha256 = canonicalNormalizedPieceGeometryRootSha256;
        this.captureLimitsRootSha256 = captureLimitsRootSha256;
        // Fields are hashed in a fixed order under a versioned domain tag, and an absent scope or
        // enumeration id is hashed as a fixed placeholder, so the field count never changes.
        this.instanceIdentityRootSha256 = new CanonicalSha256("dtc-road-network:foreign-structure-instance:v1")
                .put(observation.rootSha256())
                .put(expectedStartChunk.x()).put(expectedStartChunk.z())
                .put(worldScope.map(ForeignStructureWorldScope::rootSha256).orElse("<no-scope>"))
                .put(enumerationStructureId.orElse("<not-enumerated>"))
                .finish();
    }

    public static CapturedForeignStructureStart issue(IssueProof proof, ForeignStructureStartObservation observation,
                                                      ChunkKey expectedStartChunk,
                                                      Optional<ForeignStructureWorldScope> worldScope,
                                                      Optional<String> enumerationStructureId,
                                                      Optional<StructurePlacementTransform> placementTransform,
                                                      Optional<String> canonicalNormalizedPieceGeometryRootSha256,
                                                      String captureLimitsRootSha256) {
        // Rejecting a null proof keeps issuing limited to holders of the adapter's proof.
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(observation, "observation");
        Objects.requireNonNull(expectedStartChunk, "expectedStartChunk");
        Objects.requireNonNull(worldScope, "worldScope");
        Objects.requireNonNull(enumerationStructureId, "enumerationStructureId");
        Objects.requireNonNull(placementTransform, "placementTransform");
        Objects.requireNonNull(canonicalNormalizedPieceGeometryRootSha256, "canonicalRoot");
        // Checked first, so a bad limits root fails with INVALID_CAPTURE_LIMITS_ROOT even when the
        // placement evidence is also wrong.
        if (!CanonicalSha256.isSha256(captureLimitsRootSha256)) {
            throw new IllegalArgumentException("INVALID_CAPTURE_LIMITS_ROOT");
        }
        // Placement evidence exists only for a VALID observation, and then both parts together.
        if (placementTransform.isPresent() != canonicalNormalizedPieceGeometryRootSha256.isPresent()
                || placementTransform.isPresent() && !observation.valid()) {
            // A transform without a piece root is rejected, and so is a pair on an observation
            // whose valid() is false.
            throw new IllegalArgumentException("INCONSISTENT_FOREIGN_PLACEMENT_EVIDENCE");
        }
        // Checked after the pairing check, so any present root here is paired with a transform on
        // a valid observation.
        canonicalNormalizedPieceGeometryRootSha256.ifPresent(root -> {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("INVALID_CANONICAL_PIECE_ROOT");
            }
        });
        return new CapturedForeignStructureStart(observation, expectedStartChunk, worldScope, enumerationStructureId,
                placementTransform, canonicalNormalizedPieceGeometryRootSha256, captureLimitsRootSha256);
    }

    public ForeignStructureStartObservation observation() {
        return observation;
    }

    public ChunkKey expectedStartChunk() {
        return expectedStartChunk;
    }

    public Optional<ForeignStructureWorldScope> worldScope() {
        return worldScope;
    }

    public Optional<String> enumerationStructureId() {
        return enumerationStructureId;
    }

    public Optional<StructurePlacementTransform> placementTransform() {
        return placementTransform;
    }

    public Optional<String> canonicalNormalizedPieceGeometryRootSha256() {
        return canonicalNormalizedPieceGeometryRootSha256;
    }

    public String captureLimitsRootSha256() {
        return captureLimitsRootSha256;
    }

    /** Identifies this captured instance: observation, expected chunk, scope and enumeration id. */
    public String instanceIdentityRootSha256() {
        return instanceIdentityRootSha256;
    }
}
