/*
 * Bundles what the capital planners read about one world before any level exists: its seed and
 * dimension, the biome room plan and a function giving the constructive ground Y of a column. The
 * constructor ties the room plan to the given seed, so every room returned later belongs to that
 * seed. Callers ask room for the room a capital role is anchored in and sample
 * constructivePlanningSurface for heights. The planner checks seed and dimension against its own
 * inputs before doing either.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcLandBiome;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;

import java.util.Objects;
import java.util.function.IntBinaryOperator;

/**
 * The five mandatory biome rooms of one V4 world and the generator's gentle constructive ground,
 * as the capital planners see them before any level exists.
 */
public final class DtcV4MandatoryCapitalRoomSource {
    private final long worldSeed;
    private final String dimensionId;
    private final DtcV4BiomeRoomPlan roomPlan;
    private final IntBinaryOperator constructiveGroundY;

    public DtcV4MandatoryCapitalRoomSource(
            long worldSeed,
            String dimensionId,
            DtcV4BiomeRoomPlan roomPlan,
            IntBinaryOperator constructiveGroundY) {
        this.worldSeed = worldSeed;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimension id");
        this.roomPlan = Objects.requireNonNull(roomPlan, "biome room plan");
        this.constructiveGroundY = Objects.requireNonNull(constructiveGroundY, "constructive ground");
        // The seed check runs after the null checks, so a null plan fails with its own message
        // before its seed is read.
        if (roomPlan.worldSeed() != worldSeed) {
            throw new IllegalArgumentException("Biome room plan belongs to another world seed");
        }
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String dimensionId() {
        return dimensionId;
    }

    /** Root of the Biomes macro layout the rooms come from. */
    public String macroLayoutRootSha256() {
        return roomPlan.canonicalRootSha256();
    }

    /** The biome room a capital role is anchored in. */
    public DtcV4BiomeRoomPlan.Room room(MandatoryCapitalRegionsV4.BiomeRole role) {
        // Roles map to land biomes by enum constant name, so a role whose name has no DtcLandBiome
        // constant throws IllegalArgumentException from valueOf.
        return roomPlan.roomFor(DtcLandBiome.valueOf(Objects.requireNonNull(role, "biome role").name()));
    }

    /** Gentle constructive ground block Y of any column, the surface capitals are planned on. */
    public IntBinaryOperator constructivePlanningSurface() {
        return constructiveGroundY;
    }
}
