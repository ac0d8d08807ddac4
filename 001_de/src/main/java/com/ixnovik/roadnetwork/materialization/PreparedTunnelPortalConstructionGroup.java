/*
 * Holds one chunk's copy of a tunnel portal group and validates it on construction.
 * groupRootSha256 hashes only the shared fields, so every member's copy yields the same value.
 * localRootSha256 chains that root with the local chunk, the station links and the local cells.
 * matchesLocalPhysicalCoverage matches a verified coverage proof against the local cells by block
 * position, checking material and stage for bindings that carry this group's manifest root and
 * station.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One chunk's copy of a tunnel portal construction group: the cells of one tunnel structure station
 * (portal box, shell, bore) that must be built in stages across several chunks before the bore is
 * opened. Every member chunk's slice carries its own copy with the same group-wide part (structure
 * manifest, station, portal forefield, partition version, member chunks, station links) and its own
 * local cells. The group root covers only the group-wide identity, so the copies in all member
 * chunks share it; the station links name the neighbouring station groups by their roots and are
 * therefore left out of it.
 *
 * <p>Partition versions: a V8 group is a station partition (one group per tunnel station, chained by
 * previous/next links); a V9 group is a V8 group whose seal and excavation are gated on its portal
 * forefield; a V10 group is a V8 group of a curved station partition.
 */
