// Stand-in for net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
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
            // Decoding always gives an error in this stub, whereas Minecraft's direct codec reads
            // the carver type and its configuration.
            return DataResult.error(() -> "Configured carvers can't be read in the stand-in");
        }

        @Override
        public <T> DataResult<T> encode(ConfiguredWorldCarver<?> carver, DynamicOps<T> ops, T prefix) {
            // Encoding always gives an error as well, whereas Minecraft writes the carver type and
            // its configuration.
            return DataResult.error(() -> "Configured carvers can't be written in the stand-in");
        }
    };

    /** CODEC: a configured carver by id from the registries. */
    public static final Codec<Holder<ConfiguredWorldCarver<?>>> CODEC =
            RegistryFileCodec.create(Registries.CONFIGURED_CARVER, f_64846_);

    /**
     * LIST_CODEC: a biome's carvers of one carving step. The stand-in has no vanilla data pack, so ids the registries
     * lack are left out instead of failing the biome.
     */
    public static final Codec<HolderSet<ConfiguredWorldCarver<?>>> LIST_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<HolderSet<ConfiguredWorldCarver<?>>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).map(entries -> {
                List<Holder<ConfiguredWorldCarver<?>>> holders = new ArrayList<>();
                // Entries that fail to parse are dropped silently, whereas Minecraft's list codec
                // fails the whole list on an id the registry lacks.
                entries.forEach(entry -> CODEC.parse(ops, entry).result().ifPresent(holders::add));
                return Pair.of(HolderSet.m_205800_(holders), input);
            });
        }

        @Override
        public <T> DataResult<T> encode(HolderSet<ConfiguredWorldCarver<?>> set, DynamicOps<T> ops, T prefix) {
            return CODEC.listOf().encode(set.m_203614_().toList(), ops, prefix);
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
