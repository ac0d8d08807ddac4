/*
 * Mirrors the Settlements reservation index for a structure probe on one server's Overworld.
 * prepare binds the adapter to one exact generator state instance. publish replaces the capital
 * chunk mask under the instance lock. candidateBlocked and coversReservedChunk answer by calling
 * CityReservationIndex.conflicts against that same state. close empties the mask and makes every
 * later query throw, so publishing and querying belong between prepare and close.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;

import de.quavero.settlements.runtime.worldgen.placement.CityReservationIndex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/**
 * The structure probe's view of the city reservations Settlements' City-Aware placements honour.
 * A candidate counts as blocked exactly when the Settlements reservation index rejects it at
 * runtime, so the probe never drops a start that will still generate. Publishing a capital layout
 * adds the capitals' chunks as the reservation mask; a chunk is covered only when it belongs to a
 * published capital and lies wholly inside a Settlements reservation disk.
 */
final class DtcSettlementsCityReservations implements AutoCloseable {
    /** Identity of the Settlements reservation contract the probe relies on. */
    private static final String CAPABILITY_ROOT = capabilityRoot();
    /** Any id does for the point queries of the mask: the index checks ids only for presence. */
    private static final ResourceLocation MASK_QUERY_ID =
            ResourceLocation.fromNamespaceAndPath("b7_cities", "capital_reservation_mask");

    private final MinecraftServer server;
    private final ChunkGeneratorStructureState state;
    /**
     * The current mask in absolute chunk coordinates, read and replaced only under the instance
     * lock; being a TreeSet without a comparator, it relies on CityChunk's natural ordering.
     */
    private final Set<CityChunk> publishedChunks = new TreeSet<>();
    /**
     * Volatile because candidateBlocked checks it without taking the lock that the other methods
     * hold.
     */
    private volatile boolean closed;

    private DtcSettlementsCityReservations(MinecraftServer server, ChunkGeneratorStructureState state) {
        this.server = server;
        this.state = state;
    }

    /** The adapter of the server's Overworld generator state. */
    static DtcSettlementsCityReservations prepare(MinecraftServer server, ChunkGeneratorStructureState state) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(state, "structure state");
        // The comparison is by identity: a state that is equal in content but is not the very
        // instance the server's Overworld holds is rejected, and so is a server that yields no
        // Overworld.
        if (server.m_129783_() == null || server.m_129783_().m_7726_().m_255415_() != state) {
            throw new IllegalArgumentException("City reservations require the Overworld's own structure state");
        }
        return new DtcSettlementsCityReservations(server, state);
    }

    /** Root of the reservation capability: the Settlements index and its reservation radius. */
    static String capabilityRootSha256() {
        return CAPABILITY_ROOT;
    }

    /** What one publication bound. */
    record Publication(String capabilityRootSha256, String structurePolicyRootSha256, int capitals,
            int reservedChunks) {
    }

    /** Publishes the capital chunks of the persisted layout as the reservation mask. */
    synchronized Publication publish(CapitalSettlementLayout layout) {
        requireOpen();
        Objects.requireNonNull(layout, "capital settlement layout");
        // A layout persisted for another seed would mask the wrong chunks, so the seed must match
        // the running world's seed exactly.
        if (layout.worldSeed() != server.m_129783_().m_7328_()) {
            throw new IllegalArgumentException("Capital layout belongs to another world seed");
        }
        // The new mask is built in full before the old one is touched, so a failure while walking
        // the layout leaves the previous mask in place.
        Set<CityChunk> chunks = new TreeSet<>();
        for (CapitalCity capital : layout.capitals()) {
            for (CityChunk relative : capital.shape().chunks()) {
                // Shape chunks are relative to their capital and are turned into absolute chunk
                // coordinates here; a chunk shared by two capitals collapses into one entry.
                chunks.add(new CityChunk(capital.absoluteChunkX(relative), capital.absoluteChunkZ(relative)));
            }
        }
        // Publication replaces the mask rather than extending it: chunks of an earlier layout that
        // are absent from this one stop counting as covered.
        publishedChunks.clear();
        publishedChunks.addAll(chunks);
        // reservedChunks counts distinct chunks. Two capitals of 3 and 4 chunks that share one
        // chunk report capitals 2 and reservedChunks 6.
        return new Publication(CAPABILITY_ROOT, layout.structurePolicyRootSha256(), layout.capitals().size(),
                chunks.size());
    }

    /** Whether Settlements' City-Aware placement rejects a start at this block anchor. */
    boolean candidateBlocked(String structureId, int blockX, int blockZ, int horizontalRadiusBlocks,
            int clearanceBlocks) {
        requireOpen();
        // The answer is the index's own answer for this state, with radius and clearance passed
        // through unchanged; a malformed structure id throws from ResourceLocation.parse before
        // the index is asked.
        return CityReservationIndex.conflicts(state, ResourceLocation.parse(Objects.requireNonNull(structureId,
                "reservation structure ID")), blockX, blockZ, horizontalRadiusBlocks, clearanceBlocks);
    }

    /**
     * Whether the chunk is a published capital chunk lying wholly inside a reservation disk (a disk
     * is convex, so its four corner blocks decide).
     */
    synchronized boolean coversReservedChunk(int chunkX, int chunkZ) {
        requireOpen();
        // Chunks outside the published mask are never covered, even when a reservation disk
        // reaches them.
        if (!publishedChunks.contains(new CityChunk(chunkX, chunkZ))) {
            return false;
        }
        // These are the chunk's block bounds: for chunk (2, -1) the corners lie at x 32 or 47 and
        // z -16 or -1.
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        for (int x : new int[] {minX, minX + 15}) {
            for (int z : new int[] {minZ, minZ + 15}) {
                // A radius and clearance of 0 turn the query into a point test, so each corner
                // must itself lie inside some reservation; the first corner found outside ends the
                // check with false.
                if (!CityReservationIndex.conflicts(state, MASK_QUERY_ID, x, z, 0, 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public synchronized void close() {
        // Repeated calls do nothing new. Afterwards publish, candidateBlocked and
        // coversReservedChunk throw through requireOpen, and the mask is dropped.
        closed = true;
        publishedChunks.clear();
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("City reservation adapter is closed");
        }
    }

    private static String capabilityRoot() {
        // The canonical text names the index class, the shape of the conflicts call and the
        // reservation radius, so a different radius yields a different root, and each Publication
        // records which contract it was made under.
        String canonical = "dtc-settlements-city-reservations-v1\n"
                + CityReservationIndex.class.getName() + "\n"
                + "conflicts(state,structure_id,block_x,block_z,horizontal_radius,clearance)\n"
                + "radius_blocks=" + CityReservationIndex.CITY_RESERVATION_RADIUS_BLOCKS + "\n";
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
