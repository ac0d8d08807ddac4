/*
 * Checks one chunk's bound work package against the native evidence demand reopened from the
 * binding's bundle. When every write is covered, it returns an ExactDemandSlice tied to that exact
 * binding and package. resolve runs its checks in a fixed order and returns the first failure:
 * arguments, native bundle present, dimension, chunk, demand present for the chunk, then the
 * WRITE_STATE purpose of each write. Later callers use issuedFor to confirm that a slice was
 * resolved for the same binding and package objects they hold.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Resolves the native evidence demand of one chunk from the binding's reopened evidence bundle and
 * checks it against the bound work package: same dimension and chunk, and every write of the slice
 * demanded for its state, so the writer never writes a cell it did not observe.
 */
final class BoundNativeDemandSliceResolver {
    private BoundNativeDemandSliceResolver() {
    }

    /**
     * Each constant names the first check that resolve failed; NONE only ever comes with a present
     * slice.
     */
    enum Failure {
        NONE, INVALID_ARGUMENT, NO_NATIVE_BUNDLE, DIMENSION_MISMATCH, CHUNK_MISMATCH,
        NO_DEMAND_FOR_CHUNK, WRITE_NOT_DEMANDED
    }

    /** A failure, or NONE with the exact demand slice. */
    record Result(Failure failure, Optional<ExactDemandSlice> slice) {
        Result {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(slice, "slice");
            // A slice must be present exactly when failure is NONE, so a caller may test either
            // field and reach the same answer.
            if (slice.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("INCONSISTENT_DEMAND_SLICE_RESULT");
            }
        }

        static Result rejected(Failure failure) {
            return new Result(failure, Optional.empty());
        }
    }

    /** The chunk's reopened demand, bound by identity to the binding and package it was resolved for. */
    static final class ExactDemandSlice {
        private final RoadRuntimePlanBinding.Binding binding;
        private final PreparedChunkWorkPackage work;
        private final ReopenedNativeCurrentChunkDemand demand;

        private ExactDemandSlice(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work,
                ReopenedNativeCurrentChunkDemand demand) {
            this.binding = binding;
            this.work = work;
            this.demand = demand;
        }

        boolean issuedFor(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work) {
            // Compares by reference, not equals, so an equal but different binding or package
            // object does not count; a null binding never matches.
            return binding != null && this.binding == binding && this.work == work;
        }

        ReopenedNativeCurrentChunkDemand demand() {
            return demand;
        }

        List<CompleteNativeEvidenceDemand.Cell> cells() {
            return demand.cells();
        }

        ChunkKey chunk() {
            return demand.chunk();
        }

        String dimension() {
            return demand.dimension();
        }
    }

    static Result resolve(RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage work,
            String dimension, ChunkKey chunk) {
        try {
            if (binding == null || work == null || dimension == null || chunk == null) {
                return Result.rejected(Failure.INVALID_ARGUMENT);
            }
            ReopenedNativeEvidenceBundle nativeBundle = binding.nativeBundle().orElse(null);
            if (nativeBundle == null) return Result.rejected(Failure.NO_NATIVE_BUNDLE);
            // Both the package's slice and the bundle's complete demand must be in the requested
            // dimension; a mismatch in either one gives DIMENSION_MISMATCH.
            if (!dimension.equals(work.slice().dimension())
                    || !dimension.equals(nativeBundle.completeDemand().dimension())) {
                return Result.rejected(Failure.DIMENSION_MISMATCH);
            }
            if (!chunk.equals(work.slice().chunk())) return Result.rejected(Failure.CHUNK_MISMATCH);
            ReopenedNativeCurrentChunkDemand demand = nativeBundle.completeDemand().reopen(chunk).orElse(null);
            // The reopened demand's chunk and dimension are checked again, so a demand that
            // reopens under another key is treated the same as no demand.
            if (demand == null || !demand.chunk().equals(chunk) || !demand.dimension().equals(dimension)) {
                return Result.rejected(Failure.NO_DEMAND_FOR_CHUNK);
            }
            // Indexes the demanded cells by packed position; if two cells pack to the same key,
            // the later cell's purposes replace the earlier one's.
            Map<Long, List<PhysicalEvidencePurpose>> purposes = new HashMap<>();
            for (CompleteNativeEvidenceDemand.Cell cell : demand.cells()) {
                purposes.put(address(cell.x(), cell.y(), cell.z()), cell.purposes());
            }
            for (PreparedBlockWrite write : work.slice().writes()) {
                List<PhysicalEvidencePurpose> demanded = purposes.get(address(write.x(), write.y(), write.z()));
                // One write whose cell is missing, or whose cell is demanded without WRITE_STATE,
                // rejects the whole slice; a slice with no writes passes this loop.
                if (demanded == null || !demanded.contains(PhysicalEvidencePurpose.WRITE_STATE)) {
                    return Result.rejected(Failure.WRITE_NOT_DEMANDED);
                }
            }
            return new Result(Failure.NONE, Optional.of(new ExactDemandSlice(binding, work, demand)));
        } catch (RuntimeException e) {
            return Result.rejected(Failure.INVALID_ARGUMENT);
        }
    }

    /**
     * Packs a position into one long: the low 26 bits of x at bit 38, the low 26 bits of z at bit
     * 12, and the low 12 bits of y at bit 0. For x=1, y=2, z=3 this is (1<<38)|(3<<12)|2. Negative
     * values keep only their masked low bits, so y=-1 packs as 4095.
     */
    private static long address(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFFL);
    }
}
