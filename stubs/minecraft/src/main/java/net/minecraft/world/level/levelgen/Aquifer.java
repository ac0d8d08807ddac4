// Stand-in for net.minecraft.world.level.levelgen.Aquifer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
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

    /** create: a noise based aquifer for a chunk; here the same as a disabled one. */
    static Aquifer m_223880_(NoiseChunk noiseChunk, ChunkPos pos, NoiseRouter router,
            PositionalRandomFactory random, int minY, int height, FluidPicker fluidPicker) {
        return new NoiseBasedAquifer(fluidPicker, minY, height);
    }

    /** createDisabled. */
    static Aquifer m_188374_(FluidPicker fluidPicker) {
        return new NoiseBasedAquifer(fluidPicker, Integer.MIN_VALUE, 0);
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

        NoiseBasedAquifer(FluidPicker fluidPicker, int minY, int height) {
            this.fluidPicker = fluidPicker;
            this.minY = minY;
            this.height = height;
        }

        @Override
        public BlockState m_207104_(DensityFunction.FunctionContext context, double density) {
            if (density > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            BlockState state = fluidPicker.m_183538_(context.m_207115_(), context.m_207114_(), context.m_207113_())
                    .m_188405_(context.m_207114_());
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
}
