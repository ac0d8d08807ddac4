/*
 * Runs the capital layout and the town planning on one daemon worker thread started while the
 * world initialises, and hands the results to the Overworld load through two futures. The capital
 * future completes before the towns step begins, so a load can take the capitals while the towns
 * are still being planned. Each request waits at most the time limit and yields an empty Optional
 * on timeout, failure, cancellation or interruption, which leaves the caller to compute on its
 * own. Towns are handed over only when their layout equals the one the caller binds, and cancel
 * cancels both futures and interrupts the worker.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlanIndex;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.runtime.V5Capitals;
import com.ixnovik.cities.city.v5.runtime.V5Sewers;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

/**
 * Lays out the V4 capitals and plans their towns on a background thread while the world
 * initialises, so that the Overworld load only takes the results. The capital step lays out a
 * fresh world's capitals (unless a caller supplies another capital step); the towns step projects
 * the V4 catalog plan, plans the V5 towns and their sewers and decodes the buildings. A result is
 * handed over only when it was made for the layout the load binds, and only within the time limit;
 * anything else leaves the load to compute on its own.
 */
public final class V4CapitalPrecompute {
    /** Milliseconds a load waits at most for a result. */
    private static final long DEFAULT_TIMEOUT_MILLIS = 120_000L;

    /** What the precompute reads: the server, its bound catalog, the plans, resources and blocks. */
    public record Inputs(MinecraftServer server, WorldCatalogPinResolver.BoundCatalog catalog,
                         MandatoryCapitalRegionsV4 regional, EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
                         ResourceManager resources, HolderGetter<Block> blocks) {
        /**
         * terrainPlans is copied into a new EnumMap, so later changes to the caller's map do not
         * reach the worker; a null map fails inside the copy.
         */
        public Inputs {
            Objects.requireNonNull(server, "server");
            Objects.requireNonNull(catalog, "bound catalog");
            Objects.requireNonNull(regional, "regional plan");
            terrainPlans = new EnumMap<>(terrainPlans);
            Objects.requireNonNull(resources, "resources");
            Objects.requireNonNull(blocks, "block lookup");
        }
    }

    /** The laid-out capitals with the native assets, policy and candidates they were laid out with. */
    public record Capital(NativeAssetCatalog nativeCatalog, CityLayoutPolicy policy,
                          List<CityBuildingCandidate> candidates, CapitalSettlementLayout settlements,
                          PineCapitalLayoutV4 pineLayout) {
        public Capital {
            Objects.requireNonNull(nativeCatalog, "native asset catalog");
            Objects.requireNonNull(policy, "city layout policy");
            // List.copyOf rejects null elements and gives an unmodifiable list.
            candidates = List.copyOf(candidates);
            Objects.requireNonNull(settlements, "capital settlements");
            Objects.requireNonNull(pineLayout, "V4 capital layout");
        }
    }

    /** The planned towns of a capital layout: V4 fallback plan, V5 result, sewers and decoded buildings. */
    public record Towns(PineCapitalLayoutV4 layout, DtcV4CapitalCatalogPlanIndex v4CatalogPlan, V5Capitals.Result v5,
                        V5Sewers sewers, Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> decoded,
                        HolderGetter<Block> blocks) {
        public Towns {
            Objects.requireNonNull(layout, "capital layout");
            Objects.requireNonNull(v4CatalogPlan, "V4 catalog plan");
            Objects.requireNonNull(v5, "V5 towns");
            Objects.requireNonNull(sewers, "V5 sewers");
            Objects.requireNonNull(decoded, "decoded buildings");
            Objects.requireNonNull(blocks, "block lookup");
        }
    }

    private final Inputs inputs;
    private final Supplier<Capital> capitalStep;
    private final Function<Capital, Towns> townsStep;
    private final long timeoutMillis;
    /**
     * Completed only by the worker or by cancel; a CompletableFuture completes at most once, so
     * the first outcome sticks.
     */
    private final CompletableFuture<Capital> capital = new CompletableFuture<>();
    private final CompletableFuture<Towns> towns = new CompletableFuture<>();
    /**
     * Written before the thread starts and read by cancel on another thread, hence volatile.
     */
    private volatile Thread worker;

    private V4CapitalPrecompute(Inputs inputs, Supplier<Capital> capitalStep, Function<Capital, Towns> townsStep,
                                long timeoutMillis) {
        this.inputs = Objects.requireNonNull(inputs, "precompute inputs");
        // A null step selects the default: laying out a fresh world's capitals, or planning towns
        // from the same inputs.
        this.capitalStep = capitalStep != null ? capitalStep : () -> freshCapital(inputs);
        this.townsStep = townsStep != null ? townsStep : laidOut -> towns(inputs, laidOut);
        // A zero or negative limit is rejected, because await passes it straight to Future.get.
        if (timeoutMillis < 1) {
            throw new IllegalArgumentException("Precompute time limit must be positive");
        }
        this.timeoutMillis = timeoutMillis;
    }

    /** On unless -Ddtc.cities.capitalPrecompute=false. */
    public static boolean enabled() {
        // An absent property, or any value other than "false" in any letter case, leaves it on;
        // for example "FALSE" turns it off, "no" does not.
        return !"false".equalsIgnoreCase(System.getProperty("dtc.cities.capitalPrecompute"));
    }

