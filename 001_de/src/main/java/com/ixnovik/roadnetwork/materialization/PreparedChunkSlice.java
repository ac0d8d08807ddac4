/*
 * Holds one chunk's prepared road work and fixes it under a single content root. The constructor
 * copies the lists and rejects several kinds of bad input: writes or tunnel groups outside the
 * chunk, duplicate addresses or group roots, and structure bindings to writes the slice does not
 * hold. It computes the root only once all checks have passed. Equality and hashing use that root
 * alone, so two slices built from the same content are interchangeable and any changed field
 * yields a different slice.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The road work a committed plan prepared for one chunk: whether the road there carries vehicles,
 * the block writes in slice order, the tunnel portal construction groups the chunk takes part in,
 * the proof of which writes carry out physical structure claims, and the root of the protection
 * mask the slice was prepared under. It is bound to the plan root of the archive it was read from;
 * its root covers all of it.
 */
public final class PreparedChunkSlice {
    /** Physical structure coverage of the slice's writes; absent when the chunk carries no structure. */
    public record StructureProof(Optional<VerifiedPhysicalStructureSlice> physicalCoverage) {
        /**
         * A missing coverage must be an empty Optional, never null; none() is the shorthand for a
         * chunk with no structure.
         */
        public StructureProof {
            Objects.requireNonNull(physicalCoverage, "physicalCoverage");
        }

        public static StructureProof none() {
            return new StructureProof(Optional.empty());
        }

        public String rootSha256() {
            // The presence flag is hashed first, so absent and present proofs feed different
            // inputs even before any coverage root.
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:prepared-chunk-structure-proof:v1")
                    .put(physicalCoverage.isPresent());
            physicalCoverage.ifPresent(coverage -> root.put(coverage.rootSha256()));
            return root.finish();
        }
    }

    private final String dimension;
    private final ChunkKey chunk;
    private final String planRootSha256;
    private final boolean vehicleCapable;
    private final List<PreparedBlockWrite> writes;
    private final List<PreparedTunnelPortalConstructionGroup> tunnelConstructionGroups;
    private final StructureProof structureProof;
    private final String protectionMaskRootSha256;
    private final String rootSha256;

