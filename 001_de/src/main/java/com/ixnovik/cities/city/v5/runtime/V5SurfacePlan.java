/*
 * Places a town plan in the world and turns its street raster into ground writes, chunk by chunk.
 * The short constructor builds the raster from the plan's streets and roundabouts at the plan's
 * size; the compact constructor checks that both belong to the same city. indexedChunks lists
 * every chunk the frame touches. writesForChunk walks the frame cells inside one chunk and picks
 * one surface block per cell by a fixed priority.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlan;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The surface of a V5 town: its town plan placed in the world with its local (0, 0) at
 * (originX, originZ) and its walking surface at groundY, and the plan's street net burnt into a
 * raster of the plan's cells.
 */
public record V5SurfacePlan(String cityId, DtcBiomeRole biomeRole, int groundY, int originX, int originZ,
                            V5TownPlan plan, V5Raster streets) implements V4CapitalSurfacePlan {
    public V5SurfacePlan(String cityId, DtcBiomeRole biomeRole, int groundY, int originX, int originZ,
                         V5TownPlan plan) {
        this(cityId, biomeRole, groundY, originX, originZ, plan,
                V5Raster.build(plan.streets(), plan.roundabouts(), plan.width(), plan.height()));
    }

    public V5SurfacePlan {
        Objects.requireNonNull(cityId, "cityId");
        Objects.requireNonNull(biomeRole, "biomeRole");
        Objects.requireNonNull(plan, "plan");
        // Mismatched ids fail at construction, before any write exists.
        if (!cityId.equals(plan.cityId())) {
            throw new IllegalArgumentException("V5 surface and town plan name different cities");
        }
    }

    public int minX() {
        return originX;
    }

    public int minZ() {
        return originZ;
    }

    /** Inclusive world maximum x of the town plan. */
    public int maxX() {
        // addExact throws ArithmeticException instead of wrapping near the integer limit; a
        // 48-wide plan at x 100 ends at 147.
        return Math.addExact(originX, plan.width() - 1);
    }

    public int maxZ() {
        return Math.addExact(originZ, plan.height() - 1);
    }

    /** Every chunk the town frame covers (world chunk coordinates): the town paints its whole frame. */
    @Override
    public Set<CityChunk> indexedChunks() {
        Set<CityChunk> chunks = new TreeSet<>();
        // floorDiv rounds toward negative infinity, so a frame from x -20 to 19 covers chunks -2
        // to 1; plain division would give -1 to 1.
        for (int chunkX = Math.floorDiv(minX(), 16); chunkX <= Math.floorDiv(maxX(), 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(minZ(), 16); chunkZ <= Math.floorDiv(maxZ(), 16); chunkZ++) {
                chunks.add(new CityChunk(chunkX, chunkZ));
            }
        }
        return chunks;
    }

    /**
     * The street net's writes into one chunk, at the town's ground: carriageway, the walks beside
     * it (footpaths on their own), plazas at the junctions, roundabout islands and gravel verges.
     */
    @Override
    public List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(int chunkX, int chunkZ) {
        List<V4PineCitySurfacePlan.SurfaceWrite> writes = new ArrayList<>();
        // The loop is clamped to the frame, so a chunk only partly inside the town yields writes
        // for its inside cells only, and a chunk outside yields none.
        for (int z = Math.max(chunkZ * 16, minZ()); z <= Math.min(chunkZ * 16 + 15, maxZ()); z++) {
            for (int x = Math.max(chunkX * 16, minX()); x <= Math.min(chunkX * 16 + 15, maxX()); x++) {
                // Raster cells are row-major with the raster's width w, which the short
                // constructor builds as the plan width.
                int cell = x - originX + (z - originZ) * streets.w;
                CityBlockPoint at = new CityBlockPoint(x, groundY, z);
                // The chain fixes the priority: road, then walk, then plaza, island and gravel. A
                // cell with none of these flags gets no write and keeps its ground.
                if (streets.road[cell]) {
                    writes.add(write(at, "gray_concrete", V4PineCitySurfacePlan.V4SurfaceKind.STREET,
                            V4CityRoadPalette.SurfaceRole.ASPHALT));
                } else if (streets.walk[cell] && plan.streets().get(streets.owner[cell]).kind() == V5Street.Kind.FUSSWEG) {
                    // Walk cells belonging to a FUSSWEG street become dirt path; owner holds the
                    // index into plan.streets().
                    writes.add(write(at, "dirt_path", V4PineCitySurfacePlan.V4SurfaceKind.FOOTPATH, null));
                } else if (streets.walk[cell]) {
                    writes.add(write(at, "smooth_stone", V4PineCitySurfacePlan.V4SurfaceKind.STREET,
                            V4CityRoadPalette.SurfaceRole.SIDEWALK));
                } else if (streets.plaza[cell]) {
                    writes.add(write(at, "stone_bricks", V4PineCitySurfacePlan.V4SurfaceKind.PLAZA, null));
                } else if (streets.island[cell]) {
                    writes.add(write(at, "grass_block", V4PineCitySurfacePlan.V4SurfaceKind.PARK, null));
                } else if (streets.gravel[cell]) {
                    writes.add(write(at, "gravel", V4PineCitySurfacePlan.V4SurfaceKind.FOOTPATH, null));
                }
            }
        }
        return writes;
    }

    private V4PineCitySurfacePlan.SurfaceWrite write(CityBlockPoint at, String block,
                                                     V4PineCitySurfacePlan.V4SurfaceKind kind,
                                                     V4CityRoadPalette.SurfaceRole role) {
        // Only PARK gets the adaptable natural ground role, and every other kind gets fixed. The
        // tag reads cityId/kind in lower case, using Locale.ROOT so the result does not change
        // with the default locale.
        return new V4PineCitySurfacePlan.SurfaceWrite(at,
                BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", block)).m_49966_(), kind,
                V4PineCitySurfacePlan.Layer.SURFACE, kind == V4PineCitySurfacePlan.V4SurfaceKind.PARK
                        ? V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL : V4PineCitySurfacePlan.GroundRole.FIXED,
                role, cityId + "/" + kind.name().toLowerCase(java.util.Locale.ROOT));
    }
}
