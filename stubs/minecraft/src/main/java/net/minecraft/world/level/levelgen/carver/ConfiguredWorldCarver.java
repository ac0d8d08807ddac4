// Stand-in for net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** A carver with its configuration. */
public record ConfiguredWorldCarver<WC extends CarverConfiguration>(WorldCarver<WC> f_64849_, WC f_64850_) {
    /**
     * DIRECT_CODEC. The stand-in's carver configurations hold height providers without a written
     * form, so reading and writing them report an error.
     */
    public static final Codec<ConfiguredWorldCarver<?>> f_64846_ = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ConfiguredWorldCarver<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "Configured carvers can't be read in the stand-in");
        }

        @Override
        public <T> DataResult<T> encode(ConfiguredWorldCarver<?> carver, DynamicOps<T> ops, T prefix) {
            return DataResult.error(() -> "Configured carvers can't be written in the stand-in");
        }
    };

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
