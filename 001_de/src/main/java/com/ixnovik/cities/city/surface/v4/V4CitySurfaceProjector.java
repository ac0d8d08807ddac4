package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns the land use of a city's chunks into surface writes: streets with sidewalks along their
 * open edges and a dashed centre line on straight runs, plazas, parking with its street access,
 * footpaths, parks and building pads, each at the planned ground of its column.
 */
public final class V4CitySurfaceProjector {
    /** Width of a sidewalk along a street edge that does not continue into another street. */
    static final int SIDEWALK_WIDTH = 2;
    /** Depth of the access strip of a parking chunk along its street edges. */
    static final int PARKING_ACCESS_DEPTH = 3;

    private V4CitySurfaceProjector() {
    }

    public static List<V4PineCitySurfacePlan.SurfaceWrite> project(
            String cityId,
            Set<CityChunk> relativeChunks,
            Function<CityChunk, CityLandUse> landUse,
            Function<CityChunk, CityChunk> toAbsolute,
            IntBinaryOperator groundY) {
        List<V4PineCitySurfacePlan.SurfaceWrite> writes = new ArrayList<>();
        for (CityChunk relative : relativeChunks) {
            CityLandUse use = landUse.apply(relative);
            if (use == CityLandUse.EMPTY) {
                continue;
            }
            boolean streetNorth = landUse.apply(relative.offset(0, -1)) == CityLandUse.STREET;
            boolean streetSouth = landUse.apply(relative.offset(0, 1)) == CityLandUse.STREET;
            boolean streetWest = landUse.apply(relative.offset(-1, 0)) == CityLandUse.STREET;
            boolean streetEast = landUse.apply(relative.offset(1, 0)) == CityLandUse.STREET;
            CityChunk absolute = toAbsolute.apply(relative);
            String owner = cityId + "/" + use.serializedName() + "/" + relative.x() + "," + relative.z();
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int x = absolute.x() * 16 + lx;
                    int z = absolute.z() * 16 + lz;
                    CityBlockPoint position = new CityBlockPoint(x, groundY.applyAsInt(x, z), z);
                    writes.add(switch (use) {
                        case STREET -> street(position, owner, lx, lz, streetNorth, streetSouth, streetWest, streetEast);
                        case PLAZA -> write(position, "stone_bricks", V4PineCitySurfacePlan.V4SurfaceKind.PLAZA,
                                V4PineCitySurfacePlan.GroundRole.FIXED, owner);
                        case PARKING -> nearStreetEdge(lx, lz, PARKING_ACCESS_DEPTH,
                                streetNorth, streetSouth, streetWest, streetEast)
                                ? write(position, "polished_andesite", V4PineCitySurfacePlan.V4SurfaceKind.PARKING_ACCESS,
                                        V4PineCitySurfacePlan.GroundRole.FIXED, owner)
                                : write(position, "andesite", V4PineCitySurfacePlan.V4SurfaceKind.PARKING,
                                        V4PineCitySurfacePlan.GroundRole.FIXED, owner);
                        case FOOTPATH -> write(position, "dirt_path", V4PineCitySurfacePlan.V4SurfaceKind.FOOTPATH,
                                V4PineCitySurfacePlan.GroundRole.FIXED, owner);
                        case PARK -> write(position, "grass_block", V4PineCitySurfacePlan.V4SurfaceKind.PARK,
                                V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL, owner);
                        case BUILDING -> write(position, "coarse_dirt",
                                V4PineCitySurfacePlan.V4SurfaceKind.BUILDING_PADDING,
                                V4PineCitySurfacePlan.GroundRole.FIXED, owner);
                        case EMPTY -> throw new IllegalStateException("unreachable");
                    });
                }
            }
        }
        return writes;
    }

    private static V4PineCitySurfacePlan.SurfaceWrite street(
            CityBlockPoint position, String owner, int lx, int lz,
            boolean north, boolean south, boolean west, boolean east) {
        // A sidewalk runs along every edge that does not continue into another street.
        boolean sidewalk = (!north && lz < SIDEWALK_WIDTH) || (!south && lz >= 16 - SIDEWALK_WIDTH)
                || (!west && lx < SIDEWALK_WIDTH) || (!east && lx >= 16 - SIDEWALK_WIDTH);
        if (sidewalk) {
            return streetWrite(position, "smooth_stone", V4CityRoadPalette.SurfaceRole.SIDEWALK, owner);
        }
        // Straight runs get a dashed centre line: two blocks painted, two left out.
        boolean alongX = west && east && !north && !south;
        boolean alongZ = north && south && !west && !east;
        if ((alongX && lz == 8 && (lx & 3) < 2) || (alongZ && lx == 8 && (lz & 3) < 2)) {
            return streetWrite(position, "white_concrete", V4CityRoadPalette.SurfaceRole.CENTER_MARKING, owner);
        }
        return streetWrite(position, "gray_concrete", V4CityRoadPalette.SurfaceRole.ASPHALT, owner);
    }

    private static boolean nearStreetEdge(int lx, int lz, int depth,
                                          boolean north, boolean south, boolean west, boolean east) {
        return (north && lz < depth) || (south && lz >= 16 - depth)
                || (west && lx < depth) || (east && lx >= 16 - depth);
    }

    private static V4PineCitySurfacePlan.SurfaceWrite streetWrite(
            CityBlockPoint position, String block, V4CityRoadPalette.SurfaceRole role, String owner) {
        return new V4PineCitySurfacePlan.SurfaceWrite(position, state(block), V4PineCitySurfacePlan.V4SurfaceKind.STREET,
                V4PineCitySurfacePlan.Layer.SURFACE, V4PineCitySurfacePlan.GroundRole.FIXED, role, owner);
    }

    private static V4PineCitySurfacePlan.SurfaceWrite write(
            CityBlockPoint position, String block, V4PineCitySurfacePlan.V4SurfaceKind kind,
            V4PineCitySurfacePlan.GroundRole groundRole, String owner) {
        return new V4PineCitySurfacePlan.SurfaceWrite(position, state(block), kind,
                V4PineCitySurfacePlan.Layer.SURFACE, groundRole, null, owner);
    }

    private static BlockState state(String path) {
        return BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", path)).m_49966_();
    }
}
