package de.quavero.dtc.biomes.worldgen;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Surface queries over a city site's terrain plan.
 */
public interface DtcV4PlannedTerrain {
    int baseHeight(int x, int z, Heightmap.Types heightmap);

    /** Planned density column at the given block column. */
    NoiseColumn baseColumn(int x, int z);

    /**
     * Samples the planned column once together with its ocean-floor and
     * world-surface free heights.
     */
    default ColumnSample sampleColumn(int x, int z) {
        // Each single query below samples the plan again; callers that need several facts should
        // take one ColumnSample instead.
        int floor = baseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG);
        int surface = baseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG);
        return new ColumnSample(baseColumn(x, z), floor, surface);
    }

    /** Surface facts derived from {@link #sampleColumn}. */
    default SurfaceSample sampleSurface(int x, int z) {
        return sampleColumn(x, z).surface();
    }

    /**
     * Surface answer together with the city reservation state. Unsupported
     * unless an implementation provides it.
     */
    default PreparedSurface sampleSurfaceWithReservation(int x, int z) {
        // The default always throws, so callers that need the reservation state depend on an
        // implementation that overrides it.
        throw new UnsupportedOperationException("Exact regional surface and reservation query is unavailable");
    }

    /** Already prepared surface, if any; empty by default. */
    default Optional<PreparedSurface> peekPreparedSurface(int x, int z) {
        return Optional.empty();
    }

    DtcV4CityTerrainPlan plan();

    /** One sampled density column with its free-surface heights. */
    record ColumnSample(NoiseColumn column, int oceanFloorFreeY, int worldSurfaceFreeY) {
        public ColumnSample {
            Objects.requireNonNull(column, "planned density column");
        }

        /** Surface facts derived from this one sample. */
        public SurfaceSample surface() {
            // Scans the half-open range from oceanFloorFreeY up to worldSurfaceFreeY; when the
            // heights are equal or inverted, no block is read and the fluid stays NONE.
            SurfaceFluid fluid = SurfaceFluid.NONE;
            for (int y = oceanFloorFreeY; y < worldSurfaceFreeY; y++) {
                fluid = fluid.merge(SurfaceFluid.of(column.m_183556_(y).m_60819_()));
            }
            // Support is judged from the block just below the ocean-floor free height, not from
            // the world-surface height.
            return new SurfaceSample(
                    oceanFloorFreeY,
                    worldSurfaceFreeY,
                    fluid,
                    SurfaceSample.dryFullSupport(column.m_183556_(oceanFloorFreeY - 1)));
        }
    }

    /** Fluid found between the ocean floor and the world surface of a column. */
    enum SurfaceFluid {
        NONE,
        WATER,
        LAVA,
        OTHER;

        static SurfaceFluid of(FluidState fluid) {
            if (fluid.m_76178_()) {
                return NONE;
            }
            if (fluid.m_76152_().m_6212_(Fluids.f_76193_)
                    || fluid.m_76152_().m_6212_(Fluids.f_76192_)) {
                return WATER;
            }
            if (fluid.m_76152_().m_6212_(Fluids.f_76195_)
                    || fluid.m_76152_().m_6212_(Fluids.f_76194_)) {
                return LAVA;
            }
            return OTHER;
        }

        /**
         * NONE never overrides a fluid already found, and mixed fluids collapse to OTHER, e.g.
         * WATER then LAVA gives OTHER; the result does not depend on scan order.
         */
        SurfaceFluid merge(SurfaceFluid next) {
            if (this == NONE) {
                return next;
            }
            if (next == NONE || this == next) {
                return this;
            }
            return OTHER;
        }
    }

    /** A surface sample with whether the column is city reserved. */
    record PreparedSurface(SurfaceSample surface, boolean cityReserved) {
        public PreparedSurface {
            Objects.requireNonNull(surface, "prepared final surface");
        }
    }

    /**
     * Surface facts of one column. {@code dryFullSupport} describes the block
     * at {@code oceanFloorFreeY - 1}.
     */
    record SurfaceSample(
            int oceanFloorFreeY,
            int worldSurfaceFreeY,
            SurfaceFluid surfaceFluid,
            boolean dryFullSupport) {
        public SurfaceSample {
            Objects.requireNonNull(surfaceFluid, "planned surface fluid");
        }

        /**
         * True only for a block state that passes all three checks. It is tested against an empty
         * getter at the origin, so the answer depends on the state alone.
         */
        static boolean dryFullSupport(BlockState state) {
            return !state.m_60795_()
                    && state.m_60819_().m_76178_()
                    && state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        }
    }

}
