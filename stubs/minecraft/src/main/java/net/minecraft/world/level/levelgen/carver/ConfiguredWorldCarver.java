// Stand-in for net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** A carver with its configuration. */
public record ConfiguredWorldCarver<WC extends CarverConfiguration>(WorldCarver<WC> f_64849_, WC f_64850_) {
    /** DIRECT_CODEC: dispatches on the carver type. */
    public static final Codec<ConfiguredWorldCarver<?>> f_64846_ = Codec.lazyInitialized(ConfiguredWorldCarver::typeDispatchCodec);

    // TODO: dispatch on the registry of carvers once the registry stand-in offers one.
    private static Codec<ConfiguredWorldCarver<?>> typeDispatchCodec() {
        throw new IllegalStateException("no registry of carvers yet");
    }

    /** isStartChunk. */
    public boolean m_224897_(RandomSource random) {
        return f_64849_.m_224893_(f_64850_, random);
    }

    /** carve. */
    public boolean m_224899_(WorldGenerationContext context, ChunkAccess chunk, RandomSource random, ChunkPos startChunk,
            CarvingMask mask) {
        return f_64849_.m_224910_(context, f_64850_, chunk, random, startChunk, mask);
    }
}
