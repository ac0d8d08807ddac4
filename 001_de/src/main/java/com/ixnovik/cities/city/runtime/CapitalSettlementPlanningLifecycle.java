/*
 * Binds the physical capitals for one server at a time, in call order: serverAboutToStart arms the
 * server and records whether its world is fresh. One overworldLoaded or overworldLoadedV4 call
 * then binds once and stores its result through settle, requireBound reads that result, and
 * serverStopped disarms. The legacy path plans with planLegacy and checks clearance against a
 * structure probe. The V4 path plans with PineCapitalLayoutPlannerV4 and always rechecks the
 * resolved layout with bindExisting. Both hand the resolver a SavedData-backed storage, an
 * identity of roots and a planning supplier. All public methods synchronize on the instance
 * because they share server, freshWorld and result.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.capital.runtime.CapitalPlanningStatus;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanBindingException;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolution;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolver;
import com.ixnovik.cities.city.persistence.SavedDataCapitalSettlementPlanStorage;
import com.ixnovik.cities.city.planning.CapitalSettlementPlanner;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NativeRuntimeModRequirements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Binds the physical capitals of one server. A fresh world lays its capitals out (legacy: a
 * circle around each planned anchor, kept clear of potential structure starts; V4: the protection
 * footprints of the regional plan), persists the layout and reads it back; an existing world binds
 * its persisted layout only when it was laid out under the same roots, and one without a layout
 * has no physical capitals.
 */
public final class CapitalSettlementPlanningLifecycle {
    /** Radius of a legacy capital around its anchor. */
    public static final int LEGACY_CAPITAL_RADIUS_BLOCKS = 112;

    /**
     * One resolver serves every binding of this lifecycle.
     */
    private final CapitalSettlementPlanResolver resolver = new CapitalSettlementPlanResolver();
    /**
     * The armed server; every public call except serverAboutToStart must pass this same instance.
     */
    private MinecraftServer server;
    private boolean freshWorld;
    /**
     * Null until a binding settles; bindings refuse to run while it is set.
     */
    private CapitalSettlementPlanningResult result;

    /** A capital of a V4 world with the terrain detail plan it stands on, when that role has one. */
    public record PlacedCapital(CapitalCity city, Optional<CapitalTerrainPlanV4> terrainPlan) {
        /**
         * The terrain plan is an empty Optional, never null, when the capital's role has no detail
         * plan.
         */
        public PlacedCapital {
            Objects.requireNonNull(city, "capital city");
            Objects.requireNonNull(terrainPlan, "terrain plan");
        }
    }

    /** The physical capitals of a V4 world and what they were laid out with. */
    public record V4Binding(NativeAssetCatalog nativeCatalog, List<CityBuildingCandidate> candidates,
                            PineCapitalLayoutV4 pineLayout, Map<DtcBiomeRole, PlacedCapital> capitalLayoutsByRole,
                            CapitalSettlementPlanningResult planningResult) {
        /**
         * The candidates are copied into an immutable list, which rejects null entries. The map is
         * copied into an EnumMap; an empty map passes only when it is already an EnumMap, since
         * EnumMap's copy constructor otherwise needs a key to learn its type.
         */
        public V4Binding {
            Objects.requireNonNull(nativeCatalog, "native asset catalog");
            candidates = List.copyOf(candidates);
            Objects.requireNonNull(pineLayout, "V4 capital layout");
            capitalLayoutsByRole = Collections.unmodifiableMap(new EnumMap<>(capitalLayoutsByRole));
            Objects.requireNonNull(planningResult, "planning result");
        }
    }

    /**
     * Re-arming the same server is allowed and clears its binding. Arming a different server while
     * one is still armed throws.
     */
    public synchronized void serverAboutToStart(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        if (this.server != null && this.server != server) {
            throw new IllegalStateException("Capital settlements are still bound to another server");
        }
        this.server = server;
        // The negated world-data flag read here is handed to the resolver on each binding.
        this.freshWorld = !server.m_129910_().m_5996_().m_6535_();
        this.result = null;
    }