public record PreparedTunnelPortalConstructionGroup(
        String dimension,
        String manifestRootSha256,
        int station,
        String portalForefieldRootSha256,
        boolean stationPartitionV8,
        boolean stationPartitionV9,
        boolean curvePartitionV10,
        int accessBlocks,
        List<ChunkKey> memberChunks,
        ChunkKey localChunk,
        String previousStationGroupRootSha256,
        ChunkKey previousStationCenterChunk,
        String nextStationGroupRootSha256,
        ChunkKey nextStationCenterChunk,
        List<Cell> localCells) {

    /** The build stage a cell belongs to, in execution order. */
    public enum Stage {
        /**
         * Declaration order is the Stage comparison used in Cell's ORDER, and the codec reads
         * stages by these exact names.
         */
        UNDERBUILD,
        SHELL,
        NATURAL_CLOSURE
    }

    /** One local cell of the group: its position, its stage and the palette slot it ends up as. */
    public record Cell(int x, int y, int z, Stage stage, MaterialSlot finalMaterial) implements Comparable<Cell> {
        /**
         * Positions are compared first, then stage, then material.
         * thenComparing(Cell::finalMaterial) compiles only because MaterialSlot is Comparable.
         */
        private static final Comparator<Cell> ORDER = Comparator.comparingInt(Cell::x)
                .thenComparingInt(Cell::y).thenComparingInt(Cell::z)
                .thenComparing(Cell::stage).thenComparing(Cell::finalMaterial);

        /**
         * Only stage and material are checked; any int position is accepted.
         */
        public Cell {
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(finalMaterial, "finalMaterial");
        }

        @Override
        public int compareTo(Cell other) {
            return ORDER.compare(this, other);
        }
    }

    public PreparedTunnelPortalConstructionGroup {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(localChunk, "localChunk");
        Objects.requireNonNull(previousStationGroupRootSha256, "previousStationGroupRootSha256");
        Objects.requireNonNull(nextStationGroupRootSha256, "nextStationGroupRootSha256");
        // Both the manifest root and the forefield root must be SHA-256 text; link roots are
        // checked separately because they may also be empty.
        if (!CanonicalSha256.isSha256(manifestRootSha256) || !CanonicalSha256.isSha256(portalForefieldRootSha256)) {
            throw new IllegalArgumentException("INVALID_TUNNEL_GROUP_ROOT");
        }
        // Zero is allowed for both the station and the access block count.
        if (station < 0 || accessBlocks < 0) {
            throw new IllegalArgumentException("INVALID_TUNNEL_GROUP_COUNT");
        }
        // V9 and V10 both refine the V8 station partition.
        if ((stationPartitionV9 || curvePartitionV10) && !stationPartitionV8) {
            throw new IllegalArgumentException("TUNNEL_GROUP_PARTITION_WITHOUT_V8");
        }
        // An empty root means no neighbour on that side; a named neighbour comes with a root only.
        for (String link : new String[]{previousStationGroupRootSha256, nextStationGroupRootSha256}) {
            if (!link.isEmpty() && !CanonicalSha256.isSha256(link)) {
                throw new IllegalArgumentException("INVALID_TUNNEL_GROUP_LINK");
            }
        }
        // Without V8, no link may be set at all: both roots must be empty and both centre chunks
        // null.
        if (!stationPartitionV8 && (!previousStationGroupRootSha256.isEmpty()
                || !nextStationGroupRootSha256.isEmpty() || previousStationCenterChunk != null
                || nextStationCenterChunk != null)) {
            throw new IllegalArgumentException("TUNNEL_GROUP_LINK_WITHOUT_STATION_PARTITION");
        }
        // Copies the list, then requires it to be non-empty, free of duplicates by set size, and
        // to include the local chunk. For example, members [(0,0),(0,0)] fail.
        memberChunks = List.copyOf(memberChunks);
        if (memberChunks.isEmpty() || new HashSet<>(memberChunks).size() != memberChunks.size()
                || !memberChunks.contains(localChunk)) {
            throw new IllegalArgumentException("INVALID_TUNNEL_GROUP_MEMBERS");
        }
        // Cells are copied but neither sorted nor deduplicated; a duplicate position makes
        // matchesLocalPhysicalCoverage return false.
        localCells = List.copyOf(localCells);
    }

    /** Root of the group-wide identity; the same in every member chunk's copy of the group. */
    public String groupRootSha256() {
        // Member chunks enter the hash in list order after their count, so every member's copy
        // must list them in the same order to share the root.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:tunnel-portal-construction-group:v1")
                .put(dimension).put(manifestRootSha256).put(station).put(portalForefieldRootSha256)
                .put(stationPartitionV8).put(stationPartitionV9).put(curvePartitionV10)
                .put(accessBlocks).put(memberChunks.size());
        for (ChunkKey member : memberChunks) {
            root.put(member.x()).put(member.z());
        }
        return root.finish();
    }

    /** Root of this chunk's copy: the group root, the station links and the local cells. */
    public String localRootSha256() {
        // Each link contributes its root and then a presence flag, with centre coordinates only
        // when present. The flag keeps a null centre distinct from any pair of coordinates.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:tunnel-portal-construction-group-local:v1")
                .put(groupRootSha256()).put(localChunk.x()).put(localChunk.z())
                .put(previousStationGroupRootSha256).put(previousStationCenterChunk != null);
        if (previousStationCenterChunk != null) {
            root.put(previousStationCenterChunk.x()).put(previousStationCenterChunk.z());
        }
        root.put(nextStationGroupRootSha256).put(nextStationCenterChunk != null);
        if (nextStationCenterChunk != null) {
            root.put(nextStationCenterChunk.x()).put(nextStationCenterChunk.z());
        }
        // Cells are hashed in list order after their count, so reordering the cells changes the
        // hash input.
        root.put(localCells.size());
        for (Cell cell : localCells) {
            root.put(cell.x()).put(cell.y()).put(cell.z()).put(cell.stage())
                    .put(cell.finalMaterial().role()).put(cell.finalMaterial().variant());
        }
        return root.finish();
    }

    /**
     * Whether the chunk's verified physical coverage agrees with this group's local cells. Without a
     * coverage proof that holds only when the group has no natural-closure cell here (nothing to
     * bore or to prove dry). With a proof, it must be this chunk's proof; every write it binds to
     * this group's structure manifest and station is bound once, carries the final material of the
     * local cell it lies on, and a tunnel interior write lies on a natural-closure cell.
     */
    public boolean matchesLocalPhysicalCoverage(VerifiedPhysicalStructureSlice proof) {
        // With no proof, the group passes only if it has no natural-closure cell in this chunk; a
        // group with only underbuild and shell cells passes.
        if (proof == null) {
            return localCells.stream().noneMatch(cell -> cell.stage() == Stage.NATURAL_CLOSURE);
        }
        if (!localChunk.equals(proof.chunk())) {
            return false;
        }
        // Positions are keyed as three-element lists. Two local cells at the same position fail
        // the whole check.
        Map<List<Integer>, Cell> byPosition = new HashMap<>();
        for (Cell cell : localCells) {
            if (byPosition.putIfAbsent(List.of(cell.x(), cell.y(), cell.z()), cell) != null) {
                return false;
            }
        }
        Set<List<Integer>> bound = new HashSet<>();
        for (PhysicalStructureWriteCoverageBinding binding : proof.bindings()) {
            PhysicalStructureClaim claim = binding.claim();
            // Bindings of other structures or stations are ignored, so a proof that covers several
            // groups can be checked against each one separately.
            if (!claim.manifestRootSha256().equals(manifestRootSha256) || claim.structureStation() != station) {
                continue;
            }
            PreparedBlockWrite write = binding.write();
            List<Integer> position = List.of(write.x(), write.y(), write.z());
            Cell cell = byPosition.get(position);
            // Each position may be bound once. The check comes before the cell lookup, so a
            // repeated position fails even outside the staged cells.
            if (!bound.add(position)) {
                return false;
            }
            if (cell == null) {
                // Foundation and portal-ring writes may lie outside the group's staged cells; the
                // bore (tunnel interior) may not.
                if (claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR) {
                    return false;
                }
                continue;
            }
            // For example, a tunnel interior write that lies on a SHELL cell, or a write whose
            // slot differs from its cell's final material, fails.
            if (!cell.finalMaterial().equals(write.materialSlot())
                    || claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR && cell.stage() != Stage.NATURAL_CLOSURE) {
                return false;
            }
        }
        // Also reached when no binding names this group; local cells with no binding are not
        // required to be covered.
        return true;
    }
}
