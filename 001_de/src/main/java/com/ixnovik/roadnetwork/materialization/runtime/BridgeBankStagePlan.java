/*
 * Splits a chunk slice's bridge bank writes into groups and stages. bankColumns finds the columns
 * that hold a BRIDGE_ABUTMENT write. groups walks outward from each unassigned local bank column
 * through its four side neighbours, reading neighbouring chunk slices lazily through a
 * SliceSource. group then hashes every write of the resulting component into a root that does not
 * depend on which member chunk computed it. derive is the live entry point: it requires a current
 * binding, reads neighbour slices from the bound plan's archive and checks each one against the
 * archive preflight. Each resulting Group carries only this chunk's claims, each tagged with its
 * stage by phaseOf.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.server.level.ServerLevel;

/**
 * Stage plan of the bridge banks in one chunk slice. A bank is where a bridge lands on the
 * terrain: every block column of the slice that holds a BRIDGE_ABUTMENT write is a bank column,
 * and all slice writes in a bank column belong to the bank. Bank columns that touch side by side
 * form one group, also across chunk borders, so a group may span up to four member chunks. Each
 * member derives the same group (same members, same root) from the plan's archive on its own.
 *
 * <p>A group's writes run in stages: SUPPORT (the abutment), CUT (excavation into the bank),
 * SURFACE (the road over it). CLEARANCE (bridge clearance excavation) and REMAINDER (slice writes
 * no bank claims) run once per chunk.
 */
final class BridgeBankStagePlan {
    /** A group spans at most this many chunks (a bank across a chunk corner). */
    static final int MAX_MEMBER_CHUNKS = 4;

    enum Phase {
        CLEARANCE,
        SUPPORT,
        CUT,
        SURFACE,
        REMAINDER
    }

    /** Order in which the stages of a chunk run; REMAINDER waits for every bank to finish. */
    static final List<Phase> EXECUTION_ORDER = List.of(
            Phase.CLEARANCE, Phase.SUPPORT, Phase.CUT, Phase.SURFACE, Phase.REMAINDER);

    /**
     * Orders writes by x, then y, then z, so the group root sees the same write sequence whichever
     * member collects the writes.
     */
    private static final Comparator<PreparedBlockWrite> POSITION = Comparator
            .comparingInt(PreparedBlockWrite::x).thenComparingInt(PreparedBlockWrite::y)
            .thenComparingInt(PreparedBlockWrite::z);

    private BridgeBankStagePlan() {
    }

    /** One bank write of the local chunk and the stage it runs in. */
    record Claim(Phase phase, PreparedBlockWrite write) {
        Claim {
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(write, "write");
            // Only the three bank stages may be claimed; CLEARANCE and REMAINDER are chunk-wide
            // and never appear inside a group.
            if (phase == Phase.CLEARANCE || phase == Phase.REMAINDER) {
                throw new IllegalArgumentException("BRIDGE_BANK_CLAIM_PHASE");
            }
        }
    }

    /**
     * One chunk's view of a bank group: the group-wide root and member chunks, which every member
     * shares, and the claims that lie in this chunk.
     */
    record Group(String dimension, String groupRootSha256, List<ChunkKey> memberChunks,
            ChunkKey localChunk, List<Claim> localClaims) {
        Group {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(localChunk, "localChunk");
            if (!CanonicalSha256.isSha256(groupRootSha256)) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_GROUP_ROOT");
            }
            memberChunks = List.copyOf(memberChunks);
            localClaims = List.copyOf(localClaims);
            // Members must be one to four distinct chunks that include the local one; a bank
            // spanning a chunk corner, for example, has four members.
            if (memberChunks.isEmpty() || memberChunks.size() > MAX_MEMBER_CHUNKS
                    || new HashSet<>(memberChunks).size() != memberChunks.size()
                    || !memberChunks.contains(localChunk)) {
                throw new IllegalArgumentException("INVALID_BRIDGE_BANK_GROUP_MEMBERS");
            }
            for (Claim claim : localClaims) {
                // Each claim's write must lie in the local chunk by its x and z; the y coordinate
                // plays no part.
                if (!ChunkKey.containing(claim.write().x(), claim.write().z()).equals(localChunk)) {
                    throw new IllegalArgumentException("FOREIGN_BRIDGE_BANK_CLAIM");
                }
            }
        }