    /** Without native assets and a structure probe nothing may be laid out. */
    public synchronized CapitalSettlementPlanningResult overworldLoaded(
            MinecraftServer server, WorldCatalogPinResolver.BoundCatalog catalog,
            CapitalPlanningResult capitalPlanning, String structurePolicyRootSha256) {
        // This overload never checks for an earlier binding; the inactive result it settles
        // replaces any earlier result.
        requireArmed(server);
        Objects.requireNonNull(catalog, "bound catalog");
        Objects.requireNonNull(capitalPlanning, "capital planning");
        Objects.requireNonNull(structurePolicyRootSha256, "structure policy root");
        return settle(CapitalSettlementPlanningResult.inactive(CapitalSettlementPlanningStatus.INACTIVE_PREREQUISITES,
                "Capitals " + capitalPlanning.status() + " without a bound biome contract, native assets and "
                        + "structure probe admit no physical capitals"));
    }

    /** The legacy binding: capitals kept clear of potential structure starts of the probe's policy. */
    public synchronized CapitalSettlementPlanningResult overworldLoaded(
            MinecraftServer server, WorldCatalogPinResolver.BoundCatalog catalog,
            CapitalPlanningResult capitalPlanning, NativeAssetCatalog nativeCatalog,
            PotentialStructureConflictProbe structureProbe) {
        requireArmed(server);
        Objects.requireNonNull(catalog, "bound catalog");
        Objects.requireNonNull(capitalPlanning, "capital planning");
        Objects.requireNonNull(nativeCatalog, "native asset catalog");
        Objects.requireNonNull(structureProbe, "structure probe");
        // Only one binding per arming; serverAboutToStart or serverStopped clears the result.
        if (result != null) {
            throw new IllegalStateException("Capital settlements are already bound for this server");
        }
        // Anchors that are not ready, or a ready result without a layout, settle inactive without
        // touching saved data.
        if (capitalPlanning.status() != CapitalPlanningStatus.READY || capitalPlanning.layout().isEmpty()) {
            return settle(CapitalSettlementPlanningResult.inactive(CapitalSettlementPlanningStatus.INACTIVE_PREREQUISITES,
                    "Capital anchors are " + capitalPlanning.status()));
        }
        // The checks run in this order: the probe must be live, the catalog's roots must agree,
        // and the native assets must be bound to that root with their mods installed.
        structureProbe.requireLive();
        String catalogRoot = exactCatalogRoot(catalog);
        requireNativeCatalog(nativeCatalog, catalogRoot);
        CapitalLayout anchors = capitalPlanning.layout().orElseThrow();
        CityLayoutPolicy policy = CityLayoutPolicy.load(server.m_177941_());
        List<CityBuildingCandidate> candidates = CityBuildingMetadataAdapter.candidates(catalog.snapshot(), nativeCatalog);
        // These six values are the roots the resolver holds a persisted layout against.
        CapitalSettlementPlanResolver.Identity identity = new CapitalSettlementPlanResolver.Identity(
                anchors.worldSeed(), catalogRoot, CapitalAnchorRoot.sha256(anchors), policy.rootSha256(),
                nativeCatalog.assetRootSha256(), structureProbe.structurePolicyRootSha256());
        // Planning is passed as a supplier, so planLegacy and its terrain sampling run only when
        // the resolver calls for a new layout.
        CapitalSettlementPlanResolution resolution = resolver.resolve(
                new SavedDataCapitalSettlementPlanStorage(server), freshWorld, identity,
                () -> planLegacy(anchors, catalogRoot, policy, nativeCatalog, candidates,
                        structureProbe.capitalPlanningView(), new MinecraftCapitalTerrainSampler(server)));
        // Any resolution other than READY, such as an existing world with no saved layout, leaves
        // the server without physical capitals.
        if (resolution.status() != CapitalSettlementPlanResolution.Status.READY) {
            return settle(CapitalSettlementPlanningResult.inactive(CapitalSettlementPlanningStatus.INACTIVE_LEGACY_WORLD,
                    resolution.reason()));
        }
        CapitalSettlementLayout layout = resolution.requireLayout();
        // Reservations are published before the clearance scan, and only when the probe supports
        // publishing them.
        if (structureProbe.canPublishCapitalReservations()) {
            structureProbe.publishCapitalReservations(layout);
        }
        // The scan covers every capital chunk plus one chunk of padding on each side, and is
        // reported alongside the layout.
        PotentialStructureConflictProbe.Scan clearance = structureProbe.scan(chunkRectangle(layout, 1));
        return settle(CapitalSettlementPlanningResult.ready(layout, Optional.of(clearance), resolution.reason()));
    }

