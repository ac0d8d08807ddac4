// Stand-in for net.minecraft.world.level.levelgen.Aquifer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.minecraft.core.QuartPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decides what fills the open parts of the terrain. The stand-in has no separate underground
 * aquifers: open positions take the fluid the global fluid picker gives for their height.
 */
public interface Aquifer {
    /** computeSubstance: null for solid (the caller uses the default block), else fluid or air. */
    BlockState m_207104_(DensityFunction.FunctionContext context, double density);

    /** shouldScheduleFluidUpdate. */
    boolean m_142203_();

    /** create: a noise based aquifer for a chunk; it fills open positions as a disabled one does. */
    static Aquifer m_223880_(NoiseChunk noiseChunk, ChunkPos pos, NoiseRouter router,
            PositionalRandomFactory random, int minY, int height, FluidPicker fluidPicker) {
        // The position, router and random are ignored, while the game's noise based aquifer uses
        // them for per-cell fluid levels, barriers and lava pockets; here an open position always
        // takes the picker's fluid.
        return new NoiseBasedAquifer(noiseChunk, fluidPicker, minY, height);
    }

    /** createDisabled: open positions take the fluid the picker gives; no fluid updates are scheduled. */
    static Aquifer m_188374_(FluidPicker fluidPicker) {
        return new Aquifer() {
            @Override
            public BlockState m_207104_(DensityFunction.FunctionContext context, double density) {
                return density > 0.0 ? null
                        : fluidPicker.m_183538_(context.m_207115_(), context.m_207114_(), context.m_207113_())
                                .m_188405_(context.m_207114_());
            }

            @Override
            public boolean m_142203_() {
                return false;
            }
        };
    }

    /** Picks the fluid level and type at a position. */
    @FunctionalInterface
    interface FluidPicker {
        /** computeFluid. */
        FluidStatus m_183538_(int x, int y, int z);
    }

    /** A fluid up to (not including) a level; air above it. */
    final class FluidStatus {
        public final int f_188397_;
        public final BlockState f_188398_;

        public FluidStatus(int fluidLevel, BlockState fluidType) {
            this.f_188397_ = fluidLevel;
            this.f_188398_ = fluidType;
        }

        /** at. */
        public BlockState m_188405_(int y) {
            return y < f_188397_ ? f_188398_ : Blocks.f_50016_.m_49966_();
        }
    }

    /** The settings a noise based aquifer is made with. */
    record Config(int minY, int height, boolean enabled) {
    }

    /** Fills open positions from the fluid picker. */
    final class NoiseBasedAquifer implements Aquifer {
        private final FluidPicker fluidPicker;
        private final int minY;
        private final int height;
        private boolean shouldScheduleFluidUpdate;
        /** The preliminary surface level of a column (its value at (x, any y, z)), from the chunk's noise. */
        private final DensitySampler.Bound surfaceLevel;
        /** The surface levels asked so far, by packed block column. */
        private final Long2IntMap surfaceLevelCache = new Long2IntOpenHashMap();

        NoiseBasedAquifer(NoiseChunk noiseChunk, FluidPicker fluidPicker, int minY, int height) {
            this.fluidPicker = fluidPicker;
            this.minY = minY;
            this.height = height;
            this.surfaceLevel = new DensitySampler.Bound(new ColumnSurface(noiseChunk));
        }

        /** surfaceLevel: the preliminary surface level at the column's point of the 4-block grid. */
        public int surfaceLevel(int x, int z) {
            int gridX = QuartPos.m_175402_(QuartPos.m_175400_(x));
            int gridZ = QuartPos.m_175402_(QuartPos.m_175400_(z));
            return surfaceLevelCache.computeIfAbsent(ChunkPos.m_45589_(gridX, gridZ),
                    key -> Mth.floor(surfaceLevel.sampleValue(gridX, 0, gridZ)));
        }

        /** maxSurfaceLevel: the highest surface level at the columns every 4 blocks of the area (bounds inclusive). */
        public int maxSurfaceLevel(int minX, int minZ, int maxX, int maxZ) {
            int highest = Integer.MIN_VALUE;
            for (int x = QuartPos.m_175400_(minX); x <= QuartPos.m_175400_(maxX); x++) {
                for (int z = QuartPos.m_175400_(minZ); z <= QuartPos.m_175400_(maxZ); z++) {
                    highest = Math.max(highest, surfaceLevel(QuartPos.m_175402_(x), QuartPos.m_175402_(z)));
                }
            }
            return highest;
        }

        @Override
        public BlockState m_207104_(DensityFunction.FunctionContext context, double density) {
            if (density > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            BlockState state = fluidPicker.m_183538_(context.m_207115_(), context.m_207114_(), context.m_207113_())
                    .m_188405_(context.m_207114_());
            // True for any non-empty fluid, lava included; the game's aquifer returns the global
            // lava with no fluid update scheduled.
            shouldScheduleFluidUpdate = !state.m_60819_().m_76178_();
            return state;
        }

        @Override
        public boolean m_142203_() {
            return shouldScheduleFluidUpdate;
        }

        public int minY() {
            return minY;
        }

        public int height() {
            return height;
        }
    }

    /** The preliminary surface level of a noise chunk as a density function of the column (y is not used). */
    record ColumnSurface(NoiseChunk noiseChunk) implements DensityFunction.SimpleFunction {
        @Override
        public double m_207386_(DensityFunction.FunctionContext context) {
            return noiseChunk.m_198256_(context.m_207115_(), context.m_207113_());
        }

        @Override
        public double m_207402_() {
            return Integer.MIN_VALUE;
        }

        @Override
        public double m_207401_() {
            return Integer.MAX_VALUE;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
            return KeyDispatchDataCodec.m_216238_(MapCodec.unit(this));
        }
    }
}
