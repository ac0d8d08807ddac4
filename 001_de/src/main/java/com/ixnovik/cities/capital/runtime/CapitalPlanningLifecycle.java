/*
 * Connects a capital-planning coordinator to server lifecycle events, using the server as the
 * context for each coordinator callback. The public constructor supplies four functions: a seed
 * read from the server's level, saved-data storage, a layout planner that samples terrain through
 * the server and logs sampling metrics, and a plan resolver. Each lifecycle method passes its
 * server straight to the coordinator. Before the coordinator is called, overworldLoaded reduces
 * the bound catalog to one root hash that the pin, descriptor and snapshot must all agree on, and
 * passes that hash as the catalog signature.
 */
package com.ixnovik.cities.capital.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.persistence.CapitalPlanBindingException;
import com.ixnovik.cities.capital.persistence.CapitalPlanResolver;
import com.ixnovik.cities.capital.persistence.SavedDataCapitalPlanStorage;
import com.ixnovik.cities.capital.planning.CapitalPlanner;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.mojang.logging.LogUtils;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

public final class CapitalPlanningLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CapitalPlanningCoordinator<MinecraftServer> coordinator;

    public CapitalPlanningLifecycle() {
        CapitalPlanResolver capitalPlanResolver = new CapitalPlanResolver();
        // The coordinator takes its dependencies as functions, in this order: seed source, storage
        // factory, initial-layout planner, resolver. One resolver instance serves every resolve
        // call made by this lifecycle.
        this.coordinator = new CapitalPlanningCoordinator<>(
                CapitalPlanningLifecycle::overworldSeed,
                SavedDataCapitalPlanStorage::new,
                CapitalPlanningLifecycle::planInitialLayout,
                capitalPlanResolver::resolve
        );
    }

    /**
     * Lets a caller supply a coordinator built with other functions. A null coordinator is
     * rejected here rather than on the first lifecycle event.
     */
    CapitalPlanningLifecycle(CapitalPlanningCoordinator<MinecraftServer> coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    public void serverAboutToStart(MinecraftServer server) {
        // The server is checked before any state is read from it, so a null server fails with the
        // message "server".
        Objects.requireNonNull(server, "server");
        coordinator.serverAboutToStart(server, !server.m_129910_().m_5996_().m_6535_());
    }

    public CapitalPlanningResult overworldLoaded(
            MinecraftServer server,
            BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog boundCatalog
    ) {
        // All three inputs are checked before any coordinator work. exactCatalogRoot may then
        // throw CapitalPlanBindingException, in which case the coordinator is never reached.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(boundCatalog, "boundCatalog");
        return coordinator.serverStarted(
                server,
                Objects.requireNonNull(biomeContract, "biomeContract"),
                exactCatalogRoot(boundCatalog)
        );
    }

    /**
     * No null check here, unlike the two methods above; the coordinator gets the server as given.
     */
    public CapitalPlanningResult requireBound(MinecraftServer server) {
        return coordinator.requireBound(server);
    }

    public void serverStopped(MinecraftServer server) {
        coordinator.serverStopped(server);
    }

    private static long overworldSeed(MinecraftServer server) {
        // An absent level fails here with the message "server overworld" instead of producing a
        // seed.
        ServerLevel level = Objects.requireNonNull(server.m_129783_(), "server overworld");
        return level.m_7328_();
    }

    private static CapitalLayout planInitialLayout(
            MinecraftServer server,
            long worldSeed,
            String catalogSignature
    ) {
        // The timing covers planner construction and the planning run only. The division
        // truncates, so 2,999,999 ns logs as 2 ms.
        long started = System.nanoTime();
        // A new planner and a new terrain sampler bound to this server are created on each call.
        CapitalPlanner.PlanningRun run = new CapitalPlanner()
                .planMeasured(worldSeed, catalogSignature, new MinecraftCapitalTerrainSampler(server));
        CapitalPlanner.SamplingMetrics metrics = run.sampling();
        long elapsedMillis = (System.nanoTime() - started) / 1_000_000L;
        // The metrics are only logged and then dropped; the caller receives just the layout.
        LOGGER.info(
                "DTC capital planning completed in {} ms: terrain_requests={}, noise_columns={}, exact_cache_hits={}, biome_prechecks={}, precheck_rejections={}, precheck_biome_queries={}, biome_hint_queries={}, hint_matches={}, hint_deferred={}",
                elapsedMillis,
                metrics.sampleRequests(),
                metrics.terrainSamples(),
                metrics.sampleCacheHits(),
                metrics.precheckRequests(),
                metrics.precheckRejections(),
                metrics.precheckBiomeQueries(),
                metrics.biomeHintQueries(),
                metrics.hintMatches(),
                metrics.hintDeferred()
        );
        return run.layout();
    }

    /**
     * The pin's root is compared by String.equals with the descriptor's root and the snapshot's
     * signature. For example, pin "A", descriptor "A" and snapshot "B" throws, and only all-equal
     * values return the shared string.
     */
    static String exactCatalogRoot(WorldCatalogPinResolver.BoundCatalog boundCatalog) {
        String signature = boundCatalog.pin().rootSha256();
        if (!signature.equals(boundCatalog.descriptor().rootSha256())
                || !signature.equals(boundCatalog.snapshot().signature())) {
            throw new CapitalPlanBindingException(
                    "Bound catalog pin, descriptor, and snapshot do not share one exact root"
            );
        }
        return signature;
    }
}
