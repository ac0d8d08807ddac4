/*
 * Declares the probe that reports where possible structure starts or vanilla mineshafts may meet
 * city chunks, plus the value records it trades in. A Scan binds a requested rectangle, the policy
 * root and the start chunks, and checks that every start lies inside the rectangle. An
 * InterventionChunk carries sixteen row masks of changed cells, and a MineInterventionResult keeps
 * its status and named chunk consistent. Implementations supply scanning, publishing and closing;
 * the default mine check only answers UNKNOWN.
 */
package com.ixnovik.cities.compat;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A server-owned view of the structure starts that could still appear near DTC cities. It is bound
 * to one structure-policy root; every scan result carries that root so callers can compare it with
 * their pin. Closing the owner closes every view derived from it.
 */
public interface PotentialStructureConflictProbe extends AutoCloseable {

    /** Root hash of the structure policy this probe was prepared for. */
    String structurePolicyRootSha256();

    /** Throws when the probe (or its owner) was closed or poisoned. */
    void requireLive();

    /** The view used while capitals are planned; it never publishes reservations. */
    PotentialStructureConflictProbe capitalPlanningView();

    boolean isCapitalPlanningOnly();

    boolean canPublishCapitalReservations();

    /** Publishes the reservations of the persisted capital layout to the owning adapter. */
    void publishCapitalReservations(CapitalSettlementLayout layout);

    /**
     * Whether a vanilla mine start definitely collides with the given intervention chunks. A view
     * without a forecast cannot tell, so the default answers UNKNOWN.
     */
    default MineInterventionResult definiteMineshaftConflict(
            Set<InterventionChunk> affectedChunks, int cityGroundY) {
        // The liveness check comes first, so a closed probe throws before the argument is checked.
        requireLive();
        Objects.requireNonNull(affectedChunks, "intervention chunks");
        // UNKNOWN with an empty chunk meets the result's rule that only a definite conflict names
        // a chunk.
        return new MineInterventionResult(MineInterventionStatus.UNKNOWN, Optional.empty(),
                "this probe view has no mine forecast");
    }

    /** Every chunk of the requested rectangle that a potential structure start may reach. */
    Scan scan(Rectangle requestedChunks);

    @Override
    void close();

    /** One chunk position, ordered by x, then z. */
    record Chunk(int x, int z) implements Comparable<Chunk> {
        @Override
        public int compareTo(Chunk other) {
            // x decides first: (0, 5) sorts before (1, -3).
            int byX = Integer.compare(x, other.x);
            return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }

    /** Inclusive chunk rectangle. */
    record Rectangle(int minX, int minZ, int maxX, int maxZ) {
        public Rectangle {
            // Equal bounds are allowed and describe a single chunk.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("Chunk rectangle has inverted bounds: "
                        + minX + "," + minZ + ".." + maxX + "," + maxZ);
            }
        }

        /** The number of chunks the rectangle covers, as a long (a large rectangle overflows an int). */
        public long chunkCount() {
            // Casting before subtracting keeps the arithmetic in long: (-2, 0)..(2, 3) gives 5 × 4
            // = 20 chunks.
            return ((long) maxX - minX + 1) * ((long) maxZ - minZ + 1);
        }

        public boolean contains(Chunk chunk) {
            return contains(chunk.x(), chunk.z());
        }

        public boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minX && chunkX <= maxX && chunkZ >= minZ && chunkZ <= maxZ;
        }
    }

    /** The result of one scan: the requested rectangle, the policy root and the blocked chunks. */
    record Scan(Rectangle requestedChunks, String structurePolicyRootSha256, Set<Chunk> potentialStartChunks) {
        public Scan {
            Objects.requireNonNull(requestedChunks, "requested chunks");
            Objects.requireNonNull(structurePolicyRootSha256, "structure policy root");
            // Set.copyOf gives an unmodifiable copy, rejects null elements and collapses
            // duplicates.
            potentialStartChunks = Set.copyOf(Objects.requireNonNull(potentialStartChunks, "potential start chunks"));
            for (Chunk chunk : potentialStartChunks) {
                // Because every start lies inside the rectangle, blocks() can answer for any chunk
                // of the rectangle from the set alone.
                if (!requestedChunks.contains(chunk)) {
                    throw new IllegalArgumentException("Scan result lies outside its requested rectangle: " + chunk);
                }
            }
        }

        /** True when a potential structure start reaches the chunk; outside the request fails. */
        public boolean blocks(int chunkX, int chunkZ) {
            // A chunk outside the rectangle throws rather than returning false, so an unscanned
            // chunk is never taken as free.
            if (!requestedChunks.contains(chunkX, chunkZ)) {
                throw new IllegalArgumentException("Chunk " + chunkX + "," + chunkZ + " was not scanned");
            }
            return potentialStartChunks.contains(new Chunk(chunkX, chunkZ));
        }
    }

    /**
     * A chunk the city would change below its ground (a transition root), with the cells it
     * changes: one 16-bit mask of local x columns per local z row (index 0..15). Ordered by chunk
     * only, so one chunk can be owned by one intervention at most.
     */
    record InterventionChunk(Chunk chunk, List<Integer> rowMasks) implements Comparable<InterventionChunk> {
        public InterventionChunk {
            Objects.requireNonNull(chunk, "intervention chunk");
            // List.copyOf also rejects null masks.
            rowMasks = List.copyOf(Objects.requireNonNull(rowMasks, "intervention row masks"));
            if (rowMasks.size() != 16) {
                throw new IllegalArgumentException("An intervention chunk needs 16 row masks");
            }
            for (int mask : rowMasks) {
                // Only the low 16 bits may be set: 0xFFFF marks all sixteen columns, while 0x10000
                // or any negative value is rejected.
                if ((mask & ~0xffff) != 0) {
                    throw new IllegalArgumentException("Intervention row mask exceeds 16 columns: " + mask);
                }
            }
        }

        @Override
        public int compareTo(InterventionChunk other) {
            return chunk.compareTo(other.chunk);
        }
    }

    enum MineInterventionStatus {
        NO_DEFINITE_CONFLICT,
        DEFINITE_CONFLICT,
        UNKNOWN
    }

    record MineInterventionResult(MineInterventionStatus status, Optional<Chunk> conflictingChunk, String reason) {
        public MineInterventionResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(conflictingChunk, "conflicting chunk");
            Objects.requireNonNull(reason, "reason");
            // Comparing the two booleans means DEFINITE_CONFLICT must name a chunk and the other
            // statuses must not.
            if ((status == MineInterventionStatus.DEFINITE_CONFLICT) != conflictingChunk.isPresent()) {
                throw new IllegalArgumentException("Only a definite conflict names its chunk");
            }
        }
    }
}