    /**
     * The V4 binding with every capital's terrain detail plan. A precompute that finished for the
     * same regional plan hands over its native assets, policy, candidates and layout.
     */
    public synchronized V4Binding overworldLoadedV4(
            MinecraftServer server, WorldCatalogPinResolver.BoundCatalog catalog,
            MandatoryCapitalRegionsV4 regionalPlan, EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> detailPlans,
            V4CapitalPrecompute precompute) {
        requireArmed(server);
        Objects.requireNonNull(regionalPlan, "regional plan");
        // A precompute counts only when its layout was made for this plan's canonical root;
        // otherwise everything is loaded and planned here. A null precompute is allowed.
        Optional<V4CapitalPrecompute.Capital> precomputed = precompute == null ? Optional.empty()
                : precompute.capital().filter(capital ->
                        capital.pineLayout().regionalRootSha256().equals(regionalPlan.canonicalRootSha256()));
        // The detail plans are copied so later changes to the caller's map cannot reach the
        // binding; a null map fails in the copy.
        return bindV4(server, catalog, regionalPlan, new EnumMap<>(detailPlans), precomputed);
    }

    /** The V4 binding when only the pine-forest capital has a terrain detail plan. */
    public synchronized V4Binding overworldLoadedV4(
            MinecraftServer server, WorldCatalogPinResolver.BoundCatalog catalog,
            MandatoryCapitalRegionsV4 regionalPlan, CapitalTerrainPlanV4 pinePlan) {
        requireArmed(server);
        Objects.requireNonNull(pinePlan, "pine capital terrain plan");
        EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> detailPlans = new EnumMap<>(DtcBiomeRole.class);
        // The pine plan's role is mapped by enum name, and it becomes the only detail plan; no
        // precompute is used.
        detailPlans.put(DtcBiomeRole.valueOf(pinePlan.role().name()), pinePlan);
        return bindV4(server, catalog, regionalPlan, detailPlans, Optional.empty());
    }

    private V4Binding bindV4(MinecraftServer server, WorldCatalogPinResolver.BoundCatalog catalog,
                             MandatoryCapitalRegionsV4 regionalPlan,
                             EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> detailPlans,
                             Optional<V4CapitalPrecompute.Capital> precomputed) {
        Objects.requireNonNull(catalog, "bound catalog");
        // Same one-binding rule as the legacy path, checked before any asset is loaded.
        if (result != null) {
            throw new IllegalStateException("Capital settlements are already bound for this server");
        }
        String catalogRoot = exactCatalogRoot(catalog);
        // A precomputed native catalog is reused; otherwise the catalog is loaded from the
        // server's resources and bound to the catalog root and building ids. Both kinds are then
        // checked by requireNativeCatalog.
        NativeAssetCatalog nativeCatalog = precomputed.map(V4CapitalPrecompute.Capital::nativeCatalog)
                .orElseGet(() -> NativeAssetCatalog.load(server.m_177941_())
                        .bindToCatalog(catalogRoot, catalogBuildingIds(catalog)));
        requireNativeCatalog(nativeCatalog, catalogRoot);
        CityLayoutPolicy policy = precomputed.map(V4CapitalPrecompute.Capital::policy)
                .orElseGet(() -> CityLayoutPolicy.load(server.m_177941_()));
        List<CityBuildingCandidate> candidates = precomputed.map(V4CapitalPrecompute.Capital::candidates)
                .orElseGet(() -> CityBuildingMetadataAdapter.candidates(catalog.snapshot(), nativeCatalog));
        PineCapitalLayoutPlannerV4 planner = new PineCapitalLayoutPlannerV4();
        // These are the same anchors plan hashes into its layout, so a freshly planned layout
        // carries the anchor root this identity expects.
        CapitalLayout anchors = new CapitalLayout(regionalPlan.worldSeed(), catalogRoot,
                PineCapitalLayoutPlannerV4.capitalAnchors(regionalPlan));
        CapitalSettlementPlanResolver.Identity identity = new CapitalSettlementPlanResolver.Identity(
                regionalPlan.worldSeed(), catalogRoot, CapitalAnchorRoot.sha256(anchors), policy.rootSha256(),
                nativeCatalog.assetRootSha256(), regionalPlan.canonicalRootSha256());
        // The supplier returns the precomputed settlements when there are some; otherwise it plans
        // every capital on the detail plans.
        CapitalSettlementPlanResolution resolution = resolver.resolve(
                new SavedDataCapitalSettlementPlanStorage(server), freshWorld, identity,
                () -> precomputed.map(V4CapitalPrecompute.Capital::settlements)
                        .orElseGet(() -> planner.plan(regionalPlan, detailPlans, catalogRoot,
                                nativeCatalog.assetRootSha256(), policy, candidates).fullLayout()));
        // Unlike the legacy path, a V4 world without a usable layout throws, and result stays
        // null.
        if (resolution.status() != CapitalSettlementPlanResolution.Status.READY) {
            throw new CapitalSettlementPlanBindingException(
                    "Existing V4 world has no persisted capital settlement plan: " + resolution.reason());
        }
        // Even a layout planned moments ago goes through bindExisting, so roots, centre chunks and
        // building candidates are checked on every path.
        PineCapitalLayoutV4 pineLayout = planner.bindExisting(regionalPlan, detailPlans, catalogRoot,
                nativeCatalog.assetRootSha256(), policy, candidates, resolution.requireLayout());
        // The V4 binding carries no structure clearance scan.
        CapitalSettlementPlanningResult planning = settle(CapitalSettlementPlanningResult.ready(
                pineLayout.fullLayout(), Optional.empty(), resolution.reason()));
        EnumMap<DtcBiomeRole, PlacedCapital> byRole = new EnumMap<>(DtcBiomeRole.class);
        // Capitals are keyed by their own role; a second capital with the same role would
        // overwrite the first.
        for (CapitalCity city : pineLayout.fullLayout().capitals()) {
            byRole.put(city.biomeRole(), new PlacedCapital(city, Optional.ofNullable(detailPlans.get(city.biomeRole()))));
        }
        return new V4Binding(nativeCatalog, candidates, pineLayout, byRole, planning);
    }

