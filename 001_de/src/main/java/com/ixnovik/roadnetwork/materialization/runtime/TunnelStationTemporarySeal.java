/*
 * Chooses the temporary seal block for tunnel station cells, checks that a journal entry moved a
 * cell to exactly that seal, and picks which prepared natural-closure cells a verified
 * physical-structure slice binds as tunnel interior. The seal choice depends only on the original
 * state's root, so targetForOriginal, targetRootForOriginal and exactTransition all follow one
 * rule. bore does not use them and returns its cells in sorted order.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class TunnelStationTemporarySeal {
    private TunnelStationTemporarySeal() {}

    /**
     * A fixed block state serves as the seal; targetRoot hashes it through the journal's stateRoot
     * so it can be compared with roots recorded in journal entries.
     */
    static BlockState target() { return Blocks.f_50080_.m_49966_(); }
    static String targetRoot() { return TunnelPortalStageJournal.stateRoot(target()); }
    /**
     * When the original already has the seal's root, a second fixed state is returned instead, so
     * the chosen target's root differs from the original's; a null root throws rather than picking
     * a default.
     */
    static BlockState targetForOriginal(String originalRoot) {
        if (originalRoot == null) throw new IllegalArgumentException("UNKNOWN_TUNNEL_SEAL_SOURCE_ROOT");
        return originalRoot.equals(targetRoot()) ? Blocks.f_50723_.m_49966_() : target();
    }
    static String targetRootForOriginal(String originalRoot) {
        return TunnelPortalStageJournal.stateRoot(targetForOriginal(originalRoot));
    }
    /**
     * Null entries and no-op entries, whose original root equals their target root, are rejected;
     * otherwise the recorded target must be the one targetRootForOriginal derives from the
     * recorded original.
     */
    static boolean exactTransition(TunnelPortalStageJournal.Entry e) {
        return e != null && !e.originalStateRootSha256().equals(e.targetStateRootSha256())
                && e.targetStateRootSha256().equals(targetRootForOriginal(e.originalStateRootSha256()));
    }

    static List<PreparedTunnelPortalConstructionGroup.Cell> bore(PreparedChunkSlice slice,
                                                                 PreparedTunnelPortalConstructionGroup group) {
        // The group must be a station partition, belong to this slice's chunk and be listed among
        // the slice's tunnel groups; any mismatch throws.
        if (slice == null || group == null || !group.stationPartitionV8()
                || !slice.chunk().equals(group.localChunk())
                || !slice.tunnelConstructionGroups().contains(group)) {
            throw new IllegalArgumentException("MISBOUND_TUNNEL_SEAL_BORE");
        }
        VerifiedPhysicalStructureSlice proof = (VerifiedPhysicalStructureSlice) slice.structureProof()
                .physicalCoverage().orElse(null);
        // matchesLocalPhysicalCoverage decides whether a missing proof is acceptable, so the empty
        // list below is returned only when it accepts null.
        if (!group.matchesLocalPhysicalCoverage(proof)) {
            throw new IllegalArgumentException("UNVERIFIED_TUNNEL_SEAL_BORE");
        }
        if (proof == null) return List.of();
        var cells = new HashMap<BlockPos, PreparedTunnelPortalConstructionGroup.Cell>();
        // Only NATURAL_CLOSURE cells are indexed by position; two such cells at one position
        // throw, while cells of other stages are ignored and may share positions.
        for (var cell : group.localCells()) {
            if (cell.stage() == PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE
                    && cells.putIfAbsent(new BlockPos(cell.x(), cell.y(), cell.z()), cell) != null) {
                throw new IllegalArgumentException("DUPLICATE_TUNNEL_SEAL_BORE");
            }
        }
        var seen = new HashSet<BlockPos>();
        var result = new ArrayList<PreparedTunnelPortalConstructionGroup.Cell>();
        // Only TUNNEL_INTERIOR claims with this group's manifest root and station count. Each
        // counted write must land on an indexed closure cell with the same final material, and a
        // second write to one position throws. Closure cells that no binding reaches are left out
        // of the result.
        for (var binding : proof.bindings()) {
            var claim = binding.claim();
            if (claim.role() != PhysicalStructureRole.TUNNEL_INTERIOR
                    || !claim.manifestRootSha256().equals(group.manifestRootSha256())
                    || claim.structureStation() != group.station()) continue;
            var write = binding.write();
            var pos = new BlockPos(write.x(), write.y(), write.z());
            var cell = cells.get(pos);
            if (cell == null || !cell.finalMaterial().equals(write.materialSlot()) || !seen.add(pos)) {
                throw new IllegalArgumentException("MISBOUND_TUNNEL_SEAL_CELL");
            }
            result.add(cell);
        }
        // A null comparator sorts by the cells' natural order, so the output order does not depend
        // on the order of the bindings; the returned copy is unmodifiable.
        result.sort(null);
        return List.copyOf(result);
    }
}
