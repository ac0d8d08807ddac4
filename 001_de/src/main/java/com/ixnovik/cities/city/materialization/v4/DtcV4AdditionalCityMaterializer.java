/*
 * Writes the additional V4 cities into world generation one chunk at a time. prepare checks that
 * the catalog plan and the surface plan agree: the same city ids, the same biome role and ground Y
 * per city, and surface coverage for every non-empty layout chunk and every chunk the catalog
 * touches. It then loads each building placement, registers them all, and builds an instance over
 * that immutable map. writeCurrentChunk runs its passes in a fixed order: surface index,
 * natural-ground snapshot, surface blocks, building slices, vegetation, litter, infill. It returns
 * whether any pass wrote a block.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.surface.v4.V4AdditionalCitySurfacePlanIndex;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;

/** Chunk writer for the additional V4 cities: writes the planned surface, the prepared
 *  catalog buildings, vegetation, litter and infill of each generated chunk. */
public final class DtcV4AdditionalCityMaterializer implements DtcV4MaterializationSessions.CurrentChunkWriter {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final DtcV4AdditionalCityCatalogPlan.Plan catalogPlan;
    private final V4AdditionalCitySurfacePlanIndex surfacePlan;
    /**
     * Loaded buildings keyed by placement id. A lookup for a placement missing here fails through
     * requireNonNull with a NullPointerException.
     */
    private final Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings;

    /**
     * Private: instances come only from prepare, after all consistency checks have passed.
     */
    private DtcV4AdditionalCityMaterializer(
            DtcV4AdditionalCityCatalogPlan.Plan catalogPlan,
            V4AdditionalCitySurfacePlanIndex surfacePlan,
            Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings) {
        this.catalogPlan = Objects.requireNonNull(catalogPlan, "additional-city catalog plan");
        this.surfacePlan = Objects.requireNonNull(surfacePlan, "additional-city surface plan");
        this.loadedBuildings = Map.copyOf(Objects.requireNonNull(
                loadedBuildings, "loaded additional-city buildings"));
    }

    /**
     * Any mismatch throws IllegalArgumentException. Registration runs only after every placement
     * loaded, so a failed check or a failed load leaves nothing registered.
     */
    public static DtcV4AdditionalCityMaterializer prepare(
            DtcV4AdditionalCityCatalogPlan.Plan catalogPlan,
            V4AdditionalCitySurfacePlanIndex surfacePlan,
            HolderGetter<Block> blocks) {
        Objects.requireNonNull(catalogPlan, "additional-city catalog plan");
        Objects.requireNonNull(surfacePlan, "additional-city surface plan");
        HolderGetter<Block> lookup = Objects.requireNonNull(blocks, "block registry lookup");
        // Requires exactly the same id sets: a catalog covering {a, b} against a surface covering
        // {a} is rejected.
        if (!catalogPlan.cities().keySet().equals(surfacePlan.cityIds())) {
            throw new IllegalArgumentException(
                    "Additional-city catalog and surface plans cover different cities");
        }
        // Converted to ChunkKey so the surface index can be compared with layout chunks and with
        // the catalog's affected chunks.
        var surfaceChunks = surfacePlan.indexedChunks().stream()
                .map(chunk -> new DtcV4CatalogTemplatePlan.ChunkKey(chunk.x(), chunk.z()))
                .collect(Collectors.toUnmodifiableSet());
        for (var binding : catalogPlan.cities().values()) {
            var cityPlan = surfacePlan.requireCity(binding.cityId());
            if (cityPlan.biomeRole() != binding.biomeRole()
                    || cityPlan.groundY() != binding.groundY()) {
                throw new IllegalArgumentException(
                        "Additional-city surface differs from its catalog/terrain binding: "
                        + binding.cityId());
            }
            requireSurfaceCoverage(
                    catalogPlan.terrainPlan().requireLayout(binding.cityId()), surfaceChunks);
        }
        // Catalog placement may never stray beyond the surface index.
        if (!surfaceChunks.containsAll(catalogPlan.affectedChunks())) {
            throw new IllegalArgumentException(
                    "Additional-city catalog placement escaped its surface index");
        }

        // Insertion-ordered, so placements are registered in the iteration order of
        // buildingsByPlacement.
        LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> prepared =
                new LinkedHashMap<>();
        // Reverse index from placement to city, built from the per-chunk slices. A placement
        // listed in several chunks is put again each time, and the last value wins.
        var cityByPlacement = new HashMap<String, String>();
        catalogPlan.buildingsByChunk().values().forEach(slices -> slices.forEach(
                slice -> cityByPlacement.put(slice.placementId(), slice.cityId())));
        catalogPlan.buildingsByPlacement().forEach((placementId, slice) -> {
            var cityId = cityByPlacement.get(placementId);
            // A placement that appears in buildingsByPlacement but in no chunk slice has no city
            // and is rejected.
            var binding = cityId == null ? null : catalogPlan.cities().get(cityId);
            if (binding == null) {
                throw new IllegalArgumentException(
                        "Additional-city placement has no city binding: " + placementId);
            }
            var contract = new DtcV4CatalogTemplateWriter.TemplateGroundContract(
                    slice.worldRoadSurfaceY(), slice.protectedTemplateGroundCells());
            var loaded = DtcV4CatalogTemplateWriter.load(
                    slice, lookup, contract, binding.biomeRole());
            if (prepared.putIfAbsent(placementId, loaded) != null) {
                throw new IllegalArgumentException(
                        "Duplicate additional-city building placement " + placementId);
            }
        });
        // Publish each prepared placement once to the shared registry.
        prepared.forEach(DtcV4LoadedBuildingRegistry::register);
        return new DtcV4AdditionalCityMaterializer(
                catalogPlan, surfacePlan, prepared);
    }

