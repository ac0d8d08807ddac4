package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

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
