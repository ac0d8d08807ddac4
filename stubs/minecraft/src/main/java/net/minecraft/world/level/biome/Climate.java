// Stand-in for net.minecraft.world.level.biome.Climate (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Six climate values per position (temperature, humidity, continentalness, erosion, depth,
 * weirdness), quantized to longs, and the nearest-point search that maps them to biomes.
 */
public class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    /** quantizeCoord. */
    public static long m_186779_(float value) {
        return (long) (value * QUANTIZATION_FACTOR);
    }

    public static long quantizeCoord(float value) {
        return m_186779_(value);
    }

    /** target: a point from six floats. */
    public static TargetPoint m_186781_(float temperature, float humidity, float continentalness, float erosion,
            float depth, float weirdness) {
        return new TargetPoint(m_186779_(temperature), m_186779_(humidity), m_186779_(continentalness),
                m_186779_(erosion), m_186779_(depth), m_186779_(weirdness));
    }

    /** parameters: a point of ranges and an offset. */
    public static ParameterPoint m_186798_(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness, float offset) {
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, m_186779_(offset));
    }

    /** A range of one quantized climate value. */
    public record Parameter(long f_186813_, long f_186814_) {
        /** point. */
        public static Parameter m_186820_(float value) {
            return m_186822_(value, value);
        }

        /** span. */
        public static Parameter m_186822_(float min, float max) {
            if (min > max) {
                throw new IllegalArgumentException("min > max: " + min + " " + max);
            }
            return new Parameter(m_186779_(min), m_186779_(max));
        }

        /** distance: how far a value lies outside the range (0 inside). */
        public long m_186825_(long value) {
            long above = value - f_186814_;
            long below = f_186813_ - value;
            return above > 0L ? above : Math.max(below, 0L);
        }

        public long min() {
            return f_186813_;
        }

        public long max() {
            return f_186814_;
        }
    }

    /** The ranges a biome covers, with an offset that penalises it. */
    public record ParameterPoint(Parameter f_186863_, Parameter f_186864_, Parameter f_186865_, Parameter f_186866_,
            Parameter f_186867_, Parameter f_186868_, long f_186869_) {
        /** fitness: squared distance to a target point. */
        public long m_186882_(TargetPoint target) {
            return square(f_186863_.m_186825_(target.f_187003_())) + square(f_186864_.m_186825_(target.f_187004_()))
                    + square(f_186865_.m_186825_(target.f_187005_())) + square(f_186866_.m_186825_(target.f_187006_()))
                    + square(f_186867_.m_186825_(target.f_187007_())) + square(f_186868_.m_186825_(target.f_187008_()))
                    + square(f_186869_);
        }

        private static long square(long value) {
            return value * value;
        }

        public Parameter temperature() {
            return f_186863_;
        }

        public Parameter humidity() {
            return f_186864_;
        }

        public Parameter continentalness() {
            return f_186865_;
        }

        public Parameter erosion() {
            return f_186866_;
        }

        public Parameter depth() {
            return f_186867_;
        }

        public Parameter weirdness() {
            return f_186868_;
        }

        public long offset() {
            return f_186869_;
        }
    }

    /** One sampled climate. */
    public record TargetPoint(long f_187003_, long f_187004_, long f_187005_, long f_187006_, long f_187007_,
            long f_187008_) {
        public long temperature() {
            return f_187003_;
        }

        public long humidity() {
            return f_187004_;
        }

        public long continentalness() {
            return f_187005_;
        }

        public long erosion() {
            return f_187006_;
        }

        public long depth() {
            return f_187007_;
        }

        public long weirdness() {
            return f_187008_;
        }
    }

    /** Values with their parameter points; finds the value whose point fits a target best. */
    public static class ParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            if (values.isEmpty()) {
                throw new IllegalArgumentException("Need at least one value");
            }
            this.values = List.copyOf(values);
        }

        /** values. */
        public List<Pair<ParameterPoint, T>> m_186850_() {
            return values;
        }

        /** findValue: the first value with the smallest fitness. */
        public T m_204252_(TargetPoint target) {
            T best = null;
            long bestFitness = Long.MAX_VALUE;
            // This stub scans every entry, like the game's brute-force variant; the game's usual
            // lookup goes through an R-tree index.
            for (Pair<ParameterPoint, T> entry : values) {
                long fitness = entry.getFirst().m_186882_(target);
                if (fitness < bestFitness) {
                    bestFitness = fitness;
                    best = entry.getSecond();
                }
            }
            return best;
        }
    }

    /** The six density functions a seed's climate is sampled from. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
            DensityFunction erosion, DensityFunction depth, DensityFunction weirdness,
            List<ParameterPoint> spawnTarget) {
        /** sample at quart coordinates. */
        public TargetPoint m_183445_(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext context = new DensityFunction.SinglePointContext(
                    quartX << 2, quartY << 2, quartZ << 2);
            return m_186781_((float) temperature.m_207386_(context), (float) humidity.m_207386_(context),
                    (float) continentalness.m_207386_(context), (float) erosion.m_207386_(context),
                    (float) depth.m_207386_(context), (float) weirdness.m_207386_(context));
        }

        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            return m_183445_(quartX, quartY, quartZ);
        }
    }
}
