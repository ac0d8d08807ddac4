/*
 * Answers, chunk by chunk, what an additional city writes in a world whose cities have physical
 * layouts. The membership resolver first finds the chunk's city. That city's layout then comes
 * from a per-city cache, filled either by loading the persisted plan or by planning, storing and
 * reading one back. The chunk's land use then picks an open-space or building-cell decision.
 * surfaceLayoutsIntersecting fills the same cache for many cities at once on a lazily created
 * worker pool, and abandon closes the resolver so later public calls fail with a
 * CancellationException.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlan;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanBindingException;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanIdentity;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanStorage;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.NaturalSettlementPlanner;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.model.NaturalPoint;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.planning.NaturalCityPlanner;
import com.ixnovik.cities.natural.planning.NaturalCityPlanningRequest;
import com.ixnovik.cities.natural.planning.NaturalTerrainProbe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The additional-city decisions of a world with physical layouts: which city a chunk belongs to
 * comes from the pinned field, and what the chunk is comes from that city's persisted layout. A
 * city's layout is planned once on its ground, persisted in its own file and read back before it
 * is used; a stored plan of other roots does not bind. A city whose anchor has no terrain yet is
 * recorded as deferred and its chunks stay unwritten.
 */
public final class PhysicalNaturalCityDecisionResolver implements NaturalCityChunkDecisionSource {
    private final NaturalCityPlanner planner;
    private final NaturalCityField field;
    private final List<NaturalPoint> capitalPoints;
    private final MinecraftNaturalBiomeProbe terrain;
    private final NaturalCityDecisionResolver membership;
    private final NativeAssetCatalog nativeCatalog;
    private final List<CityBuildingCandidate> candidates;
    private final CityLayoutPolicy policy;
    private final NaturalSettlementPlanStorage storage;
    private final NaturalSettlementPlanIdentity identity;
    /**
     * Used from resolve, which may run on several pool workers at once.
     */
    private final NaturalSettlementPlanner layoutPlanner = new NaturalSettlementPlanner();
    /**
     * Resolved layouts by city id; an empty Optional, as a plan without a layout yields, is cached
     * too, so that city stays suppressed for the life of this resolver instead of being resolved
     * again.
     */
    private final Map<String, Optional<NaturalSettlementLayout>> layouts = new ConcurrentHashMap<>();
    /**
     * Volatile so that requireOpen on any thread sees abandon without taking the lock.
     */
    private volatile boolean abandoned;
    /**
     * Created on first need by pool() and cleared by abandon, both under this object's monitor.
     */
    private ExecutorService pool;

