// Stand-in for net.minecraft.world.level.levelgen.RandomState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Everything random a seed fixes for one generator settings: the noises, the router of density
 * functions, the climate sampler and the positional random factories.
 *
 * <p>Terrain is a simple height field: sea level plus a broad continent noise and a finer detail
 * noise. The router's densities and the climate values all derive from it.
 */
public final class RandomState {
    private static final NormalNoise.NoiseParameters DEFAULT_NOISE = new NormalNoise.NoiseParameters(-6, 1.0, 1.0, 1.0);

    private final long seed;
    private final NoiseGeneratorSettings settings;
    private final HolderGetter<NormalNoise.NoiseParameters> noises;
    private final PositionalRandomFactory random;
    private final NormalNoise continents;
    private final NormalNoise detail;
    private final NormalNoise[] climate = new NormalNoise[6];
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final Map<ResourceKey<NormalNoise.NoiseParameters>, NormalNoise> noiseInstances = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, PositionalRandomFactory> positionalRandoms = new ConcurrentHashMap<>();

    private RandomState(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        this.seed = seed;
        this.settings = settings;
        this.noises = noises;
        // Always the legacy algorithm here, unlike Minecraft, which takes the random algorithm
        // from the generator settings.
        this.random = new LegacyRandomSource(seed).m_188582_();
        this.continents = NormalNoise.m_230504_(random.m_224537_("stand_in:continents"),
                new NormalNoise.NoiseParameters(-9, 1.0, 0.5, 0.25));
        this.detail = NormalNoise.m_230504_(random.m_224537_("stand_in:detail"),
                new NormalNoise.NoiseParameters(-5, 1.0, 0.5));
        String[] names = {"temperature", "humidity", "continentalness", "erosion", "depth", "weirdness"};
        for (int i = 0; i < names.length; ++i) {
            climate[i] = NormalNoise.m_230504_(random.m_224537_("stand_in:" + names[i]),
                    new NormalNoise.NoiseParameters(-10, 1.0, 0.5));
        }
        DensityFunction zero = DensityFunctions.m_208263_();
        DensityFunction temperature = DensityFunctions.climate(this, 0);
        DensityFunction vegetation = DensityFunctions.climate(this, 1);
        DensityFunction continentalness = DensityFunctions.climate(this, 2);
        DensityFunction erosion = DensityFunctions.climate(this, 3);
        DensityFunction depth = DensityFunctions.terrain(this, 128.0);
        DensityFunction ridges = DensityFunctions.climate(this, 5);
        // Built from this stub's own height-field and climate noises; the settings' noise router,
        // which Minecraft wires to the registry noises, is ignored.
        this.router = new NoiseRouter(zero, zero, zero, zero, temperature, vegetation, continentalness, erosion, depth,
                ridges, DensityFunctions.terrain(this, 128.0), DensityFunctions.terrain(this, 8.0), zero, zero, zero);
        this.sampler = new Climate.Sampler(temperature, vegetation, continentalness, erosion, depth, ridges,
                settings == null ? List.of() : settings.f_224370_());
    }

    /** create(settings, noises, seed). */
    public static RandomState m_255302_(NoiseGeneratorSettings settings,
            HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(settings, noises, seed);
    }

    public static RandomState create(NoiseGeneratorSettings settings,
            HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return m_255302_(settings, noises, seed);
    }

    public long seed() {
        return seed;
    }

    /** router. */
    public NoiseRouter m_224578_() {
        return router;
    }

    public NoiseRouter router() {
        return router;
    }

    /** sampler. */
    public Climate.Sampler m_224579_() {
        return sampler;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public PositionalRandomFactory m_224581_() {
        return m_224565_(ResourceLocation.withDefaultNamespace("aquifer"));
    }

    /** getOrCreateRandomFactory. */
    public PositionalRandomFactory m_224565_(ResourceLocation name) {
        return positionalRandoms.computeIfAbsent(name,
                key -> new PositionalRandomFactory(random.m_224542_(key).m_188505_()));
    }

    /**
     * getOrCreateNoise: the noise with the registry's parameters for that key, or a default
     * three-octave noise when the registry does not hold it.
     */
    public NormalNoise m_224560_(ResourceKey<NormalNoise.NoiseParameters> key) {
        return noiseInstances.computeIfAbsent(key, k -> {
            // A key the registry lacks, or a null registry, falls back to DEFAULT_NOISE here,
            // unlike Minecraft, whose lookup throws for a missing key.
            NormalNoise.NoiseParameters parameters = noises == null ? DEFAULT_NOISE
                    : noises.m_254902_(k).map(Holder::m_203334_).orElse(DEFAULT_NOISE);
            return NormalNoise.m_230504_(random.m_224542_(k.m_135782_()), parameters);
        });
    }

    /** The last column asked for on this thread, and its height: densities ask once per block. */
    private final ThreadLocal<double[]> lastColumn = ThreadLocal.withInitial(() -> new double[] {Double.NaN, 0, 0});

    /** The height of the terrain surface (the y of the first air block) at a column. */
    public double surfaceHeight(int x, int z) {
        // Minecraft's RandomState has no surface-height or climate methods; these serve only this
        // stub's own height-field terrain.
        double[] last = lastColumn.get();
        if (last[1] == x && last[2] == z && !Double.isNaN(last[0])) {
            return last[0];
        }
        double height = computeSurfaceHeight(x, z);
        last[0] = height;
        last[1] = x;
        last[2] = z;
        return height;
    }

    private double computeSurfaceHeight(int x, int z) {
        int seaLevel = settings == null ? 63 : settings.f_64444_();
        double c = continents.m_75380_(x, 0.0, z) / continents.m_210350_();
        double d = detail.m_75380_(x, 0.0, z) / detail.m_210350_();
        double height = seaLevel + 4.0 + 36.0 * c + 6.0 * d;
        if (settings != null) {
            NoiseSettings noise = settings.f_64439_();
            height = Math.max(noise.f_158688_() + 1, Math.min(noise.f_158688_() + noise.f_64508_() - 1, height));
        }
        return height;
    }

    /** One climate value in [-1, 1]: 0 temperature, 1 humidity, 2 continentalness, 3 erosion, 5 weirdness. */
    public double climate(int channel, int x, int z) {
        NormalNoise noise = channel == 2 ? continents : climate[channel];
        return Math.max(-1.0, Math.min(1.0, noise.m_75380_(x, 0.0, z) / noise.m_210350_() * 1.5));
    }
}
