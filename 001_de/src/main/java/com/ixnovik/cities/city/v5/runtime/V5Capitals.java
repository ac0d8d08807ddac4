/*
 * Turns each V4 capital into a V5 town. It derives catalog footprints from the candidate
 * buildings, plans each capital's town on its own asynchronous task, then converts every lot into
 * a catalog slice and a chunk placement at world coordinates. finish merges the results by biome
 * role, using the V4 catalog and surface plan for roles whose town failed. It throws only when no
 * role ends up with any plan. Tasks run in parallel but are joined in capital order, so placements
 * by city keep that order.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlanIndex;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogPlacementProjector;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlan;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6Town;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Plans a V5 town in place of each V4 capital: the town fills the capital's frame of chunks on its
 * ground, its lots take catalog buildings turned to face their street, and the buildings become
 * catalog slices and placements of the capital. Towns are planned in parallel. A capital whose
 * town cannot be planned keeps its V4 plan, with the reason recorded.
 */
public final class V5Capitals {
    private V5Capitals() {
    }

    /**
     * The capitals' catalog and surface plans (V5 towns where planned, V4 elsewhere), the building
     * placements of each capital by city id, the V5 towns by role and the roles kept on V4 with
     * the reason.
     */
    public record Result(DtcV4CapitalCatalogPlanIndex catalog, V4CapitalSurfacePlanIndex surfaces,
                         Map<String, List<CityBuildingPlacement>> placementsByCity,
                         Map<DtcBiomeRole, V5SurfacePlan> plans, Map<DtcBiomeRole, String> v4Fallbacks) {
        public Result {
            Objects.requireNonNull(catalog, "catalog plan");
            Objects.requireNonNull(surfaces, "surface plans");
            // Role maps stay in enum order; placements keep their insertion order.
            placementsByCity = Collections.unmodifiableMap(new LinkedHashMap<>(placementsByCity));
            plans = Collections.unmodifiableMap(new EnumMap<>(plans));
            v4Fallbacks = Collections.unmodifiableMap(new EnumMap<>(v4Fallbacks));
        }
    }

    /** One planned town with its buildings, or the reason the capital stays on V4. */
    private record Planned(CapitalCity city, V5SurfacePlan surface, List<DtcV4CatalogTemplatePlan.BuildingSlice> slices,
                           List<String> missions, List<CityBuildingPlacement> placements, String failure) {
    }