    public PhysicalNaturalCityDecisionResolver(NaturalCityPlanner planner, NaturalCityField field,
                                               CapitalLayout capitals, MinecraftNaturalBiomeProbe terrain,
                                               NativeAssetCatalog nativeCatalog,
                                               List<CityBuildingCandidate> candidates, CityLayoutPolicy policy,
                                               NaturalSettlementPlanStorage storage,
                                               NaturalSettlementPlanIdentity identity) {
        this.planner = Objects.requireNonNull(planner, "planner");
        this.field = Objects.requireNonNull(field, "field");
        this.terrain = Objects.requireNonNull(terrain, "terrain probe");
        this.nativeCatalog = Objects.requireNonNull(nativeCatalog, "native asset catalog");
        // List.copyOf also rejects a null list or null elements.
        this.candidates = List.copyOf(candidates);
        this.policy = Objects.requireNonNull(policy, "city layout policy");
        this.storage = Objects.requireNonNull(storage, "natural settlement storage");
        this.identity = Objects.requireNonNull(identity, "natural settlement identity");
        // The identity is what gets written into, and compared against, stored plans, so it must
        // name the same seed and roots as the field, the layout policy and the native catalog; a
        // mismatch fails construction instead of producing plans under mixed roots.
        if (identity.worldSeed() != field.worldSeed()
                || !identity.catalogRootSha256().equals(field.catalogRootSha256())
                || !identity.capitalAnchorRootSha256().equals(field.capitalAnchorRootSha256())
                || !identity.cityPolicyRootSha256().equals(policy.rootSha256())
                || !identity.nativeAssetRootSha256().equals(nativeCatalog.assetRootSha256())) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement identity does not match the field, policy or native assets");
        }
        // Membership, meaning which city if any owns a chunk, is delegated to the field-based
        // resolver; this class adds the physical layout on top of it.
        this.membership = new NaturalCityDecisionResolver(planner, field, capitals, terrain, nativeCatalog.selector());
        // Capital anchors reduced to their block x and z, handed to the planner so city planning
        // takes the capitals into account.
        this.capitalPoints = capitals.anchors().stream()
                .map(anchor -> new NaturalPoint(anchor.position().m_123341_(), anchor.position().m_123343_()))
                .toList();
    }

    @Override
    public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
        requireOpen();
        NaturalCityChunkDecision member = membership.decisionFor(chunkX, chunkZ);
        // A chunk with no owning city is outside, and no layout is resolved for it.
        if (member.city().isEmpty()) {
            return NaturalCityChunkDecision.outside();
        }
        NaturalCity city = member.city().orElseThrow();
        // May load, or plan and persist, the city's layout on this thread if no earlier call has
        // cached it.
        Optional<NaturalSettlementLayout> layout = layoutFor(city);
        // A city without a layout, as with a deferred plan, leaves every one of its chunks
        // suppressed.
        if (layout.isEmpty()) {
            return NaturalCityChunkDecision.suppressed(city);
        }
        NaturalSettlementLayout physical = layout.orElseThrow();
        // Land use is looked up in the layout's own chunk coordinates, so the world chunk is first
        // made relative to the layout.
        CityChunk relative = physical.relativeChunk(chunkX, chunkZ);
        return switch (physical.landUse(relative)) {
            case EMPTY -> NaturalCityChunkDecision.suppressed(city);
            case STREET -> openSpace(city, NaturalCityChunkDecision.Materialization.STREET);
            case FOOTPATH -> openSpace(city, NaturalCityChunkDecision.Materialization.FOOTPATH);
            case PARKING -> openSpace(city, NaturalCityChunkDecision.Materialization.PARKING);
            case PLAZA -> openSpace(city, NaturalCityChunkDecision.Materialization.PLAZA);
            case PARK -> openSpace(city, NaturalCityChunkDecision.Materialization.PARK);
            // The switch expression has no default, so a new land-use constant will not compile
            // here until it gets a branch.
            case BUILDING -> buildingCell(city, physical, relative);
        };
    }

    /**
     * A chunk of the city without a building: it carries the city's native assets (its city style, building and
     * street part, as a single cell), which every materialized chunk needs for its characteristics.
     */
    private NaturalCityChunkDecision openSpace(NaturalCity city, NaturalCityChunkDecision.Materialization kind) {
        // The entry is chosen per city, not per chunk: the chunk coordinates take no part in the
        // selection.
        NativeAssetCatalog.Entry entry = Objects.requireNonNull(
                nativeCatalog.selector().select(field.worldSeed(), field.catalogRootSha256(), city),
                "selected native building");
        return NaturalCityChunkDecision.materialized(city, kind, Optional.of(new NativeAssetSelection(
                entry.rootSha256(), entry.cityStyleId(), entry.buildingId(), entry.streetPartId(), Optional.empty(),
                1, 1, 0, 0)));
    }

    /** The licensed native cell of the placed building that covers the chunk. */
    private NaturalCityChunkDecision buildingCell(NaturalCity city, NaturalSettlementLayout layout,
                                                  CityChunk relative) {
        // A BUILDING cell is expected to lie under some placement; if none covers it, orElseThrow
        // raises NoSuchElementException, and where placements overlap the first in the layout's
        // order wins.
        CityBuildingPlacement placement = layout.buildings().stream()
                .filter(building -> building.covers(relative))
                .findFirst().orElseThrow();
        // A placement names its building by multi-building id and building id text; the first
        // catalog entry matching both is used, and no match means the catalog no longer licenses
        // that building.
        NativeAssetCatalog.Entry entry = nativeCatalog.entries().stream()
                .filter(candidate -> candidate.multiBuildingId().equals(placement.multibuildingId())
                        && candidate.catalogBuildingId().toString().equals(placement.buildingId()))
                .findFirst()
                .orElseThrow(() -> new NaturalSettlementPlanBindingException("Placed building "
                        + placement.buildingId() + " is no longer a licensed native building"));
        // The cell offset is the chunk's position inside the building's footprint: relative chunk
        // (5, 7) with top-left (3, 6) gives cell (2, 1).
        return NaturalCityChunkDecision.cityChunk(city, NativeAssetSelection.licensedMulti(entry,
                relative.x() - placement.topLeft().x(), relative.z() - placement.topLeft().z()));
    }

    /**
     * The physical layouts of every city that reaches into the bounds, by city id. Layouts not yet
     * planned are planned on the certification pool, several cities at once.
     */
    public List<NaturalSettlementLayout> surfaceLayoutsIntersecting(NaturalBounds bounds) {
        Objects.requireNonNull(bounds, "bounds");
        requireOpen();
        // Plans the cities reaching the bounds from the world seed, capitals and terrain, under
        // the field's policy and planner revision; these are cities, not yet physical layouts.
        List<NaturalCity> cities = planner.plan(
                new NaturalCityPlanningRequest(field.worldSeed(), bounds, capitalPoints, terrain),
                field.policy(), field.plannerRevision(), terrain).cities();
        // A snapshot: a city that another thread caches after this line is still submitted, but
        // computeIfAbsent then returns the cached value instead of resolving it twice.
        List<NaturalCity> unplanned = cities.stream().filter(city -> !layouts.containsKey(city.id())).toList();
        // A single unplanned city does not use the pool; the loop below resolves it inline.
        if (unplanned.size() > 1) {
            ExecutorService workers = pool();
            List<Future<Optional<NaturalSettlementLayout>>> running = new ArrayList<>();
            for (NaturalCity city : unplanned) {
                // Workers go through layoutFor, so their results land in the shared cache that the
                // loop below reads.
                running.add(workers.submit(() -> layoutFor(city)));
            }
            for (Future<Optional<NaturalSettlementLayout>> future : running) {
                // Waits in submission order; the first failure is rethrown and the remaining
                // futures are not awaited.
                join(future);
            }
        }
        List<NaturalSettlementLayout> result = new ArrayList<>();
        for (NaturalCity city : cities) {
            // Every city is looked up again, now mostly from the cache; cities without a layout
            // contribute nothing, and only layouts with a chunk overlapping the bounds are kept.
            layoutFor(city).filter(layout -> reaches(layout, bounds)).ifPresent(result::add);
        }
        // Sorted by city id so the order does not depend on planner or thread order.
        result.sort(Comparator.comparing(NaturalSettlementLayout::cityId));
        return List.copyOf(result);
    }

    /** Stops this resolver: running and later queries fail with a cancellation. */
    public void abandon() {
        // The flag is set before the pool is taken, and pool() checks it under the same lock, so
        // no pool can be created again after the swap.
        abandoned = true;
        ExecutorService workers;
        // Swapped out under the monitor that pool() also holds, so each pool is shut down by
        // exactly one abandon call.
        synchronized (this) {
            workers = pool;
            pool = null;
        }
        if (workers != null) {
            // shutdownNow interrupts running workers and returns tasks that never started; those
            // are the futures from submit, and cancelling them makes a waiting join fail with
            // CancellationException instead of blocking forever.
            for (Runnable queued : workers.shutdownNow()) {
                if (queued instanceof Future<?> future) {
                    future.cancel(false);
                }
            }
        }
    }

    /** The work counters of the terrain probe, for diagnostics. */
    public String terrainWorkDescription() {
        return terrain.workDescription();
    }

    /**
     * Starts computing the terrain of every chunk of a layout in the background; with the
     * surroundings, the ring of chunks around the shape is included.
     */
    public MinecraftNaturalBiomeProbe.Prefetch prefetchLayoutTerrain(NaturalSettlementLayout layout,
                                                                     boolean withSurroundings) {
        Objects.requireNonNull(layout, "layout");
        requireOpen();
        // An insertion-ordered set drops chunks that neighbouring rings share while keeping the
        // layout's chunk order for the prefetch.
        java.util.Set<Long> keys = new java.util.LinkedHashSet<>();
        // A ring of 1 adds the 3 by 3 block of chunks around each layout chunk; 0 keeps only the
        // chunk itself.
        int ring = withSurroundings ? 1 : 0;
        for (CityChunk chunk : layout.shape().chunks()) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    long x = layout.absoluteChunkX(chunk) + dx;
                    long z = layout.absoluteChunkZ(chunk) + dz;
                    // Packs x into the high and z into the low 32 bits (the shift binds before &,
                    // and & before ^); masking z stops a negative z from setting the high bits,
                    // e.g. x 1, z -1 gives 0x1FFFFFFFF.
                    keys.add(x << 32 ^ z & 0xffffffffL);
                }
            }
        }
        return terrain.prefetchBatches(List.copyOf(keys));
    }

    /** The natural ground under a column: the support under any water, else the surface block. */
    public int naturalSupportGroundY(int x, int z) {
        // Unlike the other queries this does not check abandon; a column without a terrain sample
        // fails with IllegalStateException.
        NaturalTerrainProbe.Sample sample = terrain.sampleAt(x, z).orElseThrow(() ->
                new IllegalStateException("No natural terrain at " + x + "," + z));
        return groundOf(sample);
    }

    private static int groundOf(NaturalTerrainProbe.Sample sample) {
        // Integer.MIN_VALUE marks a sample without support ground; the block below the first free
        // y is used then, e.g. a first free y of 64 gives 63.
        return sample.supportGroundY() != Integer.MIN_VALUE ? sample.supportGroundY() : sample.firstFreeY() - 1;
    }

    private Optional<NaturalSettlementLayout> layoutFor(NaturalCity city) {
        Optional<NaturalSettlementLayout> known = layouts.get(city.id());
        // Values are never null, so null means not cached yet; this read skips computeIfAbsent,
        // which can block on an entry another thread is resolving.
        if (known != null) {
            return known;
        }
        // computeIfAbsent runs resolve at most once per id at a time; if resolve throws, nothing
        // is cached and the next call tries again.
        return layouts.computeIfAbsent(city.id(), id -> resolve(city));
    }

    /** Reads the persisted plan of a city, or plans, persists and reads it back. */
    private Optional<NaturalSettlementLayout> resolve(NaturalCity city) {
        // Checked again because pool workers may get here after abandon.
        requireOpen();
        NaturalSettlementPlanStorage.PathState state = storage.inspectPath(city.id());
        // An INVALID path aborts resolution for this city before anything is read or written.
        if (state == NaturalSettlementPlanStorage.PathState.INVALID) {
            throw new NaturalSettlementPlanBindingException("Unsafe natural settlement path for " + city.id());
        }
        // An existing file decides the outcome: it is loaded, must bind to the current identity
        // and city, and its layout, possibly empty, is used without planning again.
        if (state == NaturalSettlementPlanStorage.PathState.REGULAR_FILE) {
            NaturalSettlementPlan stored = storage.load(city.id()).orElseThrow(() ->
                    new NaturalSettlementPlanBindingException("Unreadable natural settlement plan of " + city.id()));
            requireBinds(stored, city);
            return stored.layout();
        }
        // Any other path state means there is no plan yet; planning needs the ground height at the
        // anchor, and without a sample there a deferred plan with no layout is stored instead.
        Optional<NaturalTerrainProbe.Sample> anchor = terrain.sampleAt(city.anchor().x(), city.anchor().z());
        NaturalSettlementPlan plan = anchor.isEmpty()
                ? NaturalSettlementPlan.createDeferred(city, identity)
                : NaturalSettlementPlan.create(city, identity, Optional.of(layoutPlanner.plan(
                        new NaturalSettlementPlanner.Inputs(identity.worldSeed(), identity.catalogRootSha256(),
                                policy, city, groundOf(anchor.orElseThrow()), candidates))));
        // The plan is persisted before use, and what is used is the read-back copy, so this
        // session and later ones work from the same stored data.
        storage.storeAtomically(city.id(), plan);
        NaturalSettlementPlan readBack = storage.readBack(city.id()).orElseThrow(() ->
                new NaturalSettlementPlanBindingException("Natural settlement plan of " + city.id() + " did not persist"));
        // A read-back that is not equal to the plan is treated like a failed write.
        if (!readBack.equals(plan)) {
            throw new NaturalSettlementPlanBindingException("Natural settlement plan of " + city.id()
                    + " read back differently");
        }
        return readBack.layout();
    }

    private void requireBinds(NaturalSettlementPlan stored, NaturalCity city) {
        // Every root stored in the plan must match the current identity, and the plan's city
        // fields must match the city being resolved, so a file written under other settings or for
        // another city is refused instead of reused.
        boolean same = stored.worldSeed() == identity.worldSeed()
                && stored.catalogRootSha256().equals(identity.catalogRootSha256())
                && stored.capitalAnchorRootSha256().equals(identity.capitalAnchorRootSha256())
                && stored.biomeWorldgenRootSha256().equals(identity.biomeWorldgenRootSha256())
                && stored.cityPolicyRootSha256().equals(identity.cityPolicyRootSha256())
                && stored.nativeAssetRootSha256().equals(identity.nativeAssetRootSha256())
                && stored.structurePolicyRootSha256().equals(identity.structurePolicyRootSha256())
                && stored.materializationRootSha256().equals(identity.materializationRootSha256())
                && stored.cityId().equals(city.id())
                && stored.biomeRole() == city.biomeRole()
                && stored.sourceSize() == city.size()
                && stored.anchorBlockX() == city.anchor().x()
                && stored.anchorBlockZ() == city.anchor().z()
                && stored.radiusBlocks() == city.radiusBlocks();
        if (!same) {
            throw new NaturalSettlementPlanBindingException("Persisted natural settlement plan of " + city.id()
                    + " was generated under other roots");
        }
    }

    private static boolean reaches(NaturalSettlementLayout layout, NaturalBounds bounds) {
        for (CityChunk chunk : layout.shape().chunks()) {
            // Each chunk covers blocks [minX, minX + 16); the test treats the bounds' max as
            // exclusive, e.g. chunk x 2 covers blocks 32 to 47 and meets bounds from 40 to 100.
            int minX = layout.absoluteChunkX(chunk) * 16;
            int minZ = layout.absoluteChunkZ(chunk) * 16;
            if (minX < bounds.maxX() && minX + 16 > bounds.minX() && minZ < bounds.maxZ() && minZ + 16 > bounds.minZ()) {
                return true;
            }
        }
        return false;
    }

    private void requireOpen() {
        if (abandoned) {
            throw new CancellationException("Natural-city decisions were abandoned with their world binding");
        }
    }

    private synchronized ExecutorService pool() {
        // Checked under the lock so an abandoned resolver never creates a pool again.
        requireOpen();
        if (pool == null) {
            pool = certifyPool();
        }
        return pool;
    }

    /** Daemon workers that plan and certify city layouts, one fewer than the cores, at least one. */
    private static ExecutorService certifyPool() {
        // One core is left to the caller: 8 processors give 7 workers, and 1 or 2 give 1.
        int workers = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        AtomicInteger index = new AtomicInteger();
        return Executors.newFixedThreadPool(workers, task -> {
            Thread thread = new Thread(task, "b7-cities-natural-certify-" + index.incrementAndGet());
            // Daemon threads do not keep the JVM alive if abandon is never called.
            thread.setDaemon(true);
            return thread;
        });
    }

    private static void join(Future<?> future) {
        try {
            future.get();
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before the interruption is turned into a
            // cancellation.
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted while planning natural settlements");
        } catch (ExecutionException failed) {
            // Unchecked causes are rethrown as they are, so callers see the planner's own
            // exception; a checked cause is wrapped in IllegalStateException.
            if (failed.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failed.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(failed.getCause());
        }
    }
}