    /** Starts the precompute of a fresh world with the default steps. */
    public static V4CapitalPrecompute start(Inputs inputs) {
        return launch(new V4CapitalPrecompute(inputs, null, null, DEFAULT_TIMEOUT_MILLIS));
    }

    /** Runs both steps on one daemon thread; a failure completes both results exceptionally. */
    private static V4CapitalPrecompute launch(V4CapitalPrecompute self) {
        Thread thread = new Thread(() -> {
            try {
                // A null capital becomes a failure, so neither future can complete with null.
                Capital laidOut = Objects.requireNonNull(self.capitalStep.get(), "precomputed capital");
                // Completed before the towns step runs, so capital() can return while towns are
                // still being planned.
                self.capital.complete(laidOut);
                self.towns.complete(Objects.requireNonNull(self.townsStep.apply(laidOut), "precomputed towns"));
            } catch (Throwable failure) {
                self.capital.completeExceptionally(failure);
                self.towns.completeExceptionally(failure);
            }
        }, "b7-cities-capital-precompute");
        // A daemon thread never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        self.worker = thread;
        thread.start();
        return self;
    }

    /** The laid-out capitals, when the capital step succeeded within the time limit. */
    public Optional<Capital> capital() {
        return await(capital);
    }

    /** The planned towns, when they were planned for exactly this capital layout within the time limit. */
    public Optional<Towns> townsFor(PineCapitalLayoutV4 layout, HolderGetter<Block> blocks) {
        Objects.requireNonNull(layout, "capital layout");
        Objects.requireNonNull(blocks, "block lookup");
        // Towns planned for another layout are dropped, so the load recomputes rather than use
        // towns of a different capital set.
        return await(towns).filter(planned -> planned.layout().equals(layout));
    }

    /** Stops the work and forgets its results. */
    public void cancel() {
        // cancel on a CompletableFuture completes it exceptionally with CancellationException, so
        // later completions by the worker are ignored and await returns empty.
        capital.cancel(false);
        towns.cancel(false);
        Thread thread = worker;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Each call waits the full limit on its own, so capital() followed by townsFor can block for
     * up to twice the limit.
     */
    private <T> Optional<T> await(CompletableFuture<T> result) {
        try {
            return Optional.of(result.get(timeoutMillis, TimeUnit.MILLISECONDS));
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller still sees the interruption after getting
            // an empty result.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (ExecutionException | TimeoutException | java.util.concurrent.CancellationException unavailable) {
            return Optional.empty();
        }
    }

    /** Lays out the capitals of a fresh world on the regional plan. */
    private static Capital freshCapital(Inputs inputs) {
        // The native assets are bound to the catalog root and its building ids before candidates
        // are drawn, and the planner receives both the catalog root and the native asset root.
        String catalogRoot = inputs.catalog().pin().rootSha256();
        Set<ResourceLocation> buildingIds = Set.copyOf(inputs.catalog().snapshot().buildings().stream()
                .map(BuildingDefinition::id).toList());
        NativeAssetCatalog nativeCatalog = NativeAssetCatalog.load(inputs.resources())
                .bindToCatalog(catalogRoot, buildingIds);
        CityLayoutPolicy policy = CityLayoutPolicy.load(inputs.resources());
        List<CityBuildingCandidate> candidates = CityBuildingMetadataAdapter.candidates(
                inputs.catalog().snapshot(), nativeCatalog);
        PineCapitalLayoutV4 layout = new PineCapitalLayoutPlannerV4().plan(inputs.regional(), inputs.terrainPlans(),
                catalogRoot, nativeCatalog.assetRootSha256(), policy, candidates);
        // The settlement layout and the V4 layout come from one planning run, so both describe the
        // same capitals.
        return new Capital(nativeCatalog, policy, candidates, layout.fullLayout(), layout);
    }

    /** Plans the towns of a laid-out capital set and decodes their buildings. */
    private static Towns towns(Inputs inputs, Capital laidOut) {
        PineCapitalLayoutV4 layout = laidOut.pineLayout();
        // The V4 catalog plan is projected first, because V5Capitals.build takes it as an input.
        DtcV4CapitalCatalogPlanIndex v4Plan = DtcV4PineCatalogPlan.projectAvailableRoles(
                layout, inputs.catalog().snapshot(), laidOut.nativeCatalog());
        // The V4 surface plan is passed as a supplier instead of being built here.
        V5Capitals.Result v5 = V5Capitals.build(layout, inputs.catalog().snapshot(), laidOut.nativeCatalog(), v4Plan,
                () -> V4PineCitySurfacePlan.fromAvailableRoles(layout, laidOut.candidates(), inputs.terrainPlans()),
                inputs.regional());
        // Sewers are derived from all V5 town plans together.
        V5Sewers sewers = V5Sewers.of(v5.plans().values());
        // The V5 catalog is decoded with the block lookup from the inputs, and the same lookup is
        // kept in the result.
        return new Towns(layout, v4Plan, v5, sewers, DtcV4PineMaterializer.decode(v5.catalog(), inputs.blocks()),
                inputs.blocks());
    }
}