    public static Result build(PineCapitalLayoutV4 layout, CatalogSnapshot snapshot, NativeAssetCatalog nativeCatalog,
                               DtcV4CapitalCatalogPlanIndex v4Fallback,
                               Supplier<V4CapitalSurfacePlanIndex> v4Surfaces,
                               MandatoryCapitalRegionsV4 regionalPlan) {
        Objects.requireNonNull(layout, "V4 capital layout");
        Objects.requireNonNull(snapshot, "catalog snapshot");
        Objects.requireNonNull(v4Fallback, "V4 fallback catalog plan");
        Objects.requireNonNull(v4Surfaces, "V4 surface plans");
        Objects.requireNonNull(regionalPlan, "regional plan");
        // The layout must come from this regional plan, because the town seed uses the regional
        // plan's world seed while origins and slices use the layout's.
        if (!layout.regionalRootSha256().equals(regionalPlan.canonicalRootSha256())) {
            throw new IllegalArgumentException("V4 capital layout belongs to another regional plan");
        }
        List<CityBuildingCandidate> candidates = CityBuildingMetadataAdapter.candidates(snapshot, nativeCatalog);
        List<V5TownPlan.Footprint> footprints = footprints(snapshot, candidates);
        Map<String, CityBuildingCandidate> byId = new LinkedHashMap<>();
        // A later candidate with the same building id replaces an earlier one.
        candidates.forEach(candidate -> byId.put(candidate.buildingId(), candidate));
        List<CompletableFuture<Planned>> running = new ArrayList<>();
        for (CapitalCity city : layout.fullLayout().capitals()) {
            // Mixes the world seed with the hash of the capital id, so each capital gets its own
            // repeatable town.
            long seed = regionalPlan.worldSeed() * 31L + city.id().hashCode();
            // supplyAsync without an executor runs on the common fork-join pool.
            running.add(CompletableFuture.supplyAsync(() -> planV6Town(layout, city, seed, footprints, byId, snapshot)));
        }
        List<Planned> planned = new ArrayList<>();
        // Joining in list order keeps planned in capital order, whatever order the tasks finish
        // in.
        for (CompletableFuture<Planned> town : running) {
            try {
                planned.add(town.join());
            } catch (CompletionException failed) {
                // Unwraps the task's runtime exception so callers see the original; any other
                // cause, such as an Error, propagates still wrapped.
                if (failed.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw failed;
            }
        }
        return finish(planned, v4Fallback, v4Surfaces);
    }

    /** Plans the town of one capital over its frame of chunks; a failure is kept as the V4 reason. */
    private static Planned planV6Town(PineCapitalLayoutV4 layout, CapitalCity city, long seed,
                                      List<V5TownPlan.Footprint> footprints,
                                      Map<String, CityBuildingCandidate> candidates, CatalogSnapshot snapshot) {
        // The frame is the bounding box of the capital's chunks, in blocks: chunks x -2..3 give a
        // width of (3 - -2 + 1) * 16 = 96.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CityChunk chunk : city.shape().chunks()) {
            minX = Math.min(minX, chunk.x());
            minZ = Math.min(minZ, chunk.z());
            maxX = Math.max(maxX, chunk.x());
            maxZ = Math.max(maxZ, chunk.z());
        }
        int width = (maxX - minX + 1) * 16;
        int height = (maxZ - minZ + 1) * 16;
        CapitalTerrainGeometryV6 geometry = CapitalTerrainGeometryV6.of(layout.fullLayout().worldSeed(),
                MandatoryCapitalRegionsV4.BiomeRole.valueOf(city.biomeRole().name()));
        // The origin is the world block that the terrain geometry assigns to the frame's minimum
        // chunk; town-local lot coordinates are added to it.
        int originX = geometry.planOriginX(city.absoluteChunkX(new CityChunk(minX, minZ)));
        int originZ = geometry.planOriginZ(city.absoluteChunkZ(new CityChunk(minX, minZ)));
        V5TownPlan plan;
        try {
            plan = V6Town.plan(city.id(), seed, V6Character.of(city.biomeRole()), width, height, footprints);
        } catch (IllegalArgumentException | IllegalStateException unplannable) {
            return failed(city, "town_unplannable: " + unplannable.getMessage());
        }
        // A town without lots would give the capital no buildings, so it falls back too.
        if (plan.lots().isEmpty()) {
            return failed(city, "town_without_lots");
        }
        String catalogRoot = layout.fullLayout().catalogRootSha256();
        long worldSeed = layout.fullLayout().worldSeed();
        List<DtcV4CatalogTemplatePlan.BuildingSlice> slices = new ArrayList<>();
        List<String> missions = new ArrayList<>();
        List<CityBuildingPlacement> placements = new ArrayList<>();
        for (V5TownPlan.Lot lot : plan.lots()) {
            int lotX = originX + lot.x0();
            int lotZ = originZ + lot.z0();
            DtcV4CatalogTemplatePlan.BuildingSlice slice = DtcV4CatalogPlacementProjector.sliceAt(catalogRoot,
                    worldSeed, city.id(), city.cityGroundY(), lot.placementId(), ResourceLocation.parse(lot.buildingId()),
                    lotX, lotZ, turn(lot.facing()), snapshot);
            // Every lot's building must be among the candidates. A missing one throws a
            // NullPointerException that aborts the build rather than falling back.
            CityBuildingPlacement placement = placement(city, lot, lotX, lotZ,
                    Objects.requireNonNull(candidates.get(lot.buildingId()), "town lot building candidate"));
            slices.add(slice);
            placements.add(placement);
            // Lots whose placement hosts missions are listed by placement id for the catalog plan.
            if (DtcV4CatalogPlacementProjector.hostsMissions(placement, snapshot)) {
                missions.add(lot.placementId());
            }
        }
        // The surface carries the whole town plan together with its world origin.
        V5SurfacePlan surface = new V5SurfacePlan(city.id(), city.biomeRole(), city.cityGroundY(), originX, originZ, plan);
        return new Planned(city, surface, slices, missions, placements, null);
    }

    private static Planned failed(CapitalCity city, String reason) {
        // A failed town carries no surface and empty lists; its non-null failure is what finish
        // tests.
        return new Planned(city, null, List.of(), List.of(), List.of(), reason);
    }