    /**
     * Checks that every write lies in the chunk at its own address, every group is local to the
     * chunk in the slice's dimension and appears once, and every coverage binding is one of the
     * slice's writes.
     */
    public PreparedChunkSlice(String dimension, ChunkKey chunk, String planRootSha256, boolean vehicleCapable,
            List<PreparedBlockWrite> writes, List<PreparedTunnelPortalConstructionGroup> tunnelConstructionGroups,
            StructureProof structureProof, String protectionMaskRootSha256) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        // Only the plan and protection mask roots are checked for form here; the slice's own root
        // is derived below.
        if (!CanonicalSha256.isSha256(planRootSha256) || !CanonicalSha256.isSha256(protectionMaskRootSha256)) {
            throw new IllegalArgumentException("INVALID_CHUNK_SLICE_ROOT");
        }
        this.planRootSha256 = planRootSha256;
        this.vehicleCapable = vehicleCapable;
        this.protectionMaskRootSha256 = protectionMaskRootSha256;
        // Every later check and the root read this copy, so changes to the caller's list after
        // construction have no effect.
        this.writes = List.copyOf(writes);
        // Addresses are keyed by x, y and z only, so two writes at one block with different slots
        // or phases are rejected as duplicates.
        Set<List<Integer>> addresses = new HashSet<>();
        for (PreparedBlockWrite write : this.writes) {
            // A write belongs here only if the chunk containing its x and z is this chunk; y is
            // not bounded.
            if (!ChunkKey.containing(write.x(), write.z()).equals(chunk)
                    || !addresses.add(List.of(write.x(), write.y(), write.z()))) {
                throw new IllegalArgumentException("INVALID_CHUNK_SLICE_WRITE");
            }
        }
        this.tunnelConstructionGroups = List.copyOf(tunnelConstructionGroups);
        Set<String> groupRoots = new HashSet<>();
        for (PreparedTunnelPortalConstructionGroup group : this.tunnelConstructionGroups) {
            // Groups must share the slice's dimension and local chunk, and each group root may
            // appear only once.
            if (!group.dimension().equals(dimension) || !group.localChunk().equals(chunk)
                    || !groupRoots.add(group.groupRootSha256())) {
                throw new IllegalArgumentException("INVALID_CHUNK_SLICE_TUNNEL_GROUP");
            }
            // Every local cell must also fall in this chunk, so a group cannot reach into a
            // neighbour through its cells.
            for (PreparedTunnelPortalConstructionGroup.Cell cell : group.localCells()) {
                if (!ChunkKey.containing(cell.x(), cell.z()).equals(chunk)) {
                    throw new IllegalArgumentException("TUNNEL_GROUP_CELL_OUTSIDE_CHUNK");
                }
            }
        }
        this.structureProof = Objects.requireNonNull(structureProof, "structureProof");
        // An absent proof skips both coverage checks.
        VerifiedPhysicalStructureSlice coverage = structureProof.physicalCoverage().orElse(null);
        if (coverage != null) {
            if (!coverage.chunk().equals(chunk)) {
                throw new IllegalArgumentException("STRUCTURE_PROOF_CHUNK_MISMATCH");
            }
            // Bindings are matched by full write equality, so a binding whose write differs from
            // the slice's in slot or phase counts as foreign.
            Set<PreparedBlockWrite> own = new HashSet<>(this.writes);
            for (PhysicalStructureWriteCoverageBinding binding : coverage.bindings()) {
                if (!own.contains(binding.write())) {
                    throw new IllegalArgumentException("STRUCTURE_PROOF_FOREIGN_WRITE");
                }
            }
        }
        // The root is computed last, after every field is set and validated, so it only ever
        // covers an accepted slice.
        this.rootSha256 = computeRoot();
    }

    private String computeRoot() {
        // The counts precede the write list and the group list, which fixes their boundaries in
        // the hash; each slot is hashed as its role and variant.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:prepared-chunk-slice:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(planRootSha256)
                .put(vehicleCapable).put(writes.size());
        for (PreparedBlockWrite write : writes) {
            root.put(write.x()).put(write.y()).put(write.z()).put(write.materialRole())
                    .put(write.materialVariant()).put(write.phase());
        }
        root.put(tunnelConstructionGroups.size());
        for (PreparedTunnelPortalConstructionGroup group : tunnelConstructionGroups) {
            // Groups are hashed in slice order, so reordering them changes the root.
            root.put(group.localRootSha256());
        }
        // The structure proof and mask roots come last; changing either changes the slice root
        // and, with it, equality.
        return root.put(structureProof.rootSha256()).put(protectionMaskRootSha256).finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    /** Root of the chunk archive the slice was read from. */
    public String planRootSha256() {
        return planRootSha256;
    }

    /**
     * Whether the road through this chunk carries vehicles (not a footpath only); its surface must
     * then be passable by a vehicle.
     */
    public boolean vehicleCapable() {
        return vehicleCapable;
    }

    /** The block writes in slice order; each address once. */
    public List<PreparedBlockWrite> writes() {
        return writes;
    }

    /** This chunk's copies of the tunnel portal construction groups it takes part in, in slice order. */
    public List<PreparedTunnelPortalConstructionGroup> tunnelConstructionGroups() {
        return tunnelConstructionGroups;
    }

    public StructureProof structureProof() {
        return structureProof;
    }

    /** Root of the protection mask of the work package this slice belongs to. */
    public String protectionMaskRootSha256() {
        return protectionMaskRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    @Override
    public boolean equals(Object other) {
        // Equality rests on the content root, which covers every field, so it agrees with hashCode
        // below.
        return other instanceof PreparedChunkSlice slice && rootSha256.equals(slice.rootSha256);
    }

    @Override
    public int hashCode() {
        return rootSha256.hashCode();
    }

    @Override
    public String toString() {
        // Shows only counts and the root, not the writes themselves.
        return "PreparedChunkSlice[" + dimension + " " + chunk.x() + "," + chunk.z() + " writes=" + writes.size()
                + " groups=" + tunnelConstructionGroups.size() + " root=" + rootSha256 + "]";
    }
}
