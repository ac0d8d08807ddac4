/*
 * Turns a corridor network into road pieces, one per pair of neighbouring samples, and buckets
 * their indices by 16-block chunk so callers can fetch the pieces near a chunk or box without
 * scanning the whole network. The constructor walks corridors and samples in network order, so
 * piece indices and every per-chunk list rise in that order. Lookups either return one chunk's
 * pieces or merge several chunks through a bit set, which drops repeats and keeps network order.
 * Nothing changes the index after construction.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Chunk index over the pieces of a corridor network. A piece joins two neighbouring samples; it is
 * listed in every chunk its band (half width plus blend) reaches. Segments between two SHARED
 * samples lie on another corridor's pavement and are not pieces.
 */
public final class CorridorPieceIndex {
    /** Blend width beside earthwork pieces, in blocks. */
    static final int EARTHWORK_BLEND = 8;
    /** Blend width beside bridges and tunnels, in blocks. */
    static final int STRUCTURE_BLEND = 3;

    /** A piece with the corridor and sample it starts at. */
    public record IndexedPiece(RoadCorridorContracts.Piece piece, CorridorNetwork.Corridor corridor,
                               int ordinal, CorridorNetwork.Sample from) {
        public IndexedPiece {
            Objects.requireNonNull(piece, "piece");
            Objects.requireNonNull(corridor, "corridor");
            Objects.requireNonNull(from, "from");
        }

        public CorridorNetwork.Sample to() {
            // The end sample is read from the corridor rather than stored, relying on ordinal
            // being a segment start within the corridor's samples.
            return corridor.samples().get(ordinal + 1);
        }
    }

    private final List<IndexedPiece> pieces;
    private final Map<Long, int[]> byChunk;

    public CorridorPieceIndex(CorridorNetwork network) {
        Objects.requireNonNull(network, "network");
        List<IndexedPiece> all = new ArrayList<>();
        Map<Long, List<Integer>> cells = new HashMap<>();
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            List<CorridorNetwork.Sample> samples = corridor.samples();
            for (int ordinal = 0; ordinal + 1 < samples.size(); ordinal++) {
                CorridorNetwork.Sample a = samples.get(ordinal);
                CorridorNetwork.Sample b = samples.get(ordinal + 1);
                // null means both ends are SHARED; such a segment runs on another corridor's
                // pavement and gets no piece and no index entry.
                RoadCorridorContracts.PieceKind kind = kind(a.kind(), b.kind());
                if (kind == null) {
                    continue;
                }
                int blend = kind == RoadCorridorContracts.PieceKind.EARTHWORK ? EARTHWORK_BLEND : STRUCTURE_BLEND;
                RoadCorridorContracts.Piece piece = new RoadCorridorContracts.Piece(
                        a.x(), a.z(), Math.floorDiv(a.halfY(), 2),
                        b.x(), b.z(), Math.floorDiv(b.halfY(), 2),
                        kind, corridor.halfWidthBlocks(), blend);
                // The piece's index is its position in the final list, and the chunk buckets store
                // that index instead of the piece.
                int index = all.size();
                all.add(new IndexedPiece(piece, corridor, ordinal, a));
                // The chunk range covers the segment's bounding box grown by half width, blend and
                // one spare block; intercity earthwork reaches 14.5, so a segment from x 10 to x
                // 14 spans -5 to 28, chunks -1 to 1. Being a box, it can list chunks that a
                // diagonal band misses.
                double reach = corridor.halfWidthBlocks() + blend + 1.0;
                int minChunkX = Math.floorDiv((int) Math.floor(Math.min(a.x(), b.x()) - reach), 16);
                int maxChunkX = Math.floorDiv((int) Math.floor(Math.max(a.x(), b.x()) + reach), 16);
                int minChunkZ = Math.floorDiv((int) Math.floor(Math.min(a.z(), b.z()) - reach), 16);
                int maxChunkZ = Math.floorDiv((int) Math.floor(Math.max(a.z(), b.z()) + reach), 16);
                for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                    for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                        cells.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(index);
                    }
                }
            }
        }
        this.pieces = List.copyOf(all);
        // The lists are packed into int arrays once building is done.
        Map<Long, int[]> packed = new HashMap<>(cells.size() * 2);
        for (Map.Entry<Long, List<Integer>> entry : cells.entrySet()) {
            packed.put(entry.getKey(), entry.getValue().stream().mapToInt(Integer::intValue).toArray());
        }
        this.byChunk = packed;
    }

    /**
     * Piece kind of a segment: SHARED ends take the other end's kind, a bridge or tunnel end makes
     * the whole piece one; null when both ends are SHARED.
     */
    static RoadCorridorContracts.PieceKind kind(CorridorNetwork.Kind a, CorridorNetwork.Kind b) {
        // A SHARED end adds nothing, so SHARED with EARTHWORK gives earthwork; BRIDGE is tested
        // before TUNNEL, so a segment with one of each is a bridge.
        if (a == CorridorNetwork.Kind.SHARED && b == CorridorNetwork.Kind.SHARED) {
            return null;
        }
        if (a == CorridorNetwork.Kind.BRIDGE || b == CorridorNetwork.Kind.BRIDGE) {
            return RoadCorridorContracts.PieceKind.BRIDGE;
        }
        if (a == CorridorNetwork.Kind.TUNNEL || b == CorridorNetwork.Kind.TUNNEL) {
            return RoadCorridorContracts.PieceKind.TUNNEL;
        }
        return RoadCorridorContracts.PieceKind.EARTHWORK;
    }

    public int pieceCount() {
        return pieces.size();
    }

    public List<IndexedPiece> pieces() {
        return pieces;
    }

    /** Pieces whose band reaches the chunk, in network order. */
    public List<RoadCorridorContracts.Piece> piecesForChunk(int chunkX, int chunkZ) {
        // A chunk that no band reaches has no entry and yields an empty list.
        int[] indices = byChunk.get(key(chunkX, chunkZ));
        if (indices == null) {
            return List.of();
        }
        List<RoadCorridorContracts.Piece> result = new ArrayList<>(indices.length);
        for (int index : indices) {
            result.add(pieces.get(index).piece());
        }
        // Copied so callers cannot change the result.
        return List.copyOf(result);
    }

    /** Pieces indexed in any chunk the inclusive block box touches, each once, in network order. */
    public List<IndexedPiece> indexedPiecesForBox(int minX, int minZ, int maxX, int maxZ) {
        // An inverted box yields nothing.
        if (minX > maxX || minZ > maxZ) {
            return List.of();
        }
        // A piece listed under several chunks of the box is set once, and reading the bits in
        // ascending order returns network order.
        BitSet seen = new BitSet(pieces.size());
        for (int cx = Math.floorDiv(minX, 16); cx <= Math.floorDiv(maxX, 16); cx++) {
            for (int cz = Math.floorDiv(minZ, 16); cz <= Math.floorDiv(maxZ, 16); cz++) {
                int[] indices = byChunk.get(key(cx, cz));
                if (indices != null) {
                    for (int index : indices) {
                        seen.set(index);
                    }
                }
            }
        }
        List<IndexedPiece> result = new ArrayList<>(seen.cardinality());
        for (int index = seen.nextSetBit(0); index >= 0; index = seen.nextSetBit(index + 1)) {
            result.add(pieces.get(index));
        }
        return result;
    }

    private static long key(int chunkX, int chunkZ) {
        // Same packing as CorridorNetwork.cellKey: chunk x in the high 32 bits and chunk z in the
        // low 32.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }
}