    /** Joins the towns and the capitals kept on V4 into one catalog and one surface index. */
    private static Result finish(List<Planned> planned, DtcV4CapitalCatalogPlanIndex v4Fallback,
                                 Supplier<V4CapitalSurfacePlanIndex> v4Surfaces) {
        EnumMap<DtcBiomeRole, DtcV4CapitalCatalogPlan> catalog = new EnumMap<>(DtcBiomeRole.class);
        EnumMap<DtcBiomeRole, V4CapitalSurfacePlan> surfaces = new EnumMap<>(DtcBiomeRole.class);
        EnumMap<DtcBiomeRole, V5SurfacePlan> plans = new EnumMap<>(DtcBiomeRole.class);
        EnumMap<DtcBiomeRole, String> fallbacks = new EnumMap<>(DtcBiomeRole.class);
        LinkedHashMap<String, List<CityBuildingPlacement>> placements = new LinkedHashMap<>();
        // Fetched lazily, only when a failed town has a V4 catalog plan, so the V4 surfaces are
        // never built when every town succeeds.
        V4CapitalSurfacePlanIndex fallbackSurfaces = null;
        for (Planned town : planned) {
            DtcBiomeRole role = town.city().biomeRole();
            if (town.failure() == null) {
                catalog.put(role, new DtcV4PineCatalogPlan.Plan(town.city().id(), town.city().cityGroundY(),
                        town.slices(), town.missions()));
                surfaces.put(role, town.surface());
                // A V5 surface serves both as the role's surface plan and as its town plan.
                plans.put(role, town.surface());
                placements.put(town.city().id(), town.placements());
                continue;
            }
            // A failed role without a V4 catalog plan gets no catalog, surface or placements, only
            // the reason.
            if (!v4Fallback.roles().contains(role)) {
                // Without a V4 plan the capital has nothing to keep; it stays unbuilt.
                fallbacks.put(role, town.failure() + "; no_v4_plan");
                continue;
            }
            if (fallbackSurfaces == null) {
                fallbackSurfaces = Objects.requireNonNull(v4Surfaces.get(), "V4 surface plans");
            }
            if (!fallbackSurfaces.roles().contains(role)) {
                fallbacks.put(role, town.failure() + "; no_v4_surface");
                continue;
            }
            // Here the capital keeps all of V4: its catalog plan, its surface plan and its own
            // building placements, while the failure is still recorded.
            catalog.put(role, v4Fallback.requireRole(role));
            surfaces.put(role, fallbackSurfaces.requireRole(role));
            placements.put(town.city().id(), town.city().buildings());
            fallbacks.put(role, town.failure());
        }
        // One planned role is enough; only an empty catalog stops the build.
        if (catalog.isEmpty()) {
            throw new IllegalStateException("Neither a V5 town nor a V4 plan is available for any capital");
        }
        return new Result(DtcV4CapitalCatalogPlanIndex.of(catalog), V4CapitalSurfacePlanIndex.of(surfaces),
                placements, plans, fallbacks);
    }

    /**
     * The catalog buildings as the town planner sees them: id, source envelope width and depth in
     * blocks, and the category words.
     */
    private static List<V5TownPlan.Footprint> footprints(CatalogSnapshot snapshot, List<CityBuildingCandidate> candidates) {
        List<V5TownPlan.Footprint> footprints = new ArrayList<>();
        for (CityBuildingCandidate candidate : candidates) {
            BuildingDefinition building = snapshot.requireBuilding(ResourceLocation.parse(candidate.buildingId()));
            CityBuildingMetadataAdapter.LocalBounds envelope = CityBuildingMetadataAdapter.envelope(
                    CityBuildingMetadataAdapter.partBounds(snapshot, building));
            // Width and depth are the envelope's maximum local x and z plus one, so a maximum x of
            // 11 gives width 12. The last value joins the m_135815_ result of the building id with
            // the lower-cased category, separated by a space.
            footprints.add(new V5TownPlan.Footprint(candidate.buildingId(), envelope.maximum().x() + 1,
                    envelope.maximum().z() + 1, building.id().m_135815_() + " "
                    + candidate.category().toLowerCase(Locale.ROOT)));
        }
        return footprints;
    }

    /** Catalog buildings face north; a lot facing another side turns them by that quarter. */
    private static DtcV4CatalogTemplatePlan.QuarterTurn turn(V5TownPlan.Side facing) {
        // Each side maps to the quarter turn of the same name, so a south-facing lot turns its
        // building to SOUTH.
        return switch (facing) {
            case N -> DtcV4CatalogTemplatePlan.QuarterTurn.NORTH;
            case E -> DtcV4CatalogTemplatePlan.QuarterTurn.EAST;
            case S -> DtcV4CatalogTemplatePlan.QuarterTurn.SOUTH;
            case W -> DtcV4CatalogTemplatePlan.QuarterTurn.WEST;
        };
    }

    /**
     * The lot as a placement of the capital: the chunks it covers, relative to the capital's centre,
     * each cell standing for the building's native multi-building.
     */
    private static CityBuildingPlacement placement(CapitalCity city, V5TownPlan.Lot lot, int lotX, int lotZ,
                                                   CityBuildingCandidate candidate) {
        // floorDiv rounds negative coordinates down: lotX -5 with w 10 spans blocks -5..4, which
        // lie in chunks -1 and 0, so widthChunks is 2.
        int firstChunkX = Math.floorDiv(lotX, 16);
        int firstChunkZ = Math.floorDiv(lotZ, 16);
        int widthChunks = Math.floorDiv(lotX + lot.w() - 1, 16) - firstChunkX + 1;
        int depthChunks = Math.floorDiv(lotZ + lot.h() - 1, 16) - firstChunkZ + 1;
        // tiles holds one column per chunk along x, and each column holds depthChunks copies of
        // the candidate's multi-building id.
        List<List<String>> tiles = new ArrayList<>(widthChunks);
        for (int dx = 0; dx < widthChunks; dx++) {
            tiles.add(Collections.nCopies(depthChunks, candidate.multibuildingId()));
        }
        return new CityBuildingPlacement(lot.placementId(), lot.buildingId(), candidate.multibuildingId(),
                candidate.category(),
                city.relativeChunk(firstChunkX, firstChunkZ), widthChunks, depthChunks, tiles);
    }
}
