/*
 * Builds a checked list of claim-to-write bindings for one chunk in the constructor, together with
 * a root over them. Each write must lie in the chunk and use a block position that no earlier
 * binding used. The root covers the chunk, the binding count and, per binding, the claim root plus
 * the write's position, material role, variant and phase. The list is copied once and the object
 * never changes afterwards.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Proof that a chunk slice's writes cover its physical structure claims: each binding ties one
 * write of the chunk to one claim, and no block position is bound twice.
 */
public final class VerifiedPhysicalStructureSlice {
    private final ChunkKey chunk;
    private final List<PhysicalStructureWriteCoverageBinding> bindings;
    private final String rootSha256;

    public VerifiedPhysicalStructureSlice(ChunkKey chunk, List<PhysicalStructureWriteCoverageBinding> bindings) {
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        // List.copyOf keeps the caller's order, which is also the order in which bindings enter
        // the root.
        this.bindings = List.copyOf(bindings);
        // Positions are compared as [x, y, z] lists, so two bindings at the same block fail even
        // when their claims differ.
        Set<List<Integer>> positions = new HashSet<>();
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:verified-physical-structure-slice:v1")
                .put(chunk.x()).put(chunk.z()).put(this.bindings.size());
        for (PhysicalStructureWriteCoverageBinding binding : this.bindings) {
            if (!ChunkKey.containing(binding.write().x(), binding.write().z()).equals(chunk)
                    || !positions.add(List.of(binding.write().x(), binding.write().y(), binding.write().z()))) {
                throw new IllegalArgumentException("INVALID_PHYSICAL_STRUCTURE_COVERAGE");
            }
            root.put(binding.claim().rootSha256()).put(binding.write().x()).put(binding.write().y())
                    .put(binding.write().z()).put(binding.write().materialRole()).put(binding.write().materialVariant())
                    .put(binding.write().phase());
        }
        this.rootSha256 = root.finish();
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<PhysicalStructureWriteCoverageBinding> bindings() {
        return bindings;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
