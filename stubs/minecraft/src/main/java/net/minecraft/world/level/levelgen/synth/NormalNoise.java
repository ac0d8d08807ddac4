// Stand-in for net.minecraft.world.level.levelgen.synth.NormalNoise (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.util.RandomSource;

/**
 * Octave noise: a sum of smooth lattice noises, octave i at frequency 2^(firstOctave + i) with the
 * given amplitude. The lattice values are hashed from a seed; the real gradient noise is left out.
 */
public class NormalNoise {
    private final long seed;
    private final NoiseParameters parameters;
    private final double maxValue;

    /** The noise's lowest octave and the amplitude of each octave from there up. */
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> f_192851_ = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
                Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes))
                .apply(instance, NoiseParameters::new));

        public NoiseParameters(int firstOctave, double firstAmplitude, double... amplitudes) {
            this(firstOctave, concat(firstAmplitude, amplitudes));
        }

        private static List<Double> concat(double first, double[] rest) {
            Double[] all = new Double[rest.length + 1];
            all[0] = first;
            for (int i = 0; i < rest.length; ++i) {
                all[i + 1] = rest[i];
            }
            return List.of(all);
        }
    }

    private NormalNoise(long seed, NoiseParameters parameters) {
        this.seed = seed;
        this.parameters = parameters;
        double sum = 0.0;
        for (double amplitude : parameters.amplitudes()) {
            sum += Math.abs(amplitude);
        }
        // Minecraft's maxValue comes from its two Perlin noises and a factor set by the octave
        // range, not from this plain sum.
        this.maxValue = sum;
    }

    /** create. */
    public static NormalNoise m_230504_(RandomSource random, NoiseParameters parameters) {
        // This stub takes one long from the random as its seed; Minecraft builds two Perlin noises
        // from the random instead.
        return new NormalNoise(random.m_188505_(), parameters);
    }

    public static NormalNoise create(RandomSource random, NoiseParameters parameters) {
        return m_230504_(random, parameters);
    }

    public NoiseParameters parameters() {
        return parameters;
    }

    /** maxValue: the sum of the absolute amplitudes. */
    public double m_210350_() {
        return maxValue;
    }

    /** getValue: in [-maxValue, maxValue]. */
    public double m_75380_(double x, double y, double z) {
        // For the same seed and position, the values differ from Minecraft's, which adds two
        // octave noises, the second at slightly stretched coordinates, and scales the sum.
        double total = 0.0;
        List<Double> amplitudes = parameters.amplitudes();
        for (int i = 0; i < amplitudes.size(); ++i) {
            double amplitude = amplitudes.get(i);
            if (amplitude == 0.0) {
                continue;
            }
            double frequency = Math.pow(2.0, parameters.firstOctave() + i);
            total += amplitude * lattice(seed + i * 0x632BE59BD9B4E019L, x * frequency, y * frequency, z * frequency);
        }
        return total;
    }

    public double getValue(double x, double y, double z) {
        return m_75380_(x, y, z);
    }

    private static double lattice(long octaveSeed, double x, double y, double z) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);
        double c00 = lerp(fx, corner(octaveSeed, x0, y0, z0), corner(octaveSeed, x0 + 1, y0, z0));
        double c10 = lerp(fx, corner(octaveSeed, x0, y0 + 1, z0), corner(octaveSeed, x0 + 1, y0 + 1, z0));
        double c01 = lerp(fx, corner(octaveSeed, x0, y0, z0 + 1), corner(octaveSeed, x0 + 1, y0, z0 + 1));
        double c11 = lerp(fx, corner(octaveSeed, x0, y0 + 1, z0 + 1), corner(octaveSeed, x0 + 1, y0 + 1, z0 + 1));
        return lerp(fz, lerp(fy, c00, c10), lerp(fy, c01, c11));
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** A value in [-1, 1) hashed from the seed and the lattice corner. */
    private static double corner(long octaveSeed, int x, int y, int z) {
        long h = octaveSeed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779F9L);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return ((h >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
    }
}
