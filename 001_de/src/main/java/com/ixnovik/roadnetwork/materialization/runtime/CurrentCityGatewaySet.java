/*
 * Resolves, caches and checks the Cities gateway view that a road writer works against. resolve
 * first needs a READY capability and a dimension and seed that match the index. It then reuses the
 * server's cached set if that set was built for the same capability object and dimension;
 * otherwise it opens every indexed city contract from the capability's world storage root and
 * caches the new set. Both paths pass through requireCurrent before returning, so a set is handed
 * out only while its epoch still checks. The static cache is shared across threads under its own
 * monitor, and both forget and resolve (when no epoch is READY) clear a server's entry.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.AtomicCityRoadGatewayContractV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;

import de.calsator.world.port211.Port211;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * The Cities gateways a road writer may rely on: the READY publication epoch of the level's server,
 * its index and every city's contract, read back from the world folder under the index's roots.
 * One set is kept per READY epoch, so holders can compare sets by identity; a new epoch (or a
 * revoked one) makes the old set stale.
 */
public final class CurrentCityGatewaySet {
    /**
     * Keyed by server identity with one set per server; a set for another capability or dimension
     * replaces the entry instead of adding a second one.
     */
    private static final Map<MinecraftServer, CurrentCityGatewaySet> RESOLVED = new IdentityHashMap<>();

    private final MinecraftServer server;
    private final String dimension;
    private final GatewayPublicationRuntimeReady.Capability ready;
    private final Map<String, CityRoadGatewayContractV1> contracts;

    private CurrentCityGatewaySet(MinecraftServer server, String dimension,
            GatewayPublicationRuntimeReady.Capability ready, Map<String, CityRoadGatewayContractV1> contracts) {
        this.server = server;
        this.dimension = dimension;
        this.ready = ready;
        // The map is wrapped, not copied; resolve never touches it after construction, so the view
        // keeps index order and never changes.
        this.contracts = Collections.unmodifiableMap(contracts);
    }

    /**
     * The current set of the level, or empty when Cities has no READY epoch for its server, the
     * level is not the published dimension, or a contract of the index does not read back.
     */
    public static Optional<CurrentCityGatewaySet> resolve(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        MinecraftServer server = level.m_7654_();
        if (server == null) {
            return Optional.empty();
        }
        GatewayPublicationRuntimeReady.Capability ready =
                GatewayPublicationRuntimeReady.INSTANCE.current(server).orElse(null);
        // Losing the READY epoch drops the cached set, so no later call can return a set from the
        // lost epoch.
        if (ready == null) {
            forget(server);
            return Optional.empty();
        }
        String dimension = level.m_46472_().m_135782_().toString();
        GatewayPublicationIndexV1 index = ready.index();
        CityRoadGatewayContractV1.WorldIdentity world = index.generation().world();
        // A dimension or seed mismatch returns empty without touching the cache, since the cached
        // entry may still serve the published dimension.
        if (!world.dimensionId().equals(dimension) || world.worldSeed() != level.m_7328_()) {
            return Optional.empty();
        }
        // Comparing the capability by identity makes each READY epoch object its own cache key; a
        // cached set that fails requireCurrent gives empty but stays cached.
        synchronized (RESOLVED) {
            CurrentCityGatewaySet known = RESOLVED.get(server);
            if (known != null && known.ready == ready && known.dimension.equals(dimension)) {
                return known.requireCurrent(level) ? Optional.of(known) : Optional.empty();
            }
        }
        // A LinkedHashMap keeps index order, which contracts() and gateways() expose.
        Map<String, CityRoadGatewayContractV1> contracts = new LinkedHashMap<>();
        AtomicCityRoadGatewayContractV1Store store = new AtomicCityRoadGatewayContractV1Store(ready.worldStorageRoot());
        try {
            for (GatewayPublicationIndexV1.CityEntry entry : index.cities()) {
                CityRoadGatewayContractV1 contract =
                        store.open(world, entry.cityId(), entry.contractRootSha256()).orElse(null);
                if (contract == null) {
                    // One contract that does not open fails the whole set; a partial set is never
                    // built or cached.
                    return Optional.empty();
                }
                contracts.put(entry.cityId(), contract);
            }
        } catch (RuntimeException unreadable) {
            // Any runtime failure while opening contracts counts as unreadable and yields empty,
            // with nothing cached.
            return Optional.empty();
        }
        CurrentCityGatewaySet resolved = new CurrentCityGatewaySet(server, dimension, ready, contracts);
        if (!resolved.requireCurrent(level)) {
            return Optional.empty();
        }
        // Contracts are read outside the lock, so another thread may have cached a set for the
        // same epoch meanwhile; returning that one keeps a single instance per epoch, so holders
        // can compare sets by identity.
        synchronized (RESOLVED) {
            CurrentCityGatewaySet raced = RESOLVED.get(server);
            if (raced != null && raced.ready == ready && raced.dimension.equals(dimension)) {
                return Optional.of(raced);
            }
            RESOLVED.put(server, resolved);
        }
        return Optional.of(resolved);
    }

    /** Drops the server's cached set. */
    public static void forget(MinecraftServer server) {
        synchronized (RESOLVED) {
            RESOLVED.remove(server);
        }
    }

    /** The published gateway index of this set. */
    public GatewayPublicationIndexV1 index() {
        return ready.index();
    }

    /** The Cities READY epoch this set was read under. */
    public GatewayPublicationRuntimeReady.Capability ready() {
        return ready;
    }

    /** The contracts of the index, by city id, in index order. */
    public Map<String, CityRoadGatewayContractV1> contracts() {
        return contracts;
    }

    /** The contract of one city, if the index names it. */
    public Optional<CityRoadGatewayContractV1> contract(String cityId) {
        return Optional.ofNullable(contracts.get(cityId));
    }

    /** Every gateway of every contract, in index order. */
    public List<CityRoadGatewayContractV1.RoadGateway> gateways() {
        List<CityRoadGatewayContractV1.RoadGateway> all = new ArrayList<>();
        for (CityRoadGatewayContractV1 contract : contracts.values()) {
            all.addAll(contract.gateways());
        }
        // Returns an unmodifiable copy; a contract with no gateways adds nothing.
        return List.copyOf(all);
    }

    /**
     * Whether the set still belongs to the level: same server and dimension, and the Cities epoch
     * is still READY for the same world folder and index.
     */
    public boolean requireCurrent(ServerLevel level) {
        // The server and dimension checks come first; the epoch check runs only when both pass.
        if (level == null || level.m_7654_() != server
                || !dimension.equals(level.m_46472_().m_135782_().toString())) {
            return false;
        }
        Path dataPath = Port211.dataPath(server);
        try {
            // Any runtime exception from the capability's own check reads as stale and gives false
            // instead of propagating.
            ready.requireCurrent(server, dataPath, ready.index());
            return true;
        } catch (RuntimeException stale) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "CurrentCityGatewaySet[" + dimension + ", epoch=" + ready.epoch() + ", cities="
                + contracts.keySet() + ", index=" + Objects.toString(ready.index().canonicalRootSha256()) + "]";
    }
}
