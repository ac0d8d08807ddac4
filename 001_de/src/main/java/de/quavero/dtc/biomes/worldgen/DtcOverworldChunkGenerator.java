/*
 * Runs the standard noise-based terrain, but only with a DtcMacroBiomeSource. It keeps that source
 * typed for callers and binds its seed when the structure state is created, before the superclass
 * builds that state.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** Standard noise terrain that requires the DTC macro biome source. */
public final class DtcOverworldChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * The biome_source field is written from the typed macro source, and decoding goes through the
     * constructor, so a decoded generator with any other biome source is rejected.
     */
    public static final MapCodec<DtcOverworldChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                            BiomeSource.f_47888_.fieldOf("biome_source").forGetter(generator -> generator.macroBiomeSource),
                            NoiseGeneratorSettings.f_64431_.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::m_224341_))
                    .apply(instance, DtcOverworldChunkGenerator::new));

    private final DtcMacroBiomeSource macroBiomeSource;

    public DtcOverworldChunkGenerator(final BiomeSource source, final Holder<NoiseGeneratorSettings> settings) {
        // The type check runs inside the super call's argument, so a wrong source throws
        // IllegalArgumentException before the superclass is constructed, and the cast below cannot
        // fail.
        super(requireMacroSource(source), settings);
        this.macroBiomeSource = (DtcMacroBiomeSource) source;
    }

    public DtcMacroBiomeSource macroBiomeSource() {
        return this.macroBiomeSource;
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return DtcBiomeRegistries.OVERWORLD_NOISE.get();
    }

    @Override
    public ChunkGeneratorStructureState m_255169_(
            final HolderLookup<StructureSet> structureSets,
            final RandomState randomState,
            final long seed) {
        // Binding first means a conflicting seed throws before any superclass work; a repeated
        // call with the same seed is a no-op.
        this.macroBiomeSource.bindSeed(seed);
        return super.m_255169_(structureSets, randomState, seed);
    }

    private static DtcMacroBiomeSource requireMacroSource(final BiomeSource source) {
        if (source instanceof final DtcMacroBiomeSource macroSource) {
            return macroSource;
        }
        throw new IllegalArgumentException("DTC Overworld generator requires b7_biomes:macro_regions");
    }
}
