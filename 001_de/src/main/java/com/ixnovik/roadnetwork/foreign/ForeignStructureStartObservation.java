/*
 * Immutable record of what was read from one structure start. It holds the read state (VALID or
 * the reason it is not), the structure and dimension ids, the start chunk, the piece envelope, the
 * piece counts and two piece geometry roots. The constructor keeps the rules: non-null parts,
 * non-negative counts, SHA-256 roots, and for VALID a present id, a present box and at least one
 * piece. `rootSha256` folds every field into one digest. The verifier and the template identity
 * code depend on the VALID rules, so they can unwrap the optionals without checking.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/**
 * What was read from one structure start: a state (VALID or why not), the structure and dimension
 * ids, start chunk, the exact envelope of its pieces, piece counts and the piece geometry roots.
 * Only a VALID observation carries a structure id and a box.
 */
public record ForeignStructureStartObservation(State state, Optional<String> structureRuntimeId,
                                               String dimensionRuntimeId, ChunkKey startChunk,
                                               Optional<BlockBox> boundingBox, int pieceCount,
                                               int checkedPieceCount, String pieceGeometryRootSha256,
                                               String normalizedPieceGeometryRootSha256) {
    /**
     * VALID is the only state the verifier accepts; every other value names why the read failed
     * and becomes the verdict detail.
     */
    public enum State {
        VALID,
        INVALID_START,
        PUBLIC_API_FAILURE,
        EMPTY_PIECES,
        PIECE_LIMIT_EXCEEDED,
        STRUCTURE_REGISTRY_MISSING,
        UNREGISTERED_STRUCTURE,
        INVALID_IDENTIFIER,
        INVALID_BOUNDING_BOX,
        INVALID_PIECE
    }

    public ForeignStructureStartObservation {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(structureRuntimeId, "structureRuntimeId");
        Objects.requireNonNull(dimensionRuntimeId, "dimensionRuntimeId");
        Objects.requireNonNull(startChunk, "startChunk");
        Objects.requireNonNull(boundingBox, "boundingBox");
        if (pieceCount < 0 || checkedPieceCount < 0 || checkedPieceCount > Math.max(pieceCount, 0)
                && state == State.VALID) {
            throw new IllegalArgumentException("INVALID_FOREIGN_STRUCTURE_PIECE_COUNTS");
        }
        // Both geometry roots must be well-formed SHA-256 strings even when the state is not
        // VALID, so a failed read still carries hashable roots.
        if (!CanonicalSha256.isSha256(pieceGeometryRootSha256)
                || !CanonicalSha256.isSha256(normalizedPieceGeometryRootSha256)) {
            throw new IllegalArgumentException("INVALID_FOREIGN_STRUCTURE_PIECE_ROOT");
        }
        // Because of this check, callers can call `orElseThrow` on the id and the box of any VALID
        // observation without it throwing.
        if (state == State.VALID && (structureRuntimeId.isEmpty() || boundingBox.isEmpty() || pieceCount < 1)) {
            throw new IllegalArgumentException("INCOMPLETE_VALID_FOREIGN_STRUCTURE_OBSERVATION");
        }
    }

    /**
     * Plain factory that forwards every argument to the constructor, so the same checks apply.
     */
    public static ForeignStructureStartObservation create(State state, Optional<String> structureRuntimeId,
                                                          String dimensionRuntimeId, ChunkKey startChunk,
                                                          Optional<BlockBox> boundingBox, int pieceCount,
                                                          int checkedPieceCount, String pieceGeometryRootSha256,
                                                          String normalizedPieceGeometryRootSha256) {
        return new ForeignStructureStartObservation(state, structureRuntimeId, dimensionRuntimeId, startChunk,
                boundingBox, pieceCount, checkedPieceCount, pieceGeometryRootSha256,
                normalizedPieceGeometryRootSha256);
    }

    public boolean valid() {
        return state == State.VALID;
    }

    public String rootSha256() {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:foreign-structure-observation:v1")
                .put(state.name())
                .put(structureRuntimeId.orElse("<none>"))
                .put(dimensionRuntimeId)
                .put(startChunk.x()).put(startChunk.z());
        // A boolean flag comes before the six corner values, so a missing box (false alone) is
        // hashed differently from any present box.
        if (boundingBox.isPresent()) {
            BlockBox box = boundingBox.get();
            hash.put(true).put(box.minX()).put(box.minY()).put(box.minZ()).put(box.maxX()).put(box.maxY()).put(box.maxZ());
        } else {
            hash.put(false);
        }
        return hash.put(pieceCount).put(checkedPieceCount)
                .put(pieceGeometryRootSha256).put(normalizedPieceGeometryRootSha256)
                .finish();
    }
}
