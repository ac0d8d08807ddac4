// Stand-in for net.minecraft.world.level.levelgen.placement.PlacedFeature (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import org.slf4j.Logger;

/** A configured feature with the modifiers that decide where it goes. */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, List<PlacementModifier> f_191776_) {
    /** DIRECT_CODEC: {"feature": configured feature (id or inline), "placement": [modifiers]}. */
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ConfiguredFeature.CODEC.fieldOf("feature").forGetter(PlacedFeature::f_191775_),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(PlacedFeature::f_191776_))
            .apply(instance, PlacedFeature::new));
    /** CODEC: a placed feature by id from the registries, or held directly. */
    public static final Codec<Holder<PlacedFeature>> CODEC =
            RegistryFileCodec.create(Registries.PLACED_FEATURE, DIRECT_CODEC);
    /**
     * LIST_OF_LISTS_CODEC: a biome's placed features per decoration step. The stand-in has no vanilla data pack,
     * so ids the registries lack (the game's own features) are left out with a warning instead of failing the biome.
     */
    public static final Codec<List<HolderSet<PlacedFeature>>> LIST_OF_LISTS_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<List<HolderSet<PlacedFeature>>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(steps -> {
                List<HolderSet<PlacedFeature>> sets = new ArrayList<>();
                for (T step : (Iterable<T>) steps::iterator) {
                    DataResult<Stream<T>> entries = ops.getStream(step);
                    // A step written as a #tag is an error here; Minecraft's biome codec also
                    // accepts a tag of placed features for a step.
                    if (entries.result().isEmpty()) {
                        return DataResult.error(() -> "Not a list of placed features: " + step);
                    }
                    List<Holder<PlacedFeature>> holders = new ArrayList<>();
                    entries.result().get().forEach(entry -> {
                        DataResult<Holder<PlacedFeature>> holder = CODEC.parse(ops, entry);
                        // Any entry that fails to parse is dropped here, not only an unknown id;
                        // Minecraft fails the whole biome instead.
                        holder.result().ifPresentOrElse(holders::add, () -> {
                            String reason = holder.error().map(error -> error.message()).orElse("unknown");
                            if (LEFT_OUT.add(reason)) {
                                LOGGER.warn("Biome feature left out: {}", reason);
                            }
                        });
                    });
                    sets.add(HolderSet.m_205800_(holders));
                }
                return DataResult.success(Pair.of(sets, input));
            });
        }

        @Override
        public <T> DataResult<T> encode(List<HolderSet<PlacedFeature>> sets, DynamicOps<T> ops, T prefix) {
            return CODEC.listOf().listOf().encode(sets.stream().map(set -> set.m_203614_().toList()).toList(), ops,
                    prefix);
        }
    };
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The reasons already logged, so each missing feature is named once. */
    private static final Set<String> LEFT_OUT = ConcurrentHashMap.newKeySet();

    public Holder<ConfiguredFeature<?, ?>> feature() {
        return f_191775_;
    }

    public List<PlacementModifier> placement() {
        return f_191776_;
    }

    /** placeWithBiomeCheck: the same, with this feature as the context's top feature. */
    public boolean m_226357_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placeWithContext(new PlacementContext(level, generator, Optional.of(this)), random, origin);
    }

    private boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos origin) {
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : f_191776_) {
            positions = positions.flatMap(pos -> modifier.m_213676_(context, random, pos));
        }
        ConfiguredFeature<?, ?> configured = f_191775_.m_203334_();
        boolean[] placed = new boolean[1];
        positions.forEach(pos -> {
            if (configured.m_224953_(context.m_191831_(), context.generator(), random, pos)) {
                placed[0] = true;
            }
        });
        return placed[0];
    }
}
