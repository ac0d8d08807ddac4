/*
 * Maps five biome keys to fixed sets of ground blocks and answers whether a block state belongs to
 * a biome's set. classifyOrNull turns a biome holder into a Family by testing it against each key
 * in a fixed order. retainExistingSurfaceOrNull then returns the candidate only when that family's
 * set contains the candidate's block, and null otherwise. The Optional methods wrap these
 * null-returning ones, and the position overload is empty whenever the position is null.
 */
package de.quavero.dtc.biomes.api;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class DtcNaturalGroundMaterials {
    private DtcNaturalGroundMaterials() {
    }

    public enum Family {
        /**
         * Each constant pairs one biome key with its canonical blocks, and the constructor rejects
         * a list that names a block twice, so a repeated block here fails enum initialisation.
         */
        PINE_FOREST(DtcBiomeKeys.PINE_FOREST, Blocks.f_50440_, Blocks.f_49994_, Blocks.f_50069_, Blocks.f_152544_, Blocks.f_50599_, Blocks.f_50546_, Blocks.f_50493_),
        BURNT_FOREST(DtcBiomeKeys.BURNT_FOREST, Blocks.f_50546_, Blocks.f_152496_, Blocks.f_50294_, Blocks.f_50137_, Blocks.f_50730_, Blocks.f_50299_, Blocks.f_49994_),
        DESERT(DtcBiomeKeys.DESERT, Blocks.f_49992_, Blocks.f_49993_, Blocks.f_50288_, Blocks.f_49994_, Blocks.f_50546_, Blocks.f_50062_, Blocks.f_50394_, Blocks.f_50352_),
        SNOW(DtcBiomeKeys.SNOW, Blocks.f_50127_, Blocks.f_50599_, Blocks.f_50440_, Blocks.f_49994_, Blocks.f_50069_, Blocks.f_50493_, Blocks.f_50354_),
        RADIOACTIVE_WASTELAND(DtcBiomeKeys.RADIOACTIVE_WASTELAND, Blocks.f_49994_, Blocks.f_152496_, Blocks.f_152550_, Blocks.f_50546_, Blocks.f_50299_, Blocks.f_50730_, Blocks.f_49993_);

        private final ResourceKey<Biome> biomeKey;
        private final Set<Block> canonicalBlocks;

        Family(ResourceKey<Biome> biomeKey, Block... canonicalBlocks) {
            this.biomeKey = Objects.requireNonNull(biomeKey, "biomeKey");
            // Set.copyOf drops duplicates, so a set smaller than the array means a block was
            // listed twice; seven blocks with one repeat give a size-six set, and the check below
            // throws.
            this.canonicalBlocks = Set.copyOf(List.of(canonicalBlocks));
            if (this.canonicalBlocks.size() != canonicalBlocks.length) {
                throw new IllegalArgumentException("duplicate canonical ground material");
            }
        }

        public ResourceKey<Biome> biomeKey() {
            return this.biomeKey;
        }

        public Set<Block> canonicalBlocks() {
            return this.canonicalBlocks;
        }

        /**
         * Null states are rejected; otherwise the value from m_60734_ is looked up in the set, so
         * the state's other properties play no part.
         */
        public boolean accepts(BlockState state) {
            return state != null && this.canonicalBlocks.contains(state.m_60734_());
        }
    }

    public static Optional<Family> classify(Holder<Biome> biome) {
        return Optional.ofNullable(classifyOrNull(biome));
    }

    public static Optional<BlockState> retainExistingSurface(Holder<Biome> natureChoice,
            BlockState candidate) {
        return Optional.ofNullable(retainExistingSurfaceOrNull(natureChoice, candidate));
    }

    /** Without a position nothing is retained. */
    public static Optional<BlockState> retainExistingSurface(Holder<Biome> natureChoice,
            BlockPos pos, BlockState candidate) {
        // A non-null position is otherwise unused, so the result equals the two-argument overload.
        return pos == null ? Optional.empty() : retainExistingSurface(natureChoice, candidate);
    }

    @Nullable
    public static BlockState retainExistingSurfaceOrNull(@Nullable Holder<Biome> natureChoice,
            @Nullable BlockState candidate) {
        Family family = classifyOrNull(natureChoice);
        // A null candidate and an unclassified biome both give null; when accepted, the candidate
        // instance itself is returned.
        return family != null && family.accepts(candidate) ? candidate : null;
    }

    @Nullable
    private static Family classifyOrNull(@Nullable Holder<Biome> natureChoice) {
        if (natureChoice == null) {
            return null;
        }
        // Keys are tested in this fixed order and the first match wins; a holder matching none of
        // the five gives null.
        if (natureChoice.m_203565_(DtcBiomeKeys.PINE_FOREST)) {
            return Family.PINE_FOREST;
        }
        if (natureChoice.m_203565_(DtcBiomeKeys.BURNT_FOREST)) {
            return Family.BURNT_FOREST;
        }
        if (natureChoice.m_203565_(DtcBiomeKeys.DESERT)) {
            return Family.DESERT;
        }
        if (natureChoice.m_203565_(DtcBiomeKeys.SNOW)) {
            return Family.SNOW;
        }
        if (natureChoice.m_203565_(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            return Family.RADIOACTIVE_WASTELAND;
        }
        return null;
    }
}