        /** The local claims of one stage, in slice order; CLEARANCE and REMAINDER have none. */
        List<Claim> claims(Phase phase) {
            Objects.requireNonNull(phase, "phase");
            List<Claim> found = new ArrayList<>();
            for (Claim claim : localClaims) {
                if (claim.phase() == phase) {
                    found.add(claim);
                }
            }
            return List.copyOf(found);
        }
    }

    /** A block column, ordered by x, then z. */
    private record Column(int x, int z) implements Comparable<Column> {
        @Override
        public int compareTo(Column other) {
            // Orders by ascending x, then ascending z, which fixes the iteration order of the
            // TreeSets and TreeMaps built from columns.
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }

        ChunkKey chunk() {
            return ChunkKey.containing(x, z);
        }
    }

    /** The stage a bank write runs in, from its write phase. */
    static Phase phaseOf(PreparedBlockWrite write) {
        // EXCAVATE becomes CUT, while SUPPORT and SURFACE keep their names. As a switch expression
        // without a default, this compiles only while the write phase enum has exactly these three
        // constants.
        return switch (write.phase()) {
            case SUPPORT -> Phase.SUPPORT;
            case EXCAVATE -> Phase.CUT;
            case SURFACE -> Phase.SURFACE;
        };
    }

    /**
     * The slice writes that belong to a bridge bank: every write in a column that holds a
     * BRIDGE_ABUTMENT write, in slice order. Two writes at one position throw.
     */
    static List<PreparedBlockWrite> bankWrites(PreparedChunkSlice slice) {
        // The throw on two writes at one position comes from bankColumns.
        Map<Column, List<PreparedBlockWrite>> columns = bankColumns(slice);
        List<PreparedBlockWrite> result = new ArrayList<>();
        for (PreparedBlockWrite write : slice.writes()) {
            // Iterates over the slice rather than the column map, so the result keeps slice order
            // and not column order.
            if (columns.containsKey(new Column(write.x(), write.z()))) {
                result.add(write);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Derives the bank groups that have bank columns in the work's chunk, ordered by their first
     * column. Neighbouring member chunks are read from the bound plan's archive; a member whose
     * slice fails the archive preflight, or a bank spanning more than four chunks, throws.
     */
    static List<Group> derive(RoadRuntimePlanBinding.Binding binding, ServerLevel level,
            PreparedChunkWorkPackage work) throws IOException {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(work, "work");
        // A binding that is not current throws before any archive read.
        if (!binding.requireCurrent(level)) {
            throw new IllegalStateException("BRIDGE_BANK_BINDING_NOT_CURRENT");
        }
        VerifiedRoadPlanBundle bundle = binding.bundle();
        PreparedChunkSlice slice = work.slice();
        if (!slice.dimension().equals(bundle.manifest().dimension())) {
            throw new IllegalArgumentException("BRIDGE_BANK_DIMENSION_MISMATCH");
        }
        return groups(slice, bundle.chunkArchive().planRootSha256(), key -> {
            // A null read means the archive holds no package for that chunk, and the bank stops at
            // that border.
            byte[] bytes = bundle.chunkArchive().readExact(key);
            if (bytes == null) {
                return null;
            }
            // The member is decoded against the plan root, the origin's dimension and the
            // requested key, and its slice must then pass the archive preflight; a rejection
            // throws an IOException out of derive.
            PreparedChunkWorkPackage member = PreparedChunkWorkCodec.decode(bytes,
                    bundle.chunkArchive().planRootSha256(), slice.dimension(), key);
            if (!bundle.archivePreflight().matchesSlice(member.slice())) {
                throw new IOException("BRIDGE_BANK_MEMBER_SLICE_REJECTED");
            }
            return member.slice();
        });
    }

    /** Reads the plan's slice of a chunk; null when the plan has none there. */
    @FunctionalInterface
    interface SliceSource {
        PreparedChunkSlice read(ChunkKey chunk) throws IOException;
    }

    /**
     * The bank groups with bank columns in the slice, ordered by their first column, with member
     * slices read from the source as the banks reach into them.
     */
    static List<Group> groups(PreparedChunkSlice slice, String planRootSha256, SliceSource source)
            throws IOException {
        Map<ChunkKey, Map<Column, List<PreparedBlockWrite>>> loaded = new HashMap<>();
        Map<Column, List<PreparedBlockWrite>> local = bankColumns(slice);
        // Seeds the cache with the local slice, so the walk never reads that slice back through
        // the source.
        loaded.put(slice.chunk(), local);
        if (local.isEmpty()) {
            return List.of();
        }
        Set<Column> assigned = new HashSet<>();
        List<Group> groups = new ArrayList<>();
        // Start columns come from a sorted copy, so groups appear ordered by their smallest local
        // column. A column already reached from an earlier start is skipped, so each local column
        // joins exactly one group.
        for (Column start : new TreeSet<>(local.keySet())) {
            if (assigned.contains(start)) {
                continue;
            }
            // Breadth-first over side-by-side bank columns, loading member slices as the bank
            // reaches into them.
            TreeSet<Column> component = new TreeSet<>();
            TreeSet<ChunkKey> members = new TreeSet<>();
            ArrayDeque<Column> queue = new ArrayDeque<>();
            component.add(start);
            members.add(start.chunk());
            queue.add(start);
            while (!queue.isEmpty()) {
                Column column = queue.poll();
                // Only the four side neighbours count; columns that touch only diagonally do not
                // join a group.
                for (int[] step : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    Column next = new Column(column.x() + step[0], column.z() + step[1]);
                    if (component.contains(next)) {
                        continue;
                    }
                    // A neighbour chunk is loaded and cached the first time the walk touches it,
                    // so each chunk is read at most once per call.
                    Map<Column, List<PreparedBlockWrite>> columns =
                            columnsOf(slice, next.chunk(), loaded, source);
                    if (!columns.containsKey(next)) {
                        continue;
                    }
                    component.add(next);
                    members.add(next.chunk());
                    // Members are counted by chunk, not by column. A component that already spans
                    // (0,0), (1,0), (0,1) and (1,1) throws as soon as a column in a fifth chunk
                    // joins it.
                    if (members.size() > MAX_MEMBER_CHUNKS) {
                        throw new IllegalStateException("BRIDGE_BANK_GROUP_TOO_LARGE");
                    }
                    queue.add(next);
                }
            }
            assigned.addAll(component);
            groups.add(group(slice, planRootSha256, component, members, loaded, local));
        }
        return List.copyOf(groups);
    }

    private static Group group(PreparedChunkSlice slice, String planRootSha256,
            TreeSet<Column> component, TreeSet<ChunkKey> members,
            Map<ChunkKey, Map<Column, List<PreparedBlockWrite>>> loaded,
            Map<Column, List<PreparedBlockWrite>> local) {
        List<PreparedBlockWrite> all = new ArrayList<>();
        for (Column column : component) {
            // Every column in the component was found in a loaded map, so both lookups always hit.
            all.addAll(loaded.get(column.chunk()).get(column));
        }
        all.sort(POSITION);
        // The root takes the dimension, the plan root, the member count and the member coordinates
        // in TreeSet order, then the write count and each write's position, role, variant and
        // phase in POSITION order. Neither slice order nor the computing member enters the hash,
        // so every member gets the same root.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:bridge-bank-stage-group:v1")
                .put(slice.dimension()).put(planRootSha256).put(members.size());
        for (ChunkKey member : members) {
            root.put(member.x()).put(member.z());
        }
        root.put(all.size());
        for (PreparedBlockWrite write : all) {
            root.put(write.x()).put(write.y()).put(write.z()).put(write.materialRole())
                    .put(write.materialVariant()).put(write.phase());
        }
        // Local claims keep the slice's write order.
        List<Claim> claims = new ArrayList<>();
        // Only columns in this chunk become claims; columns in neighbouring chunks feed the root
        // but not the claims.
        for (PreparedBlockWrite write : slice.writes()) {
            Column column = new Column(write.x(), write.z());
            if (component.contains(column) && local.containsKey(column)) {
                claims.add(new Claim(phaseOf(write), write));
            }
        }
        return new Group(slice.dimension(), root.finish(), List.copyOf(members), slice.chunk(),
                claims);
    }

    private static Map<Column, List<PreparedBlockWrite>> columnsOf(PreparedChunkSlice origin,
            ChunkKey key, Map<ChunkKey, Map<Column, List<PreparedBlockWrite>>> loaded,
            SliceSource source) throws IOException {
        Map<Column, List<PreparedBlockWrite>> known = loaded.get(key);
        if (known != null) {
            return known;
        }
        PreparedChunkSlice member = source.read(key);
        Map<Column, List<PreparedBlockWrite>> columns;
        if (member == null) {
            // No slice for that chunk: the bank ends at the border.
            columns = Map.of();
        } else {
            // A slice returned for another chunk or another dimension throws instead of being
            // merged into the group.
            if (!member.chunk().equals(key) || !member.dimension().equals(origin.dimension())) {
                throw new IOException("BRIDGE_BANK_MEMBER_SLICE_MISPLACED");
            }
            columns = bankColumns(member);
        }
        // Empty maps are cached as well, so a chunk with no slice is not read a second time.
        loaded.put(key, columns);
        return columns;
    }

    /** Bank columns of a slice with their writes in slice order; a repeated position throws. */
    private static Map<Column, List<PreparedBlockWrite>> bankColumns(PreparedChunkSlice slice) {
        // Positions are keyed as lists of boxed coordinates; a second write at the same x, y and z
        // throws before any column is built.
        Set<List<Integer>> positions = new HashSet<>();
        Set<Column> abutments = new HashSet<>();
        for (PreparedBlockWrite write : slice.writes()) {
            if (!positions.add(List.of(write.x(), write.y(), write.z()))) {
                throw new IllegalArgumentException("DUPLICATE_SLICE_WRITE_POSITION");
            }
            if (write.materialRole() == MaterialRole.BRIDGE_ABUTMENT) {
                abutments.add(new Column(write.x(), write.z()));
            }
        }
        // The TreeMap keeps columns in Column order, while each column's own writes stay in slice
        // order.
        Map<Column, List<PreparedBlockWrite>> columns = new TreeMap<>();
        for (PreparedBlockWrite write : slice.writes()) {
            Column column = new Column(write.x(), write.z());
            if (abutments.contains(column)) {
                columns.computeIfAbsent(column, ignored -> new ArrayList<>()).add(write);
            }
        }
        return columns;
    }
}
