// Stand-in for net.minecraft.world.level.levelgen.densityfunction.DensitySampler (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Samples a density function at points and over volumes. */
public interface DensitySampler {
    /** The value at a block position. */
    double sample(int x, int y, int z);

    /** A sampler bound to one density function. */
    final class Bound implements DensitySampler {
        private final DensityFunction function;

        public Bound(DensityFunction function) {
            this.function = function;
        }

        @Override
        public double sample(int x, int y, int z) {
            return function.m_207386_(new DensityFunction.SinglePointContext(x, y, z));
        }

        /** The value at a block position (the name the aquifer's surface sampler is called by). */
        public double sampleValue(int x, int y, int z) {
            return sample(x, y, z);
        }

        /** The values at every point of the volume, in the volume's index order. */
        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            double[] values = new double[volume.size()];
            for (int y = 0; y < volume.sizeY(); ++y) {
                for (int z = 0; z < volume.sizeZ(); ++z) {
                    for (int x = 0; x < volume.sizeX(); ++x) {
                        values[volume.indexUnchecked(x, y, z)] = sample(volume.blockX(x), volume.blockY(y),
                                volume.blockZ(z));
                    }
                }
            }
            return new ScopedDensityBuffer(values);
        }
    }
}
