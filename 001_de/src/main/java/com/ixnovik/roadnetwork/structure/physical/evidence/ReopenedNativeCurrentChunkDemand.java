/*
 * Carries one chunk's share of a verified complete demand for a capture, built by
 * DecodedCompleteNativeEvidenceDemand.reopen through a package-private constructor. It stores the
 * cells with their purposes, the matching evidence slice, the capture limits and the complete
 * demand's root. It checks that the cells and the slice agree, and derives its own root from all
 * of them. sourceChunkRootSha256 exposes the slice root, so a capture can be matched both to the
 * whole demand and to this chunk's part.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * The part of a decoded complete demand that falls in one chunk, reopened for a capture: its cells
 * with their purposes, the same cells as an evidence slice of columns and intervals, the capture
 * limits, and the root of the complete demand it came from.
 */
public final class ReopenedNativeCurrentChunkDemand {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<CompleteNativeEvidenceDemand.Cell> cells;
    private final PhysicalEvidenceChunk physicalSlice;
    private final NativeCurrentChunkEvidenceLimits limits;
    private final String completeDemandRootSha256;
    private final String rootSha256;

    ReopenedNativeCurrentChunkDemand(String dimension, ChunkKey chunk, List<CompleteNativeEvidenceDemand.Cell> cells,
            PhysicalEvidenceChunk physicalSlice, NativeCurrentChunkEvidenceLimits limits,
            String completeDemandRootSha256) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        // A null cells list fails here in List.copyOf, before the other checks run.
        this.cells = List.copyOf(cells);
        this.physicalSlice = Objects.requireNonNull(physicalSlice, "physicalSlice");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.completeDemandRootSha256 = Objects.requireNonNull(completeDemandRootSha256, "completeDemandRootSha256");
        // The slice must share the dimension and chunk and hold exactly as many cells as the list;
        // only the counts are compared, not the positions.
        if (!physicalSlice.dimension().equals(dimension) || !physicalSlice.chunk().equals(chunk)
                || physicalSlice.uniqueCells() != this.cells.size()) {
            throw new IllegalArgumentException("REOPENED_DEMAND_SLICE_MISMATCH");
        }
        // The complete demand's root goes in first, so the same chunk part reopened from two
        // different demands gets different roots.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:reopened-native-current-chunk-demand:v1")
                .put(completeDemandRootSha256).put(dimension).put(chunk.x()).put(chunk.z())
                .put(physicalSlice.rootSha256()).put(limits.rootSha256()).put(this.cells.size());
        for (CompleteNativeEvidenceDemand.Cell cell : this.cells) {
            // Cells are hashed in the order reopen passed them, which is the demand's (x, z, y)
            // order, with a purpose count written before each purpose list.
            root.put(cell.x()).put(cell.y()).put(cell.z()).put(cell.purposes().size());
            for (PhysicalEvidencePurpose purpose : cell.purposes()) {
                root.put(purpose);
            }
        }
        this.rootSha256 = root.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<CompleteNativeEvidenceDemand.Cell> cells() {
        return cells;
    }

    public PhysicalEvidenceChunk physicalSlice() {
        return physicalSlice;
    }

    public NativeCurrentChunkEvidenceLimits limits() {
        return limits;
    }

    /** Root of the complete demand this chunk's part was reopened from. */
    public String completeDemandRootSha256() {
        return completeDemandRootSha256;
    }

    /** Root of this chunk's evidence slice in the source demand. */
    public String sourceChunkRootSha256() {
        return physicalSlice.rootSha256();
    }

    public String rootSha256() {
        return rootSha256;
    }
}
