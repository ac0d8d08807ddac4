// Stand-in for net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named preset of climate points per biome, resolved against a biome lookup. */
public class MultiNoiseBiomeSourceParameterList {
    /** DIRECT_CODEC: {"preset": id}, the biomes looked up in the registries of the ops. */
    public static final Codec<MultiNoiseBiomeSourceParameterList> f_273907_ = new Codec<>() {
        @Override
        public <T> DataResult<Pair<MultiNoiseBiomeSourceParameterList, T>> decode(DynamicOps<T> ops, T input) {
            return ops.get(input, "preset").flatMap(ops::getStringValue).flatMap(id -> {
                ResourceLocation location = ResourceLocation.m_135820_(id);
                if (location == null) {
                    return DataResult.error(() -> "Not a valid preset id: " + id);
                }
                // Without registry ops this stub still decodes the list, with no biomes, and only
                // fails later when parameters() is called. The game's codec fails at decoding.
                HolderGetter<Biome> biomes = ops instanceof RegistryOps<T> registryOps
                        ? registryOps.<Biome>getter(Registries.f_256952_).orElse(null) : null;
                return DataResult.success(Pair.of(new MultiNoiseBiomeSourceParameterList(Preset.byId(location), biomes),
                        input));
            });
        }

        @Override
        public <T> DataResult<T> encode(MultiNoiseBiomeSourceParameterList list, DynamicOps<T> ops, T prefix) {
            return ops.mapBuilder().add("preset", ops.createString(list.preset.id().toString())).build(prefix);
        }
    };

    private final Preset preset;
    private final Climate.ParameterList<Holder<Biome>> parameters;

