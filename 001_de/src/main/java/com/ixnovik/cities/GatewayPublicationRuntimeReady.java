/*
 * Keeps at most one READY epoch per server for the capital gateway publication, in a singleton
 * guarded by its own lock. publishCompleteAndBind and bindExistingComplete both check that the
 * server is unbound and the contracts are complete. They then either write the contracts and index
 * or open the stored index, insist that its canonical root equals the derived one, and record a
 * new Capability. Consumers keep that Capability and call requireCurrent. requireCurrent fails
 * after revoke, after another epoch replaces this one, for another folder or index, or once the
 * index no longer opens from disk. Epoch numbers rise across all servers and are never reused.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.city.gateway.AtomicCityRoadGatewayContractV1Store;
import com.ixnovik.cities.city.gateway.AtomicGatewayPublicationIndexV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * The one READY epoch of the capital gateway publication per server. An epoch is granted only for
 * a complete index (every planned city has its contract) that was written to, and read back from,
 * the world's data folder with the same canonical root. Consumers hold the {@link Capability} and
 * ask it to prove it is still current (same server, same folder, same index, still on disk) before
 * they rely on the published gateways. Revoking ends the epoch for good.
 */
public final class GatewayPublicationRuntimeReady {
    /**
     * The single shared registry; Capability.requireCurrent consults it, so every epoch check sees
     * the same map.
     */
    public static final GatewayPublicationRuntimeReady INSTANCE = new GatewayPublicationRuntimeReady();

    /**
     * Keyed by server identity, so two server objects that compare equal still get separate
     * epochs.
     */
    private final Map<MinecraftServer, Capability> ready = new IdentityHashMap<>();
    /**
     * Counter behind epoch numbers; the first granted epoch is 1 and each bind adds one.
     */
    private long epochs;

    private GatewayPublicationRuntimeReady() {
    }

    /**
     * Writes every city's contract and the complete index, reads the index back and grants the
     * READY epoch.
     */
    public synchronized Capability publishCompleteAndBind(MinecraftServer server, Path worldDataDirectory,
            GatewayPublicationIndexV1 index, List<CityRoadGatewayContractV1> contracts,
            AtomicGatewayPublicationIndexV1Store store) {
        // A second publish on a server that is already READY fails here, before anything is
        // written.
        requireUnbound(server);
        // Completeness is checked before writing, so an incomplete set never reaches disk.
        requireComplete(index, contracts);
        // Contracts go into the same data folder that the index store and the Capability use.
        AtomicCityRoadGatewayContractV1Store contractStore = new AtomicCityRoadGatewayContractV1Store(
                Objects.requireNonNull(worldDataDirectory, "world data directory"));
        // Every city's contract is written before the index, so a written index always follows its
        // contracts.
        for (CityRoadGatewayContractV1 contract : contracts) {
            contractStore.publish(contract);
        }
        Objects.requireNonNull(store, "gateway index store").publish(index);
        // Reading the index back proves it can be opened by generation and root before the epoch
        // is granted.
        GatewayPublicationIndexV1 readBack = store.open(index.generation(), index.canonicalRootSha256())
                .orElseThrow(() -> new IllegalStateException("Published gateway index did not read back"));
        // A read-back whose root differs throws instead of binding.
        return bind(server, worldDataDirectory, requireSameRoot(index, readBack));
    }

    /** Grants the READY epoch to an index published earlier, or nothing when none is on disk. */
    public synchronized Optional<Capability> bindExistingComplete(MinecraftServer server, Path worldDataDirectory,
            GatewayPublicationIndexV1 index, List<CityRoadGatewayContractV1> contracts,
            AtomicGatewayPublicationIndexV1Store store) {
        // The same guards as publishing apply, so reopening cannot replace a live epoch.
        requireUnbound(server);
        requireComplete(index, contracts);
        // Nothing is written on this path; an absent index yields empty and the caller reports the
        // world as unconnected.
        Optional<GatewayPublicationIndexV1> existing =
                Objects.requireNonNull(store, "gateway index store").open(index.generation(), index.canonicalRootSha256());
        if (existing.isEmpty()) {
            return Optional.empty();
        }
        // A stored index whose root disagrees with the freshly derived one throws instead of
        // returning empty.
        return Optional.of(bind(server, worldDataDirectory, requireSameRoot(index, existing.orElseThrow())));
    }

    /** The live READY epoch of the server, if any. */
    public synchronized Optional<Capability> current(MinecraftServer server) {
        // Returns the Capability itself; a revoked one has already been removed from the map, so
        // it is never returned.
        return Optional.ofNullable(ready.get(Objects.requireNonNull(server, "server")));
    }

    /** Ends the server's READY epoch; doing so twice is harmless. */
    public synchronized void revoke(MinecraftServer server) {
        // Marking the removed Capability revoked makes its requireCurrent fail even for holders
        // that already have it.
        Capability revoked = ready.remove(Objects.requireNonNull(server, "server"));
        if (revoked != null) {
            revoked.revoked = true;
        }
    }