    /**
     * Chunks whose land use is EMPTY may lie outside the surface index. Every other layout chunk,
     * converted to absolute chunk coordinates, must be in it.
     */
    static void requireSurfaceCoverage(
            NaturalSettlementLayout layout,
            Set<DtcV4CatalogTemplatePlan.ChunkKey> surfaceChunks) {
        Objects.requireNonNull(layout, "bound additional-city layout");
        Objects.requireNonNull(surfaceChunks, "additional-city surface chunks");
        // Only chunks with a non-empty land use require surface coverage.
        if (!surfaceChunks.containsAll(layout.shape().chunks().stream()
                .filter(chunk -> layout.landUse(chunk) != CityLandUse.EMPTY)
                .map(chunk -> new DtcV4CatalogTemplatePlan.ChunkKey(
                        layout.absoluteChunkX(chunk), layout.absoluteChunkZ(chunk)))
                .collect(Collectors.toUnmodifiableSet()))) {
            throw new IllegalArgumentException(
                    "Additional-city surface differs from its catalog/terrain binding: "
                    + layout.cityId());
        }
    }

    /**
     * These three accessors pass straight through to the catalog plan.
     */
    public String bindingIdentity() { return catalogPlan.bindingIdentity(); }
    public List<String> missionPlacementIds() { return catalogPlan.missionPlacementIds(); }
    public Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement() {
        return catalogPlan.buildingsByPlacement();
    }