    public MultiNoiseBiomeSourceParameterList(Preset preset, HolderGetter<Biome> biomes) {
        this.preset = preset;
        if (biomes == null) {
            this.parameters = null;
        } else {
            List<Pair<Climate.ParameterPoint, Holder<Biome>>> values = new ArrayList<>();
            for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> entry : preset.provider().get().m_186850_()) {
                values.add(Pair.of(entry.getFirst(), biomes.m_255043_(entry.getSecond())));
            }
            this.parameters = new Climate.ParameterList<>(values);
        }
    }

    /** A preset: its id and the points of its biomes. */
    public record Preset(ResourceLocation id, Supplier<Climate.ParameterList<ResourceKey<Biome>>> provider) {
        /** OVERWORLD. */
        public static final Preset f_273915_ = new Preset(ResourceLocation.withDefaultNamespace("overworld"),
                MultiNoiseBiomeSourceParameterList::overworldPoints);
        /** NETHER. */
        public static final Preset f_273801_ = new Preset(ResourceLocation.withDefaultNamespace("nether"),
                MultiNoiseBiomeSourceParameterList::netherPoints);

        public static Preset byId(ResourceLocation id) {
            // Any id that is not nether gives the overworld preset in this stub. The game's preset
            // codec rejects an unknown id.
            if (f_273801_.id().equals(id)) {
                return f_273801_;
            }
            return f_273915_;
        }
    }

    /** knownPresets. */
    public static Map<Preset, Climate.ParameterList<ResourceKey<Biome>>> m_274368_() {
        Map<Preset, Climate.ParameterList<ResourceKey<Biome>>> presets = new LinkedHashMap<>();
        presets.put(Preset.f_273915_, overworldPoints());
        presets.put(Preset.f_273801_, netherPoints());
        return presets;
    }

    /**
     * The stand-in's overworld: oceans by continentalness and the game's five temperature bands, shores at the
     * coast, rivers in the valleys (weirdness near 0) of the land, else plains; the two cave biomes below.
     */
    private static Climate.ParameterList<ResourceKey<Biome>> overworldPoints() {
        Climate.Parameter full = Climate.Parameter.m_186822_(-1.0F, 1.0F);
        Climate.Parameter surface = Climate.Parameter.m_186820_(0.0F);
        Climate.Parameter deepOcean = Climate.Parameter.m_186822_(-1.0F, -0.45F);
        Climate.Parameter ocean = Climate.Parameter.m_186822_(-0.45F, -0.19F);
        Climate.Parameter coast = Climate.Parameter.m_186822_(-0.19F, -0.11F);
        Climate.Parameter land = Climate.Parameter.m_186822_(-0.11F, 1.0F);
        Climate.Parameter valley = Climate.Parameter.m_186822_(-0.05F, 0.05F);
        Climate.Parameter frozen = Climate.Parameter.m_186822_(-1.0F, -0.45F);
        Climate.Parameter cold = Climate.Parameter.m_186822_(-0.45F, -0.15F);
        Climate.Parameter neutral = Climate.Parameter.m_186822_(-0.15F, 0.2F);
        Climate.Parameter lukewarm = Climate.Parameter.m_186822_(0.2F, 0.55F);
        Climate.Parameter hot = Climate.Parameter.m_186822_(0.55F, 1.0F);
        Climate.Parameter unfrozen = Climate.Parameter.m_186822_(-0.45F, 1.0F);
        List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> values = new ArrayList<>();
        Climate.Parameter[] bands = {frozen, cold, neutral, lukewarm, hot};
        List<ResourceKey<Biome>> deep = List.of(Biomes.f_48211_, Biomes.f_48167_, Biomes.f_48225_, Biomes.f_48171_,
                Biomes.f_48168_);
        List<ResourceKey<Biome>> shallow = List.of(Biomes.f_48172_, Biomes.f_48166_, Biomes.f_48174_, Biomes.f_48170_,
                Biomes.f_48168_);
        for (int band = 0; band < bands.length; band++) {
            values.add(Pair.of(Climate.m_186798_(bands[band], full, deepOcean, full, surface, full, 0.0F), deep.get(band)));
            values.add(Pair.of(Climate.m_186798_(bands[band], full, ocean, full, surface, full, 0.0F),
                    shallow.get(band)));
        }
        values.add(Pair.of(Climate.m_186798_(frozen, full, coast, full, surface, full, 0.0F), Biomes.f_48217_));
        values.add(Pair.of(Climate.m_186798_(Climate.Parameter.m_186822_(-0.45F, 0.55F), full, coast, full, surface,
                full, 0.0F), Biomes.f_48148_));
        values.add(Pair.of(Climate.m_186798_(hot, full, coast, full, surface, full, 0.0F), Biomes.f_186760_));
        values.add(Pair.of(Climate.m_186798_(frozen, full, land, full, surface, valley, 0.0F), Biomes.f_48212_));
        values.add(Pair.of(Climate.m_186798_(unfrozen, full, land, full, surface, valley, 0.0F), Biomes.f_48208_));
        values.add(Pair.of(Climate.m_186798_(full, full, land, full, surface, full, 0.0F),
                ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256952_,
                        ResourceLocation.withDefaultNamespace("plains"))));
        values.add(Pair.of(Climate.m_186798_(full, full, full, full, Climate.Parameter.m_186822_(0.2F, 0.9F), full, 0.0F),
                Biomes.f_151785_));
        values.add(Pair.of(Climate.m_186798_(full, full, full, full, Climate.Parameter.m_186820_(1.1F), full, 0.0F),
                Biomes.f_220594_));
        return new Climate.ParameterList<>(values);
    }

    /**
     * This stub's nether is a single point for nether wastes. The game's nether preset also places
     * soul sand valley, crimson forest, warped forest and basalt deltas.
     */
    private static Climate.ParameterList<ResourceKey<Biome>> netherPoints() {
        Climate.Parameter zero = Climate.Parameter.m_186820_(0.0F);
        return new Climate.ParameterList<>(List.of(Pair.of(Climate.m_186798_(zero, zero, zero, zero, zero, zero, 0.0F),
                ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256952_,
                        ResourceLocation.withDefaultNamespace("nether_wastes")))));
    }

    public Preset preset() {
        return preset;
    }

    /** The points with their biome holders. */
    public Climate.ParameterList<Holder<Biome>> parameters() {
        if (parameters == null) {
            throw new IllegalStateException("parameter list " + preset.id() + " was read without a biome lookup");
        }
        return parameters;
    }
}
