package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The surface of one V4 city: every block its streets, plazas, parking, paths, parks and building
 * pads write, grouped by chunk, and the columns that must stay free of litter.
 */
public final class V4PineCitySurfacePlan implements V4CapitalSurfacePlan {
    private final String cityId;
    private final DtcBiomeRole biomeRole;
    private final int groundY;
    private final Map<CityChunk, List<SurfaceWrite>> writesByChunk;
    private final Set<Long> litterFreeColumns;

    public V4PineCitySurfacePlan(
            String cityId,
            DtcBiomeRole biomeRole,
            int groundY,
            List<SurfaceWrite> writes,
            Set<Long> litterFreeColumns) {
        this.cityId = Objects.requireNonNull(cityId, "city id");
        this.biomeRole = Objects.requireNonNull(biomeRole, "biome role");
        this.groundY = groundY;
        TreeMap<CityChunk, List<SurfaceWrite>> byChunk = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        for (SurfaceWrite write : writes) {
            if (!write.ownerId().startsWith(cityId)) {
                throw new IllegalArgumentException("Surface write of " + write.ownerId() + " is not owned by " + cityId);
            }
            CityBlockPoint position = write.position();
            // One write per block and layer: a later write may not silently replace an earlier one.
            if (!seen.add(position.x() + "," + position.y() + "," + position.z() + "," + write.layer())) {
                throw new IllegalArgumentException("Duplicate surface write at " + position);
            }
            byChunk.computeIfAbsent(new CityChunk(Math.floorDiv(position.x(), 16), Math.floorDiv(position.z(), 16)),
                    chunk -> new ArrayList<>()).add(write);
        }
        byChunk.replaceAll((chunk, list) -> List.copyOf(list));
        this.writesByChunk = Collections.unmodifiableMap(byChunk);
        this.litterFreeColumns = Set.copyOf(litterFreeColumns);
    }

    /**
     * The surface plans of every capital of the layout that has a terrain detail plan, indexed by
     * role. Each column is written at the planned ground of its capital's terrain; the capital's
     * gateway and arrival columns stay free of litter.
     */
    public static V4CapitalSurfacePlanIndex fromAvailableRoles(
            PineCapitalLayoutV4 layout,
            List<CityBuildingCandidate> candidates,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> detailPlans) {
        Objects.requireNonNull(layout, "V4 capital layout");
        Objects.requireNonNull(detailPlans, "capital terrain plans");
        Set<String> catalogBuildings = candidateIds(candidates);
        EnumMap<DtcBiomeRole, V4PineCitySurfacePlan> plans = new EnumMap<>(DtcBiomeRole.class);
        for (CapitalCity city : layout.fullLayout().capitals()) {
            CapitalTerrainPlanV4 terrain = detailPlans.get(city.biomeRole());
            if (terrain == null) {
                continue;
            }
            requireCatalogBuildings(city.id(), city.buildings(), catalogBuildings);
            Set<CityChunk> chunks = city.shape().chunks();
            List<SurfaceWrite> writes = V4CitySurfaceProjector.project(city.id(), chunks, city::landUse,
                    chunk -> new CityChunk(city.absoluteChunkX(chunk), city.absoluteChunkZ(chunk)),
                    (x, z) -> terrain.columnAt(x, z).map(CapitalTerrainPlanV4.Column::targetGroundY)
                            .orElse(city.cityGroundY()));
            Set<Long> litterFree = new HashSet<>();
            for (CityChunk chunk : chunks) {
                int minX = city.absoluteChunkX(chunk) * 16;
                int minZ = city.absoluteChunkZ(chunk) * 16;
                for (int z = minZ; z < minZ + 16; z++) {
                    for (int x = minX; x < minX + 16; x++) {
                        terrain.columnAt(x, z)
                                .filter(column -> column.reserved(CapitalTerrainPlanV4.Reservation.GATEWAY)
                                        || column.reserved(CapitalTerrainPlanV4.Reservation.SPAWN))
                                .ifPresent(column -> litterFree.add(column(column.x(), column.z())));
                    }
                }
            }
            plans.put(city.biomeRole(), new V4PineCitySurfacePlan(city.id(), city.biomeRole(), city.cityGroundY(),
                    writes, litterFree));
        }
        if (plans.isEmpty()) {
            throw new IllegalArgumentException("No V4 capital has both a layout and a terrain plan");
        }
        return V4CapitalSurfacePlanIndex.of(plans);
    }