    /**
     * Gathers the loaded buildings of the 3×3 chunks around key, z rows outer and x inner. For key
     * (4,7) that is x 3..5 and z 6..8. A building that spans several of these chunks appears once,
     * at its first sighting, and the list is immutable.
     */
    private List<DtcV4CatalogTemplateWriter.LoadedBuilding> neighbourhoodBuildings(
            DtcV4CatalogTemplatePlan.ChunkKey key) {
        LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> neighbourhood =
                new LinkedHashMap<>();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                var neighbour = new DtcV4CatalogTemplatePlan.ChunkKey(
                        key.x() + dx, key.z() + dz);
                catalogPlan.buildingsFor(neighbour).forEach(slice -> neighbourhood.computeIfAbsent(
                        slice.placementId(),
                        placementId -> Objects.requireNonNull(
                                loadedBuildings.get(placementId),
                                "prepared additional-city building")));
            }
        }
        return List.copyOf(neighbourhood.values());
    }

    /**
     * Assumes context targets a chunk inside the surface and catalog plans. Positions outside it
     * are checked by requireInside before any surface write.
     */
    @Override
    public boolean writeCurrentChunk(DtcV4MaterializationSessions.CurrentChunkContext context) {
        // Index the surface plan before any write.
        B7Freiflaechen.index(surfacePlan);
        var generatedChunk = Objects.requireNonNull(context, "current-chunk context")
                .currentChunkPos();
        int chunkX = generatedChunk.f_45578_;
        int chunkZ = generatedChunk.f_45579_;
        var key = new DtcV4CatalogTemplatePlan.ChunkKey(chunkX, chunkZ);

        var surfaceWrites = surfacePlan.writesForChunk(chunkX, chunkZ);
        var cityBuildings = catalogPlan.buildingsFor(key);
        // Index-aligned with cityBuildings; the building loop below pairs the two lists by
        // position.
        var buildingWrites = cityBuildings.stream()
                .map(slice -> Objects.requireNonNull(
                        loadedBuildings.get(slice.placementId()), "prepared additional-city building"))
                .toList();
        // Snapshot the natural ground before anything in this chunk is written.
        var naturalSnapshot = DtcV4NaturalGroundRuntime.capture(
                context, key, surfaceWrites, buildingWrites);

        // Counts only writes that actually changed a block. incrementExact and the addExact calls
        // below throw ArithmeticException on overflow, ending the chunk after its earlier writes.
        long surfaceBlocks = 0;
        // One mutable position is reused for every surface write instead of allocating one per
        // block.
        var pos = new BlockPos.MutableBlockPos();
        // Surface writes, buildings and vegetation yield to the road corridors of this chunk.
        var coveredCorridors = DtcV4NaturalGroundRuntime.roadCorridorPieces(context);
        for (var write : surfaceWrites) {
            var absolute = write.position();
            if (naturalSnapshot.preservesSurfaceColumn(absolute.x(), absolute.z())
                    || DtcV4NaturalGroundRuntime.yieldsToRoadCorridor(
                            coveredCorridors, write)) {
                continue;
            }
            pos.m_122178_(absolute.x(), absolute.y(), absolute.z());
            var writePos = context.requireInside(pos);
            if (DtcV4CatalogTemplateWriter.setBlockIfChanged(
                    context.writeLevel(), writePos,
                    DtcV4NaturalGroundRuntime.stateFor(write, naturalSnapshot))) {
                surfaceBlocks = Math.incrementExact(surfaceBlocks);
            }
        }
        long clearanceBlocks = 0;
        long foundationBlocks = 0;
        int attemptedStructureParts = 0;
        int placedStructureParts = 0;
        // Each slice writes its own part of the building into this chunk, given a fixed default
        // block state, the natural snapshot and the road corridors, and reports counts that are
        // summed here.
        for (int i = 0; i < cityBuildings.size(); i++) {
            var buildingWrite = buildingWrites.get(i).writeChunk(
                    context.writeLevel(), key, Blocks.f_50069_.m_49966_(),
                    naturalSnapshot, coveredCorridors);
            clearanceBlocks = Math.addExact(clearanceBlocks, buildingWrite.clearanceWrites());
            foundationBlocks = Math.addExact(foundationBlocks, buildingWrite.foundationWrites());
            attemptedStructureParts = Math.addExact(attemptedStructureParts, buildingWrite.attemptedParts());
            placedStructureParts = Math.addExact(placedStructureParts, buildingWrite.placedParts());
        }
        // Vegetation grows after the building pass and keeps clear of the
        // buildings of this chunk and its neighbours.
        var vegetation = surfacePlan.roleForChunk(chunkX, chunkZ)
                .map(role -> DtcV4CityVegetation.apply(
                        context.writeLevel(), key, role, surfaceWrites, naturalSnapshot,
                        coveredCorridors, neighbourhoodBuildings(key)))
                .orElse(DtcV4CityVegetation.Result.EMPTY);
        // Litter is placed only in chunks with a planned role.
        var litter = surfacePlan.roleForChunk(chunkX, chunkZ)
                .map(role -> DtcV4CityLitter.apply(
                        context.writeLevel(), key, role, surfaceWrites, naturalSnapshot,
                        coveredCorridors, neighbourhoodBuildings(key)))
                .orElse(DtcV4CityLitter.Result.EMPTY);
        // Without a planned role, infill falls back to the role of the generated biome.
        var infillRole = surfacePlan.roleForChunk(chunkX, chunkZ)
                .or(() -> DtcV4CityInfillRuntime.roleAt(context.writeLevel(), key));
        // Infill takes the explicit reserved-column lookup and, when a role exists, writes
        // independently of whether vegetation or litter wrote anything.
        var infill = infillRole.isEmpty() ? DtcV4CityVegetation.InfillResult.EMPTY
                : DtcV4CityVegetation.applyInfill(context.writeLevel(), key,
                infillRole.orElseThrow(), surfaceWrites, coveredCorridors,
                neighbourhoodBuildings(key), DtcV4CityInfillRuntime.reservedColumns(context.writeLevel()));
        // Litter gets its own debug line, because the info line below reports only surface,
        // building and vegetation counts.
        if (litter.writtenBlocks() > 0) {
            LOGGER.debug("DTC_V4_CITY_LITTER chunk={},{} planned={} corpses={} written={}",
                    chunkX, chunkZ, litter.planned(), litter.corpses(), litter.writtenBlocks());
        }
        // Any block written by any pass counts, so a chunk that gained only infill still returns
        // true and is logged.
        boolean wrote = surfaceBlocks > 0 || clearanceBlocks > 0 || foundationBlocks > 0
                || placedStructureParts > 0 || vegetation.writtenBlocks() > 0
                || litter.writtenBlocks() > 0 || infill.written() > 0;
        if (wrote) {
            LOGGER.info("DTC_RUNTIME_V4_ADDITIONAL_CITY_CHUNK_MATERIALIZED chunk={},{} "
                            + "surface_blocks={} buildings={} clearance_blocks={} "
                            + "foundation_blocks={} structure_parts={}/{} vegetation={}/{}/{}/{} "
                            + "binding_sha256={}",
                    chunkX, chunkZ, surfaceBlocks, cityBuildings.size(), clearanceBlocks,
                    foundationBlocks, placedStructureParts, attemptedStructureParts,
                    vegetation.trees(), vegetation.shrubs(), vegetation.groundCover(),
                    vegetation.writtenBlocks(), bindingIdentity());
        }
        // Tells the session whether this chunk was changed.
        return wrote;
    }

}
