/*
 * Pure computation for the potential-structure-start guard. It widens a city part's chunk
 * footprint into scan bounds by the policy's neighbour margin, and places relative block envelopes
 * at start anchors to get the chunks they cover. It then projects candidate starts or placed
 * envelopes, each grown by a margin, onto a requested chunk rectangle. It also checks whether a
 * reservation's reach covers an envelope, and hashes a captured PolicyIdentity into a SHA-256 hex
 * string that changes whenever any captured field or placement changes. No method keeps state
 * between calls.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The pure geometry and identity part of the potential-structure-start guard: chunk footprints,
 * scan bounds, placed envelopes, the projection of starts onto a requested rectangle and the
 * canonical root hash of a captured policy. Nothing here touches the world.
 */
final class PotentialStructureStartGuardCore {
    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private PotentialStructureStartGuardCore() {
    }

    /** The two vanilla placement families the guard can model. */
    enum PlacementKind {
        RANDOM_SPREAD("minecraft:random_spread"),
        CONCENTRIC_RINGS("minecraft:concentric_rings");

        private final String id;

        PlacementKind(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }

        /** The kind of a vanilla codec type id; anything else fails closed. */
        static PlacementKind requireKnown(String encodedType) {
            Objects.requireNonNull(encodedType, "encoded placement type");
            // Linear scan over both constants with an exact, case-sensitive match, so a type id
            // differing only in letter case is rejected as unsupported.
            for (PlacementKind kind : values()) {
                if (kind.id.equals(encodedType)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException(
                    "Unsupported structure placement codec type (fail closed): " + encodedType);
        }
    }

    /** Inclusive chunk footprint of a city part. */
    record Footprint(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * Rejects min greater than max on either axis; a single chunk has min equal to max, so a
         * footprint always covers at least one chunk.
         */
        Footprint {
            if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
                throw new IllegalArgumentException("Footprint has inverted bounds");
            }
        }
    }

    /** The footprint grown by the neighbour margin; long so that growing never wraps. */
    record ScanBounds(long minChunkX, long minChunkZ, long maxChunkX, long maxChunkZ) {
        /**
         * Inclusive on all four edges; each int coordinate is widened to long for the comparison
         * against the long bounds.
         */
        boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minChunkX && chunkX <= maxChunkX && chunkZ >= minChunkZ && chunkZ <= maxChunkZ;
        }
    }

    /** Horizontal block box of a structure relative to its start anchor, inclusive. */
    record BlockEnvelope(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        BlockEnvelope {
            if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
                throw new IllegalArgumentException("Block envelope has inverted bounds");
            }
        }