    private Capability bind(MinecraftServer server, Path worldDataDirectory, GatewayPublicationIndexV1 index) {
        // The folder is stored absolute and normalized, so requireCurrent can compare paths given
        // in another form.
        Capability capability = new Capability(server,
                Objects.requireNonNull(worldDataDirectory, "world data directory").toAbsolutePath().normalize(),
                index, ++epochs);
        ready.put(server, capability);
        return capability;
    }

    /**
     * Also rejects a null server before the map lookup.
     */
    private void requireUnbound(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        if (ready.containsKey(server)) {
            throw new IllegalStateException("Capital gateway publication is already READY on this server");
        }
    }

    /**
     * The contracts must cover the generation's city ids exactly, with no city contracted twice.
     */
    private static void requireComplete(GatewayPublicationIndexV1 index, List<CityRoadGatewayContractV1> contracts) {
        Objects.requireNonNull(index, "gateway index");
        // List.copyOf rejects a null element before any contract is read.
        List<CityRoadGatewayContractV1> checked = List.copyOf(Objects.requireNonNull(contracts, "gateway contracts"));
        List<String> planned = index.generation().cityIds();
        Set<String> contracted = new HashSet<>();
        // A repeated city id in the contracts throws as a duplicate rather than being merged.
        for (CityRoadGatewayContractV1 contract : checked) {
            if (!contracted.add(contract.cityPlan().cityId())) {
                throw new IllegalArgumentException("Duplicate gateway contract for " + contract.cityPlan().cityId());
            }
        }
        // The size check catches duplicates in the planned list, which set equality alone would
        // miss. For example, planned [a, a] against contracted {a} gives equal sets but sizes 1
        // and 2, so it fails.
        if (planned.isEmpty() || !contracted.equals(Set.copyOf(planned)) || contracted.size() != planned.size()) {
            throw new IllegalArgumentException("Gateway publication is incomplete: planned=" + planned
                    + " contracted=" + contracted);
        }
    }

    /**
     * The derived index and the stored one are compared only by canonical root; the stored
     * instance is what gets bound.
     */
    private static GatewayPublicationIndexV1 requireSameRoot(GatewayPublicationIndexV1 expected,
            GatewayPublicationIndexV1 actual) {
        if (!expected.canonicalRootSha256().equals(actual.canonicalRootSha256())) {
            throw new IllegalStateException("Stored gateway index differs from the derived index");
        }
        return actual;
    }

    /** Proof of one READY epoch. */
    public static final class Capability {
        private final MinecraftServer server;
        private final Path worldStorageRoot;
        private final GatewayPublicationIndexV1 index;
        private final long epoch;
        /**
         * Volatile because revoke sets it under the registry's lock, while requireCurrent reads it
         * before taking that lock.
         */
        private volatile boolean revoked;

        private Capability(MinecraftServer server, Path worldStorageRoot, GatewayPublicationIndexV1 index,
                long epoch) {
            this.server = server;
            this.worldStorageRoot = worldStorageRoot;
            this.index = index;
            this.epoch = epoch;
        }

        public GatewayPublicationIndexV1 index() {
            return index;
        }

        public GatewayPublicationIndexV1.Generation generation() {
            return index.generation();
        }

        /** The world data folder the index and the per-city contracts live in. */
        public Path worldStorageRoot() {
            return worldStorageRoot;
        }

        public long epoch() {
            return epoch;
        }

        /**
         * Throws unless this epoch is still the server's READY epoch, for the same data folder and
         * index, and the index still reads back from disk with its root.
         */
        public void requireCurrent(MinecraftServer expectedServer, Path worldDataDirectory,
                GatewayPublicationIndexV1 expectedIndex) {
            // The epoch must still be the one in the registry; a later epoch for the same server
            // makes this one stale even if it is not revoked.
            if (revoked || expectedServer != server
                    || INSTANCE.current(server).orElse(null) != this) {
                throw new IllegalStateException("Capital gateway READY epoch " + epoch + " is no longer current");
            }
            // The given folder is normalized the same way as the stored one before comparing.
            if (!worldStorageRoot.equals(Objects.requireNonNull(worldDataDirectory, "world data directory")
                    .toAbsolutePath().normalize())) {
                throw new IllegalStateException("Capital gateway READY epoch belongs to another world folder");
            }
            // Indexes are compared by canonical root only.
            if (!index.canonicalRootSha256().equals(
                    Objects.requireNonNull(expectedIndex, "gateway index").canonicalRootSha256())) {
                throw new IllegalStateException("Capital gateway READY epoch holds another index");
            }
            // The disk check opens the index again on every call, so the call does file I/O each
            // time.
            if (new AtomicGatewayPublicationIndexV1Store(worldStorageRoot)
                    .open(index.generation(), index.canonicalRootSha256()).isEmpty()) {
                throw new IllegalStateException("Capital gateway index vanished from the world folder");
            }
        }
    }
}
