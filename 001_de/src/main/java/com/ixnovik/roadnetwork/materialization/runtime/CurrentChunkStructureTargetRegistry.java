/*
 * Keeps one published snapshot of resolved structure footprints per server, together with the
 * gateway set and structure resource pair they were resolved against. publish builds a Snapshot
 * and replaces whatever that server held, revoke drops it, and current returns it. A Snapshot
 * hashes its dimension, resource revision, pair root and sorted footprints into rootSha256.
 * requireCurrent checks server, gateway set and dimension, then asks the registry under its lock
 * whether this snapshot is still the one held.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.runtime.VerifiedStructureResourceSnapshotPair;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The resolved foreign structure targets of each server: known structure footprints bound to the
 * gateway set and the structure resource pair they were resolved against. A snapshot stays
 * current while the registry still holds it for that server and dimension and the gateway set is
 * the same one.
 */
public final class CurrentChunkStructureTargetRegistry {
    /**
     * One shared registry; every access to its map goes through this object's monitor.
     */
    public static final CurrentChunkStructureTargetRegistry INSTANCE = new CurrentChunkStructureTargetRegistry();

    /** One resolved structure start: its id, start chunk, piece geometry hash and bounding box. */
    public record KnownFootprint(String registeredStructureId, ChunkKey startChunk, String pieceGeometryRootSha256,
                                 BlockBox box) {
        public KnownFootprint {
            // The id is stored in the form ResourceId renders it, and that stored form is what
            // sorting and both hashes use.
            registeredStructureId = ResourceId.of(Objects.requireNonNull(registeredStructureId,
                    "registeredStructureId")).toString();
            Objects.requireNonNull(startChunk, "startChunk");
            Objects.requireNonNull(box, "box");
            // The geometry root must be a SHA-256 string that CanonicalSha256 accepts, or
            // construction fails.
            if (!CanonicalSha256.isSha256(pieceGeometryRootSha256)) {
                throw new IllegalArgumentException("invalid piece geometry root");
            }
        }

        /** The identity of this captured structure instance: its id, start chunk, piece geometry and box. */
        public String instanceIdentityRootSha256() {
            // Hashes the same fields as a snapshot entry but under its own domain string, keeping
            // instance roots apart from snapshot roots.
            return new CanonicalSha256("dtc-road-network:current-chunk-structure-target-instance:v1")
                    .put(registeredStructureId).put(startChunk.x()).put(startChunk.z())
                    .put(pieceGeometryRootSha256).put(box.minX()).put(box.minY()).put(box.minZ())
                    .put(box.maxX()).put(box.maxY()).put(box.maxZ()).finish();
        }
    }

    /**
     * An inner rather than static class, so requireCurrent can lock the owning registry and read
     * its map.
     */
    public final class Snapshot {
        private final MinecraftServer server;
        private final String dimension;
        private final CurrentCityGatewaySet gateways;
        private final List<KnownFootprint> footprints;
        private final long resourceReloadRevision;
        private final String resourcePairRootSha256;
        private final String rootSha256;

        private Snapshot(MinecraftServer server, String dimension, CurrentCityGatewaySet gateways,
                         List<KnownFootprint> footprints, VerifiedStructureResourceSnapshotPair pair) {
            this.server = server;
            this.dimension = dimension;
            this.gateways = gateways;
            List<KnownFootprint> ordered = new ArrayList<>(footprints);
            // Sorting makes the root independent of the order footprints were passed in. List.sort
            // is stable, so footprints tying on id, start chunk and geometry root keep their input
            // order, and that order then enters the hash.
            ordered.sort(Comparator.comparing(KnownFootprint::registeredStructureId)
                    .thenComparing(KnownFootprint::startChunk)
                    .thenComparing(KnownFootprint::pieceGeometryRootSha256));
            this.footprints = List.copyOf(ordered);
            this.resourceReloadRevision = pair.reloadRevision();
            this.resourcePairRootSha256 = pair.rootSha256();
            CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:structure-target-snapshot:v1")
                    .put(dimension).put(resourceReloadRevision).put(resourcePairRootSha256)
                    .put(this.footprints.size());
            for (KnownFootprint footprint : this.footprints) {
                BlockBox box = footprint.box();
                hash.put(footprint.registeredStructureId())
                        .put(footprint.startChunk().x()).put(footprint.startChunk().z())
                        .put(footprint.pieceGeometryRootSha256())
                        .put(box.minX()).put(box.minY()).put(box.minZ())
                        .put(box.maxX()).put(box.maxY()).put(box.maxZ());
            }
            this.rootSha256 = hash.finish();
        }

        public List<KnownFootprint> footprints() {
            return footprints;
        }

        public long resourceReloadRevision() {
            return resourceReloadRevision;
        }

        public String resourcePairRootSha256() {
            return resourcePairRootSha256;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /** Whether this is still the registered snapshot of the level's server for this gateway set. */
        public boolean requireCurrent(ServerLevel level, CurrentCityGatewaySet currentGateways) {
            // Server and gateway set are compared by identity, so an equal but rebuilt gateway set
            // makes the snapshot stale.
            if (level == null || level.m_7654_() != server || currentGateways != gateways
                    || !dimension.equals(level.m_46472_().m_135782_().toString())) {
                return false;
            }
            // The map is read under the registry lock so a concurrent publish or revoke is seen.
            synchronized (CurrentChunkStructureTargetRegistry.this) {
                return byServer.get(server) == this;
            }
        }
    }

    /**
     * IdentityHashMap keys on the server object itself, holding one snapshot per server whatever
     * its dimension.
     */
    private final Map<MinecraftServer, Snapshot> byServer = new IdentityHashMap<>();

    private CurrentChunkStructureTargetRegistry() {
    }

    /** Registers the targets resolved for the level's server, replacing the previous snapshot. */
    public synchronized Snapshot publish(ServerLevel level, CurrentCityGatewaySet gateways,
                                        List<KnownFootprint> footprints, VerifiedStructureResourceSnapshotPair pair) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(gateways, "gateways");
        Objects.requireNonNull(footprints, "footprints");
        Objects.requireNonNull(pair, "pair");
        MinecraftServer server = Objects.requireNonNull(level.m_7654_(), "server");
        Snapshot snapshot = new Snapshot(server, level.m_46472_().m_135782_().toString(), gateways, footprints, pair);
        // Replaces any earlier snapshot of this server, including one for another dimension, after
        // which that earlier snapshot's requireCurrent returns false.
        byServer.put(server, snapshot);
        return snapshot;
    }

    public synchronized Optional<Snapshot> current(MinecraftServer server) {
        return Optional.ofNullable(byServer.get(server));
    }

    /**
     * After revoke every snapshot of that server fails requireCurrent, and current returns empty.
     */
    public synchronized void revoke(MinecraftServer server) {
        byServer.remove(server);
    }
}