    /**
     * The surface plan of one additional city, written at the ground its terrain plan shapes;
     * its gateway terminal columns stay free of litter.
     */
    public static V4PineCitySurfacePlan fromNatural(
            NaturalSettlementLayout layout,
            List<CityBuildingCandidate> candidates,
            DtcV4AdditionalCityTerrainPlan terrainPlan) {
        Objects.requireNonNull(layout, "additional-city layout");
        Objects.requireNonNull(terrainPlan, "additional-city terrain plan");
        requireCatalogBuildings(layout.cityId(), layout.buildings(), candidateIds(candidates));
        Map<Long, Integer> ground = new HashMap<>();
        terrainPlan.plannedColumns().forEach(column ->
                ground.put(column(column.blockX(), column.blockZ()), column.targetGroundY()));
        List<SurfaceWrite> writes = V4CitySurfaceProjector.project(layout.cityId(), layout.shape().chunks(),
                layout::landUse,
                chunk -> new CityChunk(layout.absoluteChunkX(chunk), layout.absoluteChunkZ(chunk)),
                (x, z) -> ground.getOrDefault(column(x, z), layout.cityGroundY()));
        Set<Long> litterFree = new HashSet<>();
        terrainPlan.gatewayTerminals(layout.cityId()).forEach(terminal -> {
            var bounds = terminal.ownedBounds();
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                    litterFree.add(column(x, z));
                }
            }
        });
        return new V4PineCitySurfacePlan(layout.cityId(), layout.biomeRole(), layout.cityGroundY(), writes, litterFree);
    }

    private static Set<String> candidateIds(List<CityBuildingCandidate> candidates) {
        return Objects.requireNonNull(candidates, "catalog building candidates").stream()
                .map(CityBuildingCandidate::buildingId).collect(Collectors.toUnmodifiableSet());
    }

    /** Every placed building must still be a catalog candidate, or the surface would frame a gap. */
    private static void requireCatalogBuildings(String cityId, List<CityBuildingPlacement> buildings,
                                                Set<String> catalogBuildings) {
        for (CityBuildingPlacement building : buildings) {
            if (!catalogBuildings.contains(building.buildingId())) {
                throw new IllegalArgumentException("City " + cityId + " places " + building.buildingId()
                        + ", which is not a catalog building candidate");
            }
        }
    }

    /** World column key, x in the high and z in the low 32 bits. */
    private static long column(int x, int z) {
        return (long) x << 32 ^ z & 0xffffffffL;
    }

    @Override
    public String cityId() {
        return cityId;
    }

    @Override
    public DtcBiomeRole biomeRole() {
        return biomeRole;
    }

    @Override
    public int groundY() {
        return groundY;
    }

    /** The writes into one chunk, in plan order; empty for a chunk the city does not touch. */
    @Override
    public List<SurfaceWrite> writesForChunk(int chunkX, int chunkZ) {
        return writesByChunk.getOrDefault(new CityChunk(chunkX, chunkZ), List.of());
    }

    /** Every chunk the plan writes into, in chunk order. */
    @Override
    public Set<CityChunk> indexedChunks() {
        return writesByChunk.keySet();
    }

    /** World columns of one chunk (x high, z low 32 bits) that get no litter. */
    @Override
    public Set<Long> litterFreeColumns(int chunkX, int chunkZ) {
        Set<Long> inChunk = new HashSet<>();
        for (long column : litterFreeColumns) {
            int x = (int) (column >> 32);
            int z = (int) column;
            if (Math.floorDiv(x, 16) == chunkX && Math.floorDiv(z, 16) == chunkZ) {
                inChunk.add(column);
            }
        }
        return inChunk;
    }

    /** What a surface write belongs to. */
    public enum V4SurfaceKind {
        STREET,
        PLAZA,
        PARKING,
        PARKING_ACCESS,
        FOOTPATH,
        PARK,
        BUILDING_APPROACH,
        BUILDING_PADDING
    }

    /** Which layer of the surface a write is in. */
    public enum Layer {
        /** The walking or driving surface itself. */
        SURFACE,
        /** A block standing on the surface (markings, planters, benches). */
        DECORATION
    }

    /** Whether the natural ground may take the place of a surface block. */
    public enum GroundRole {
        /** Always the planned block. */
        FIXED,
        /** Natural ground may stay where it already fits (grass in parks and on green paths). */
        ADAPTABLE_NATURAL
    }

    /**
     * One planned block: where, which state, what it belongs to, its layer and ground role, its
     * street role (streets only, otherwise null) and the id of the city part that owns it
     * ({@code <cityId>/<part>}).
     */
    public record SurfaceWrite(
            CityBlockPoint position,
            BlockState state,
            V4SurfaceKind kind,
            Layer layer,
            GroundRole groundRole,
            V4CityRoadPalette.SurfaceRole roadRole,
            String ownerId) {
        public SurfaceWrite {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(state, "block state");
            Objects.requireNonNull(kind, "surface kind");
            Objects.requireNonNull(layer, "layer");
            Objects.requireNonNull(groundRole, "ground role");
            Objects.requireNonNull(ownerId, "owner id");
            if ((roadRole != null) != (kind == V4SurfaceKind.STREET)) {
                throw new IllegalArgumentException("Only street writes carry a street role");
            }
        }
    }
}