    /**
     * Throws until one of the bindings has settled a result for this armed server.
     */
    public synchronized CapitalSettlementPlanningResult requireBound(MinecraftServer server) {
        requireArmed(server);
        if (result == null) {
            throw new IllegalStateException("Capital settlements are not bound yet");
        }
        return result;
    }

    /**
     * A stop from any server other than the armed one is ignored; otherwise the lifecycle is
     * disarmed and its binding is dropped.
     */
    public synchronized void serverStopped(MinecraftServer server) {
        if (this.server != server) {
            return;
        }
        this.server = null;
        this.result = null;
    }

    /**
     * Lays out every legacy capital on a circle around its anchor, without chunks a structure start may reach; a
     * terrain that can plan them gives each flat capital its border contract.
     */
    private static CapitalSettlementLayout planLegacy(CapitalLayout anchors, String catalogRoot, CityLayoutPolicy policy,
                                                      NativeAssetCatalog nativeCatalog,
                                                      List<CityBuildingCandidate> candidates,
                                                      PotentialStructureConflictProbe planningView,
                                                      CapitalTerrainSampler terrain) {
        CapitalSettlementPlanner planner = new CapitalSettlementPlanner();
        // Decided once for the whole layout; it picks both the per-capital border contract and the
        // layout revision below.
        boolean flatBorders = terrain.supportsFlatCapitalBorderContractPlanning();
        List<CapitalCity> capitals = new ArrayList<>();
        for (CapitalAnchor anchor : anchors.anchors()) {
            int x = anchor.position().m_123341_();
            int y = anchor.position().m_123342_();
            int z = anchor.position().m_123343_();
            int centerChunkX = Math.floorDiv(x, 16);
            int centerChunkZ = Math.floorDiv(z, 16);
            // The circle's chunks are offsets from the centre chunk.
            Set<CityChunk> circle = CapitalSettlementPlanner.circle(x, z, LEGACY_CAPITAL_RADIUS_BLOCKS);
            // The bounding box of the circle's offsets allows one probe scan per capital instead
            // of one per chunk.
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (CityChunk chunk : circle) {
                minX = Math.min(minX, chunk.x());
                minZ = Math.min(minZ, chunk.z());
                maxX = Math.max(maxX, chunk.x());
                maxZ = Math.max(maxZ, chunk.z());
            }
            // The rectangle is shifted to absolute chunk coordinates by adding the centre chunk.
            PotentialStructureConflictProbe.Scan scan = planningView.scan(new PotentialStructureConflictProbe.Rectangle(
                    centerChunkX + minX, centerChunkZ + minZ, centerChunkX + maxX, centerChunkZ + maxZ));
            Set<CityChunk> shape = new TreeSet<>();
            for (CityChunk chunk : circle) {
                // Every chunk the scan does not block is kept, so the shape may have holes where
                // structure starts could reach.
                if (!scan.blocks(centerChunkX + chunk.x(), centerChunkZ + chunk.z())) {
                    shape.add(chunk);
                }
            }
            // A capital whose whole circle is blocked aborts planning of the entire layout.
            if (shape.isEmpty()) {
                throw new CapitalSettlementPlanBindingException("Potential structure starts cover capital " + anchor.id());
            }
            // The anchor's y is used for both ground arguments.
            CapitalCity city = planner.plan(new CapitalSettlementPlanner.Inputs(anchors.worldSeed(), catalogRoot, policy,
                    anchor.id().toString(), anchor.role(), centerChunkX, centerChunkZ, y, y, shape, candidates));
            capitals.add(flatBorders ? planner.withFlatBorderContract(city, terrain) : city);
        }
        // The flat-border revision marks layouts whose capitals carry border contracts.
        return new CapitalSettlementLayout(flatBorders ? CapitalSettlementPlanner.FLAT_BORDER_PLANNER_REVISION
                : CapitalSettlementPlanner.PLANNER_REVISION, anchors.worldSeed(), catalogRoot,
                CapitalAnchorRoot.sha256(anchors), policy.rootSha256(), nativeCatalog.assetRootSha256(),
                planningView.structurePolicyRootSha256(), capitals);
    }

