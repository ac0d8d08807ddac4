/*
 * Derives the road-gateway contracts for the V4 capitals and builds a publication index from them.
 * It then either writes and binds that index or rebinds one already stored, and finally binds the
 * gateway surface runtime. Both public entry points share bind and differ only in its publish
 * flag. A rejected derivation or a missing stored index comes back as an unconnected Result. A
 * failure while binding the surface runtime clears both runtimes and propagates. On reopen, the
 * exact projection is tried against the store first, then a legacy-ownership projection.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.city.gateway.AtomicGatewayPublicationIndexV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.gateway.V4CapitalRoadGatewayContractV1Deriver;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public final class V4CapitalGatewayPublication {
    private V4CapitalGatewayPublication() {}

    /**
     * Fresh publication: derives, writes the index and binds it.
     */
    public static Result publish(MinecraftServer server, WorldCatalogPin pin,
            MandatoryCapitalRegionsV4 regionalPlan, PineCapitalLayoutV4 layout,
            V4CapitalSurfacePlanIndex planIndex, DtcV4TerrainView terrain) {
        return bind(server, pin, regionalPlan, layout, planIndex, terrain, true);
    }

    /**
     * Reopen path: nothing is written, and it succeeds only when a matching index was stored
     * earlier.
     */
    public static Result reopenExisting(MinecraftServer server, WorldCatalogPin pin,
            MandatoryCapitalRegionsV4 regionalPlan, PineCapitalLayoutV4 layout,
            V4CapitalSurfacePlanIndex planIndex, DtcV4TerrainView terrain) {
        return bind(server, pin, regionalPlan, layout, planIndex, terrain, false);
    }

    private static Result bind(MinecraftServer server, WorldCatalogPin pin,
            MandatoryCapitalRegionsV4 regionalPlan, PineCapitalLayoutV4 layout,
            V4CapitalSurfacePlanIndex planIndex, DtcV4TerrainView terrain, boolean publish) {
        Objects.requireNonNull(server, "live server");
        Objects.requireNonNull(pin, "pinned catalog");
        Objects.requireNonNull(regionalPlan, "bound V4 regional plan");
        Objects.requireNonNull(layout, "bound V4 capital layout");
        Objects.requireNonNull(planIndex, "final V4 surface index");
        Objects.requireNonNull(terrain, "final V4 terrain view");
        // The four timestamps split the work into derive, index, store and bind phases, which are
        // logged at the end.
        final long started = System.nanoTime();
        V4CapitalRoadGatewayContractV1Deriver.Projection projection;
        try {
            projection = V4CapitalRoadGatewayContractV1Deriver.derive(
                    regionalPlan, pin, layout, planIndex, terrain,
                    server.m_129783_().m_141937_(),
                    server.m_129783_().m_151558_() - 1);
        } catch (IllegalArgumentException exception) {
            return Result.unconnected(Map.of("v4-capital-gateways",
                    "exact final V4 gateway projection rejected: " + exception.getMessage()));
        }
        final long deriveFinished = System.nanoTime();
        List<CityRoadGatewayContractV1> contracts = projection.contracts();
        // City ids keep contract order, and the same list feeds both the generation's planned ids
        // and the first index.
        final List<String> cityIds = contracts.stream().map(contract -> contract.cityPlan().cityId()).toList();
        // The generation ties the index to the world, the pinned catalog and the capital plan
        // root; the store derives the index path from it, so any change there gives a different
        // file.
        final GatewayPublicationIndexV1.Generation generation = new GatewayPublicationIndexV1.Generation(
                projection.world(),
                new GatewayPublicationIndexV1.Catalog(
                        pin.catalogId(), pin.revision(), pin.rootSha256()),
                new GatewayPublicationIndexV1.CapitalPlan(
                        "dtc-cities-mandatory-capital-regions-v5",
                        5,
                        regionalPlan.canonicalRootSha256()),
                cityIds);
        GatewayPublicationIndexV1 index = GatewayPublicationIndexV1.fromCompleteContracts(
                generation, cityIds, contracts);
        final Path worldDataDirectory = Port211.dataPath(server);
        AtomicGatewayPublicationIndexV1Store store =
                new AtomicGatewayPublicationIndexV1Store(worldDataDirectory);
        // With NOFOLLOW_LINKS a symbolic link is tested itself, so a dangling link still counts as
        // present. The check runs before the costly legacy derivation.
        if (!publish && !Files.exists(store.indexPathFor(generation), LinkOption.NOFOLLOW_LINKS)) {
            return Result.unconnected(Map.of("publication-index",
                    "initialized V4 world has no prior exact complete five-capital gateway index"));
        }
        if (!publish) {
            // The supplier defers legacy derivation until opening with the exact projection's root
            // has failed.
            projection = selectExistingProjection(store, generation, projection, () ->
                    V4CapitalRoadGatewayContractV1Deriver.deriveLegacyOwnership(
                            regionalPlan, pin, layout, planIndex, terrain,
                            server.m_129783_().m_141937_(),
                            server.m_129783_().m_151558_() - 1));
            contracts = projection.contracts();
            // Rebuilt from the generation's planned ids, so the bound index matches whichever
            // projection the store accepted.
            index = indexFor(generation, projection);
        }
        final long indexFinished = System.nanoTime();
        final GatewayPublicationRuntimeReady.Capability capability;
        if (publish) {
            capability = GatewayPublicationRuntimeReady.INSTANCE
                    .publishCompleteAndBind(server, worldDataDirectory, index, contracts, store);
        } else {
            Optional<GatewayPublicationRuntimeReady.Capability> existing = GatewayPublicationRuntimeReady.INSTANCE
                    .bindExistingComplete(server, worldDataDirectory, index, contracts, store);
            if (existing.isEmpty()) {
                return Result.unconnected(Map.of("publication-index",
                        "previously published exact V4 five-capital gateway index is absent"));
            }
            // Safe to unwrap: the empty case returned just above.
            capability = existing.orElseThrow();
        }
        final long storeFinished = System.nanoTime();
        // Binding happens only after a capability exists. On any failure both runtimes are
        // cleared, surface first, then the capability revoked, so no half-bound state remains
        // before the error propagates.
        try {
            V4GatewaySurfaceRuntime.INSTANCE.bind(server, capability, planIndex,
                    projection.runtimeRootsByCity());
        } catch (RuntimeException | Error error) {
            V4GatewaySurfaceRuntime.INSTANCE.clear(server);
            GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
            throw error;
        }
        // Each phase is reported in whole milliseconds; integer division truncates, so 2.9 ms logs
        // as 2.
        LogUtils.getLogger().info("DTC_V4_GATEWAY_PUBLICATION_TIMING mode={} derive_ms={} "
                        + "index_ms={} store_readback_ms={} bind_ms={}",
                publish ? "publish" : "reopen",
                (deriveFinished - started) / 1_000_000L,
                (indexFinished - deriveFinished) / 1_000_000L,
                (storeFinished - indexFinished) / 1_000_000L,
                (System.nanoTime() - storeFinished) / 1_000_000L);
        return Result.published(index.canonicalRootSha256());
    }

    /**
     * The exact projection is kept unless opening with its root throws StoreException; its
     * Optional result is not checked. The legacy projection is accepted only when open returns a
     * present value. Otherwise the original exact exception is thrown, with any RuntimeException
     * from the legacy attempt attached as suppressed.
     */
    static V4CapitalRoadGatewayContractV1Deriver.Projection selectExistingProjection(
            AtomicGatewayPublicationIndexV1Store store, GatewayPublicationIndexV1.Generation generation,
            V4CapitalRoadGatewayContractV1Deriver.Projection exact,
            Supplier<V4CapitalRoadGatewayContractV1Deriver.Projection> legacySupplier) {
        try {
            store.open(generation, indexFor(generation, exact).canonicalRootSha256());
            return exact;
        } catch (AtomicGatewayPublicationIndexV1Store.StoreException exactException) {
            try {
                V4CapitalRoadGatewayContractV1Deriver.Projection legacy = legacySupplier.get();
                if (store.open(generation, indexFor(generation, legacy).canonicalRootSha256()).isPresent()) {
                    return legacy;
                }
            } catch (RuntimeException legacyFailure) {
                exactException.addSuppressed(legacyFailure);
            }
            throw exactException;
        }
    }

    /**
     * Uses the generation's planned ids, not ids taken from the projection, so both candidate
     * projections are indexed against the same city list.
     */
    private static GatewayPublicationIndexV1 indexFor(
            GatewayPublicationIndexV1.Generation generation,
            V4CapitalRoadGatewayContractV1Deriver.Projection projection) {
        return GatewayPublicationIndexV1.fromCompleteContracts(
                generation, generation.plannedCityIds(), projection.contracts());
    }

    /**
     * A result is either published, with a root and no reasons, or unconnected, with no root and
     * at least one reason.
     */
    public record Result(Optional<String> indexRootSha256, Map<String, String> unconnectedCities) {
        public Result {
            Optional<String> root = Objects.requireNonNull(indexRootSha256, "index root");
            // Map.copyOf rejects null keys and values and returns an immutable map whose iteration
            // order is unspecified, so the LinkedHashMap order is not kept.
            Map<String, String> cities =
                    Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(unconnectedCities, "unconnected cities")));
            // Example: a root with an empty map, or no root with one reason, both pass; a root
            // together with reasons, or neither, throws.
            if (root.isPresent() == !cities.isEmpty()) {
                throw new IllegalArgumentException(
                        "V4 gateway result must be either complete or unconnected");
            }
            indexRootSha256 = root;
            unconnectedCities = cities;
        }

        static Result published(String root) {
            return new Result(Optional.of(root), Map.of());
        }

        static Result unconnected(Map<String, String> reasons) {
            return new Result(Optional.empty(), reasons);
        }
    }
}
