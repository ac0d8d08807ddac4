/*
 * Chooses the Overworld biome for each sampled position by first asking a native multi-noise
 * source and then deciding whether to keep that answer. Native biomes on the fixed
 * DtcNativeDelegation list or in four biome tags pass through. Climate points that exactly tie a
 * protected biome are forced to that biome. Every other position gets one of five configured land
 * biomes, picked by DtcIrregularBiomeSampler from a seeded DtcMacroLayout. The seed arrives once
 * through bindSeed, and every replacement path throws until that binding exists, so the owning
 * generator must bind before such sampling.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

/** Exterior biome source that keeps protected native biomes and replaces the rest with DTC land biomes. */
public final class DtcMacroBiomeSource extends BiomeSource {
    /**
     * Shared by every instance of this source and consulted on every sample, before the
     * native-preservation check.
     */
    private static final DtcExactTieResolver EXACT_TIE_RESOLVER = DtcExactTieResolver.overworld();

    /**
     * Decoding goes through the public constructor, so the native source doubles as the resolver
     * and the preset check runs on every decoded value. The seed binding is not part of the
     * encoded form and has to be set again with bindSeed.
     */
    public static final MapCodec<DtcMacroBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("native_overworld").forGetter(source -> source.nativeOverworld),
            Biome.f_47431_.fieldOf("pine_forest").forGetter(source -> source.pineForest),
            Biome.f_47431_.fieldOf("burnt_forest").forGetter(source -> source.burntForest),
            Biome.f_47431_.fieldOf("desert").forGetter(source -> source.desert),
            Biome.f_47431_.fieldOf("snow").forGetter(source -> source.snow),
            Biome.f_47431_.fieldOf("radioactive_wasteland").forGetter(source -> source.radioactiveWasteland))
            .apply(instance, (nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland) ->
                    new DtcMacroBiomeSource(nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland)));

    private final BiomeSource nativeOverworld;
    /**
     * Answers native lookups only when directNative is null; the package-private constructor lets
     * it differ from nativeOverworld.
     */
    private final BiomeResolver nativeBiomeResolver;
    /**
     * Non-null only when the resolver is the very same object as nativeOverworld, which lets
     * sampling skip the resolver and look the climate point up directly.
     */
    private final MultiNoiseBiomeSource directNative;
    private final Holder<Biome> pineForest;
    private final Holder<Biome> burntForest;
    private final Holder<Biome> desert;
    private final Holder<Biome> snow;
    private final Holder<Biome> radioactiveWasteland;
    /**
     * The five replacement holders in a fixed order; they are appended to the native biomes
     * reported as possible.
     */
    private final List<Holder<Biome>> canonicalBiomes;
    /**
     * Null until bindSeed succeeds; volatile, so a reader that sees a non-null binding also sees
     * its fully built layout and map.
     */
    private volatile SeedBinding binding;

    public DtcMacroBiomeSource(
            final BiomeSource nativeOverworld,
            final Holder<Biome> pineForest,
            final Holder<Biome> burntForest,
            final Holder<Biome> desert,
            final Holder<Biome> snow,
            final Holder<Biome> radioactiveWasteland) {
        // Passes the native source as its own resolver, which makes directNative non-null.
        this(nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland, nativeOverworld);
    }

    DtcMacroBiomeSource(
            final BiomeSource nativeOverworld,
            final Holder<Biome> pineForest,
            final Holder<Biome> burntForest,
            final Holder<Biome> desert,
            final Holder<Biome> snow,
            final Holder<Biome> radioactiveWasteland,
            final BiomeResolver nativeBiomeResolver) {
        this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld biome source");
        // Only a MultiNoiseBiomeSource that passes the m_274493_ check against the listed
        // parameter list is accepted. Anything else fails with IllegalArgumentException before the
        // resolver and holders are checked.
        if (!(nativeOverworld instanceof final MultiNoiseBiomeSource noise)
                || !noise.m_274493_(MultiNoiseBiomeSourceParameterLists.f_273878_)) {
            throw new IllegalArgumentException("native biome source must be the stable minecraft:overworld preset");
        }
        this.nativeBiomeResolver = Objects.requireNonNull(nativeBiomeResolver, "native biome resolver");
        // Reference comparison, not equals: a distinct resolver, even an equal one, still goes
        // through the resolver path.
        this.directNative = nativeBiomeResolver == nativeOverworld ? noise : null;
        this.pineForest = requireHolder(pineForest, "pine forest biome");
        this.burntForest = requireHolder(burntForest, "burnt forest biome");
        this.desert = requireHolder(desert, "desert biome");
        this.snow = requireHolder(snow, "snow biome");
        this.radioactiveWasteland = requireHolder(radioactiveWasteland, "radioactive wasteland biome");
        this.canonicalBiomes = List.of(this.pineForest, this.burntForest, this.desert, this.snow, this.radioactiveWasteland);
    }

    /**
     * Binds the generator seed once. Repeating the call with the same seed is a no-op;
     * a different seed is rejected.
     */
    public void bindSeed(final long seed) {
        // Lock-free first read, so once a binding exists, repeated calls never synchronize.
        final SeedBinding bound = this.binding;
        if (bound != null) {
            requireSameSeed(bound, seed);
            return;
        }
        // Checked again under the lock so that two threads binding at once build only one binding;
        // the losing thread then compares its seed. For example, calling bindSeed(42) twice is a
        // no-op, while bindSeed(42) followed by bindSeed(7) throws IllegalStateException.
        synchronized (this) {
            final SeedBinding current = this.binding;
            if (current != null) {
                requireSameSeed(current, seed);
                return;
            }
            // If createBinding throws, the field stays null and a later call can try again.
            this.binding = createBinding(seed);
        }
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        // Native biomes are filtered through preservesNativeBiome, so while tags are unbound only
        // the listed protected keys survive. distinct drops a canonical holder that the native
        // source already reports.
        return Stream.concat(
                this.nativeOverworld.m_207840_().stream().filter(DtcMacroBiomeSource::preservesNativeBiome),
                this.canonicalBiomes.stream()).distinct();
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return DtcBiomeRegistries.MACRO_REGIONS.get();
    }

    @Override
    public Holder<Biome> m_203407_(final int x, final int y, final int z, final Climate.Sampler sampler) {
        // A null sampler fails fast with NullPointerException.
        final Climate.Sampler sampledClimate = Objects.requireNonNull(sampler, "climate sampler");
        final Climate.TargetPoint nativePoint;
        final Holder<Biome> nativeBiome;
        if (this.directNative != null) {
            // Look the biome up directly from the sampled climate point.
            nativePoint = sampledClimate.m_183445_(x, y, z);
            nativeBiome = this.directNative.m_204269_(nativePoint);
        } else {
            // Resolve through the separate resolver; the climate point is still needed for the tie check.
            nativeBiome = this.nativeBiomeResolver.m_203407_(x, y, z, sampledClimate);
            nativePoint = sampledClimate.m_183445_(x, y, z);
        }

        // A climate point that exactly ties a protected native biome always yields that biome.
        final int protectedTieIndex = EXACT_TIE_RESOLVER.protectedTieIndex(nativePoint);
        // A negative index means the point ties no protected biome.
        if (protectedTieIndex >= 0) {
            final ResourceKey<Biome> target = EXACT_TIE_RESOLVER.biomeAt(protectedTieIndex);
            // When the native lookup already returned the tied biome, it is returned as-is and no
            // seed binding is needed.
            if (nativeBiome.m_203543_().filter(target::equals).isPresent()) {
                return nativeBiome;
            }
            // Otherwise the holder comes from the seed binding's map, so this branch also throws
            // before bindSeed.
            final SeedBinding bound = this.binding;
            if (bound == null) {
                throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
            }
            final Holder<Biome> targetHolder = bound.protectedBiomes().get(target);
            // createBinding only guarantees the DtcNativeDelegation keys, so a tie target outside
            // that set ends here.
            if (targetHolder == null) {
                throw new IllegalStateException("protected exact-tie biome is absent from native Overworld source: "
                        + target.m_135782_());
            }
            return targetHolder;
        }
        // Checked before the binding is read, so protected native biomes resolve even before
        // bindSeed.
        if (preservesNativeBiome(nativeBiome)) {
            return nativeBiome;
        }

        final SeedBinding bound = this.binding;
        if (bound == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        // x and z are converted with QuartPos.m_175402_ before sampling. y plays no part in the
        // replacement choice, so the same land biome applies down the whole column.
        return biomeFor(DtcIrregularBiomeSampler.sample(bound.layout(), QuartPos.m_175402_(x), QuartPos.m_175402_(z)));
    }

    public static boolean preservesNativeBiome(final Holder<Biome> nativeBiome) {
        // A null holder throws NullPointerException; a holder without a key skips the list check
        // and goes straight to the tags.
        Objects.requireNonNull(nativeBiome, "native biome");
        // Fast check against the fixed set of protected native biomes.
        if (nativeBiome.m_203543_().map(DtcNativeDelegation::preserves).orElse(false)) {
            return true;
        }
        // Otherwise fall back to biome tags; unbound tags count as not preserved.
        try {
            return nativeBiome.m_203656_(BiomeTags.f_207603_)
                    || nativeBiome.m_203656_(BiomeTags.f_207602_)
                    || nativeBiome.m_203656_(BiomeTags.f_207605_)
                    || nativeBiome.m_203656_(BiomeTags.f_207604_);
        } catch (final IllegalStateException e) {
            // Only this exact message is swallowed, which makes tag-based biomes count as
            // replaceable while tags are unbound. Any other IllegalStateException propagates.
            if ("Tags not bound".equals(e.getMessage())) {
                return false;
            }
            throw e;
        }
    }

    private Holder<Biome> biomeFor(final DtcLandBiome landBiome) {
        // The switch expression has no default, so every DtcLandBiome constant needs an arm for
        // this to compile.
        return switch (landBiome) {
            case PINE_FOREST -> this.pineForest;
            case BURNT_FOREST -> this.burntForest;
            case DESERT -> this.desert;
            case SNOW -> this.snow;
            case RADIOACTIVE_WASTELAND -> this.radioactiveWasteland;
        };
    }

    /** Returns the DTC land biome from the same seeded layout used by this source. */
    public Holder<Biome> landBiomeAt(final int x, final int z) {
        final SeedBinding bound = this.binding;
        if (bound == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        // Unlike m_203407_, x and z reach the sampler without QuartPos conversion, and native
        // protection is skipped. The result is the DTC biome even where the native source would be
        // kept.
        return this.biomeFor(DtcIrregularBiomeSampler.sample(bound.layout(), x, z));
    }

    private static Holder<Biome> requireHolder(final Holder<Biome> holder, final String name) {
        return Objects.requireNonNull(holder, name);
    }

    private SeedBinding createBinding(final long seed) {
        // Holders without a key are filtered out, so the orElseThrow below cannot throw.
        // toUnmodifiableMap throws IllegalStateException if the native source reports two holders
        // with the same key.
        final Map<ResourceKey<Biome>, Holder<Biome>> protectedBiomes = this.nativeOverworld.m_207840_().stream()
                .filter(holder -> holder.m_203543_().map(DtcNativeDelegation::preserves).orElse(false))
                .collect(Collectors.toUnmodifiableMap(
                        holder -> holder.m_203543_().orElseThrow(),
                        Function.identity()));
        // The filtered keys are already a subset of the protected set, so equality fails only when
        // some protected biome is missing from the native source.
        if (!protectedBiomes.keySet().equals(DtcNativeDelegation.biomes())) {
            throw new IllegalStateException("native Overworld source does not expose the exact 16 protected biomes");
        }
        // The layout is computed here, once per binding.
        return new SeedBinding(DtcMacroLayout.fromSeed(seed), protectedBiomes);
    }

    private static void requireSameSeed(final SeedBinding binding, final long seed) {
        // The bound seed is read back from the layout, which stores the seed it was built from.
        if (binding.layout().worldSeed() != seed) {
            throw new IllegalStateException("DTC macro biome source is already bound to another seed");
        }
    }

    /**
     * Bundles everything sampling needs after binding, and is published as one object through the
     * volatile field.
     */
    private record SeedBinding(
            DtcMacroLayout layout,
            Map<ResourceKey<Biome>, Holder<Biome>> protectedBiomes) {
    }
}