    /** The chunk rectangle around every capital chunk of the layout, padded by some chunks. */
    private static PotentialStructureConflictProbe.Rectangle chunkRectangle(CapitalSettlementLayout layout, int padding) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // Shape chunks are relative, so each is converted to absolute chunk coordinates before the
        // bounds are widened.
        for (CapitalCity capital : layout.capitals()) {
            for (CityChunk chunk : capital.shape().chunks()) {
                minX = Math.min(minX, capital.absoluteChunkX(chunk));
                minZ = Math.min(minZ, capital.absoluteChunkZ(chunk));
                maxX = Math.max(maxX, capital.absoluteChunkX(chunk));
                maxZ = Math.max(maxZ, capital.absoluteChunkZ(chunk));
            }
        }
        return new PotentialStructureConflictProbe.Rectangle(minX - padding, minZ - padding, maxX + padding,
                maxZ + padding);
    }

    private static void requireNativeCatalog(NativeAssetCatalog nativeCatalog, String catalogRoot) {
        // The native assets must be bound to this exact catalog root, and then their runtime mods
        // must be installed.
        if (!catalogRoot.equals(nativeCatalog.boundCatalogRootSha256())) {
            throw new CapitalSettlementPlanBindingException("Native assets are bound to another catalog root");
        }
        NativeRuntimeModRequirements.requireInstalled(nativeCatalog);
    }

    /** The one root the pin, the descriptor and the snapshot of the bound catalog share. */
    private static String exactCatalogRoot(WorldCatalogPinResolver.BoundCatalog catalog) {
        String root = catalog.pin().rootSha256();
        // The pin, the descriptor and the snapshot signature must all carry the pin's root.
        if (!root.equals(catalog.descriptor().rootSha256()) || !root.equals(catalog.snapshot().signature())) {
            throw new CapitalSettlementPlanBindingException(
                    "Bound catalog pin, descriptor and snapshot do not share one exact root");
        }
        return root;
    }

    /** The ids of every building of the bound catalog. */
    private static Set<ResourceLocation> catalogBuildingIds(WorldCatalogPinResolver.BoundCatalog catalog) {
        // Set.copyOf merges repeated ids and fails on a null id.
        return Set.copyOf(catalog.snapshot().buildings().stream().map(BuildingDefinition::id).toList());
    }

    /**
     * The single place result is written by the bindings; it returns its argument so callers can
     * settle and return in one step.
     */
    private CapitalSettlementPlanningResult settle(CapitalSettlementPlanningResult settled) {
        result = settled;
        return settled;
    }

    private void requireArmed(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Compared by identity, so only the exact server instance passed to serverAboutToStart is
        // accepted.
        if (this.server != server) {
            throw new IllegalStateException("Capital settlements are not armed for this server");
        }
    }
}