        /**
         * The smallest box holding both envelopes; it stays valid because each min comes from the
         * smaller and each max from the larger of two already valid envelopes.
         */
        BlockEnvelope union(BlockEnvelope other) {
            Objects.requireNonNull(other, "other envelope");
            return new BlockEnvelope(Math.min(minBlockX, other.minBlockX), Math.min(minBlockZ, other.minBlockZ),
                    Math.max(maxBlockX, other.maxBlockX), Math.max(maxBlockZ, other.maxBlockZ));
        }
    }

    /** The chunks an envelope covers once placed at a start anchor, inclusive. */
    record ChunkEnvelope(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        ChunkEnvelope {
            if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
                throw new IllegalArgumentException("Chunk envelope has inverted bounds");
            }
        }
    }

    /** One member of a structure set with its selection weight. */
    record StructureMember(String structureId, int weight) {
        StructureMember {
            Objects.requireNonNull(structureId, "structure ID");
        }
    }

    /** Identity of one participating structure set: its placement codec form and members. */
    record PlacementIdentity(String structureSetId, PlacementKind kind, String encodedPlacement,
            List<StructureMember> members, List<String> participatingStructureIds) {
        /**
         * Scalar fields are null-checked and both lists are frozen with List.copyOf, which also
         * rejects null elements, so hashing later never meets a null list entry.
         */
        PlacementIdentity {
            Objects.requireNonNull(structureSetId, "structure-set ID");
            Objects.requireNonNull(kind, "placement kind");
            Objects.requireNonNull(encodedPlacement, "encoded placement");
            members = List.copyOf(members);
            participatingStructureIds = List.copyOf(participatingStructureIds);
        }
    }

    /** Everything the avoided-structure policy depends on, as captured from Lost Cities and the level. */
    record PolicyIdentity(List<String> configuredAvoidedIds, List<String> unmatchedConfiguredIds,
            boolean avoidVillages, boolean avoidStructuresAdjacent, boolean avoidVillagesAdjacent,
            List<String> effectiveAvoidedIds, List<PlacementIdentity> placements) {
        /**
         * Freezing the lists here means the hash computed later reflects the values at capture,
         * even if the caller's lists change afterwards.
         */
        PolicyIdentity {
            configuredAvoidedIds = List.copyOf(configuredAvoidedIds);
            unmatchedConfiguredIds = List.copyOf(unmatchedConfiguredIds);
            effectiveAvoidedIds = List.copyOf(effectiveAvoidedIds);
            placements = List.copyOf(placements);
        }

        /**
         * Lost Cities avoids structures in the chunk itself, and with the adjacent options also in
         * the eight neighbours, so callers must scan at least one chunk beyond their footprint then.
         */
        int requiredNeighborMargin() {
            // Example: avoidVillages alone gives margin 0; either adjacent flag, or both, gives 1.
            return avoidStructuresAdjacent || avoidVillagesAdjacent ? 1 : 0;
        }
    }

    /**
     * Grows each edge by the margin in long arithmetic. Example: footprint (0,0)-(2,1) with margin
     * 1 gives bounds (-1,-1)-(3,2). A negative margin is refused because it could shrink or invert
     * the bounds.
     */
    static ScanBounds scanBounds(Footprint footprint, int neighborMargin) {
        Objects.requireNonNull(footprint, "footprint");
        if (neighborMargin < 0) {
            throw new IllegalArgumentException("Neighbor margin must be non-negative");
        }
        return new ScanBounds((long) footprint.minChunkX() - neighborMargin,
                (long) footprint.minChunkZ() - neighborMargin,
                (long) footprint.maxChunkX() + neighborMargin,
                (long) footprint.maxChunkZ() + neighborMargin);
    }

    /** Places a relative envelope at a start anchor and returns the chunks it covers. */
    static ChunkEnvelope placeBlockEnvelope(int originBlockX, int originBlockZ, BlockEnvelope envelope) {
        Objects.requireNonNull(envelope, "block envelope");
        // addExact throws ArithmeticException when anchor plus offset leaves the int range,
        // instead of wrapping to a chunk on the far side of the world.
        int minX = Math.addExact(originBlockX, envelope.minBlockX());
        int minZ = Math.addExact(originBlockZ, envelope.minBlockZ());
        int maxX = Math.addExact(originBlockX, envelope.maxBlockX());
        int maxZ = Math.addExact(originBlockZ, envelope.maxBlockZ());
        // floorDiv by 16 rounds toward negative infinity, so block -1 is chunk -1 and block 15 is
        // chunk 0. Example: anchor x 32 with envelope x -20..10 spans blocks 12..42, which is
        // chunks 0..2.
        return new ChunkEnvelope(Math.floorDiv(minX, 16), Math.floorDiv(minZ, 16),
                Math.floorDiv(maxX, 16), Math.floorDiv(maxZ, 16));
    }

    /**
     * Every requested chunk within the margin (Chebyshev distance in chunks) of a candidate start.
     * Example: a start at (5, 5) with margin 1 blocks (4..6, 4..6) where those lie in the request.
     */
    static Set<PotentialStructureConflictProbe.Chunk> projectPotentialStarts(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            Collection<PotentialStructureConflictProbe.Chunk> candidates, int margin) {
        Objects.requireNonNull(requestedChunks, "requested chunks");
        Objects.requireNonNull(candidates, "candidate starts");
        requireMargin(margin);
        // The TreeSet merges the overlapping squares of nearby candidates into one set of chunks,
        // which is then returned as an immutable copy.
        TreeSet<PotentialStructureConflictProbe.Chunk> projected = new TreeSet<>();
        for (PotentialStructureConflictProbe.Chunk candidate : candidates) {
            Objects.requireNonNull(candidate, "candidate start");
            // Widening to long before applying the margin keeps a candidate near the int limits
            // from wrapping; addClipped narrows back to int only after clipping to the request.
            addClipped(projected, requestedChunks, (long) candidate.x() - margin, (long) candidate.z() - margin,
                    (long) candidate.x() + margin, (long) candidate.z() + margin);
        }
        return Set.copyOf(projected);
    }

    /** Every requested chunk within the margin of a placed envelope. */
    static Set<PotentialStructureConflictProbe.Chunk> projectExactEnvelopes(
            PotentialStructureConflictProbe.Rectangle requestedChunks,
            Collection<ChunkEnvelope> envelopes, int margin) {
        Objects.requireNonNull(requestedChunks, "requested chunks");
        Objects.requireNonNull(envelopes, "placed envelopes");
        requireMargin(margin);
        TreeSet<PotentialStructureConflictProbe.Chunk> projected = new TreeSet<>();
        for (ChunkEnvelope envelope : envelopes) {
            Objects.requireNonNull(envelope, "placed envelope");
            // Like a start, but the whole chunk box of the envelope is grown. Example: envelope
            // (0,0)-(1,0) with margin 1 marks chunks x -1..2, z -1..1, as far as they lie in the
            // request.
            addClipped(projected, requestedChunks, (long) envelope.minChunkX() - margin,
                    (long) envelope.minChunkZ() - margin, (long) envelope.maxChunkX() + margin,
                    (long) envelope.maxChunkZ() + margin);
        }
        return Set.copyOf(projected);
    }

    /**
     * True when a reservation published at a chunk-aligned start anchor with the given horizontal
     * radius and clearance touches every chunk the envelope covers. The query reaches the blocks
     * -reach..+reach around the anchor, reach = radius + clearance.
     */
    static boolean reservationQueryReachesEveryEnvelopeChunk(
            BlockEnvelope envelope, int horizontalRadiusBlocks, int clearanceBlocks) {
        Objects.requireNonNull(envelope, "physical envelope");
        // A negative radius or clearance answers false rather than throwing, so such a reservation
        // is treated as not covering the envelope.
        if (horizontalRadiusBlocks < 0 || clearanceBlocks < 0) {
            return false;
        }
        long reach = (long) horizontalRadiusBlocks + clearanceBlocks;
        // The reach spans chunks floorDiv(-reach,16)..floorDiv(reach,16) around the anchor chunk.
        // Example: radius 20 and clearance 4 give reach 24, so chunks -2..1; an envelope from
        // block -30 to 20 lies in chunks -2..1 and passes, while one reaching block 32 touches
        // chunk 2 and fails.
        long minReachedChunk = Math.floorDiv(-reach, 16L);
        long maxReachedChunk = Math.floorDiv(reach, 16L);
        return Math.floorDiv(envelope.minBlockX(), 16) >= minReachedChunk
                && Math.floorDiv(envelope.maxBlockX(), 16) <= maxReachedChunk
                && Math.floorDiv(envelope.minBlockZ(), 16) >= minReachedChunk
                && Math.floorDiv(envelope.maxBlockZ(), 16) <= maxReachedChunk;
    }

    /** SHA-256 over the canonical, length-prefixed form of the policy identity. */
    static String policyRootHashSha256(PolicyIdentity identity) {
        Objects.requireNonNull(identity, "policy identity");
        // The leading version line ties the hash to this exact canonical layout; the fields after
        // it are always written in this fixed order.
        StringBuilder canonical = new StringBuilder(4_096).append("dtc-potential-structure-policy-v1\n");
        field(canonical, "configured_avoided", identity.configuredAvoidedIds());
        field(canonical, "unmatched_configured", identity.unmatchedConfiguredIds());
        field(canonical, "avoid_villages", Boolean.toString(identity.avoidVillages()));
        field(canonical, "avoid_structures_adjacent", Boolean.toString(identity.avoidStructuresAdjacent()));
        field(canonical, "avoid_villages_adjacent", Boolean.toString(identity.avoidVillagesAdjacent()));
        field(canonical, "effective_avoided", identity.effectiveAvoidedIds());
        // The count is written before the entries so that different placement lists cannot produce
        // the same text by concatenation.
        canonical.append("placements=").append(identity.placements().size()).append('\n');
        identity.placements().stream()
                .sorted((left, right) -> left.structureSetId().compareTo(right.structureSetId()))
                .forEach(placement -> {
                    field(canonical, "set", placement.structureSetId());
                    field(canonical, "kind", placement.kind().id());
                    field(canonical, "placement", placement.encodedPlacement());
                    canonical.append("members=").append(placement.members().size()).append('\n');
                    for (StructureMember member : placement.members()) {
                        // Each member is written as id#weight, for example "a:b#3", and
                        // length-prefixed like every other value.
                        field(canonical, "member", member.structureId() + "#" + member.weight());
                    }
                    field(canonical, "participating", placement.participatingStructureIds());
                });
        try {
            // Every Java platform must provide SHA-256, so the catch is not expected to run. The
            // text is encoded as UTF-8 and the digest rendered as 64 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Writes name:length:value, so "abc" under "set" becomes "set:3:abc". The length prefix keeps
     * a value containing a colon or newline from being read as further fields. A null value throws
     * with the field name as message.
     */
    private static void field(StringBuilder out, String name, String value) {
        String checked = Objects.requireNonNull(value, name);
        out.append(name).append(':').append(checked.length()).append(':').append(checked).append('\n');
    }

    /**
     * Writes a header name[n] and then each element as a single field under the same name; an
     * empty list writes only "name[0]".
     */
    private static void field(StringBuilder out, String name, List<String> values) {
        out.append(name).append('[').append(values.size()).append("]\n");
        for (String value : values) {
            field(out, name, value);
        }
    }

    private static void requireMargin(int margin) {
        if (margin < 0) {
            throw new IllegalArgumentException("Projection margin must be non-negative");
        }
    }

    /**
     * Intersects the grown box with the request. If they do not overlap, a from value exceeds its
     * to value and the loops add nothing; coordinates are narrowed to int only after clipping.
     */
    private static void addClipped(Set<PotentialStructureConflictProbe.Chunk> out,
            PotentialStructureConflictProbe.Rectangle request, long minX, long minZ, long maxX, long maxZ) {
        long fromX = Math.max(minX, request.minX());
        long fromZ = Math.max(minZ, request.minZ());
        long toX = Math.min(maxX, request.maxX());
        long toZ = Math.min(maxZ, request.maxZ());
        for (long x = fromX; x <= toX; x++) {
            for (long z = fromZ; z <= toZ; z++) {
                out.add(new PotentialStructureConflictProbe.Chunk((int) x, (int) z));
            }
        }
    }
}
