// Stand-in for net.minecraft.world.level.biome.Biome (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;

/** A biome: its climate (temperature, downfall, precipitation) and generation settings. */
public class Biome {
    /** DIRECT_CODEC: the climate values; generation settings are not written. */
    public static final Codec<Biome> f_47429_ = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::m_264473_),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::m_47554_),
            Codec.FLOAT.fieldOf("downfall").forGetter(biome -> biome.downfall))
            .apply(instance, (precipitation, temperature, downfall) -> new Biome(precipitation, temperature, downfall,
                    BiomeGenerationSettings.f_242482_)));

    /** CODEC: a biome by id from the registries, or held directly. */
    public static final Codec<Holder<Biome>> f_47431_ = holderCodec(Registries.f_256952_, f_47429_);

    /** LIST_CODEC: a list of biomes, each by id or held directly. */
    public static final Codec<HolderSet<Biome>> f_47432_ = f_47431_.listOf().xmap(HolderSet::m_205800_,
            set -> set.m_203614_().toList());

    /**
     * A holder written as its id when the ops can look ids up in the registry, else as the value
     * itself; read back either way.
     */
    private static <E> Codec<Holder<E>> holderCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> direct) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<String> id = ops.getStringValue(input);
                if (id.result().isPresent()) {
                    if (!(ops instanceof RegistryOps<T> registryOps)) {
                        return DataResult.error(() -> "Can't look up " + id.result().get() + " without registries");
                    }
                    ResourceLocation location = ResourceLocation.m_135820_(id.result().get());
                    if (location == null) {
                        return DataResult.error(() -> "Not a valid id: " + id.result().get());
                    }
                    return registryOps.<E>getter(registryKey)
                            .flatMap(getter -> getter.get(ResourceKey.create(registryKey, location)))
                            .<DataResult<Pair<Holder<E>, T>>>map(holder -> DataResult.success(Pair.of(holder, input)))
                            .orElseGet(() -> DataResult.error(() -> "Missing element " + location + " in " + registryKey));
                }
                return direct.decode(ops, input).map(pair -> pair.mapFirst(Holder::direct));
            }

            @Override
            public <T> DataResult<T> encode(Holder<E> holder, DynamicOps<T> ops, T prefix) {
                if (ops instanceof RegistryOps<T> && holder.unwrapKey().isPresent()) {
                    return ops.mergeToPrimitive(prefix, ops.createString(holder.unwrapKey().get().location().toString()));
                }
                return direct.encode(holder.value(), ops, prefix);
            }
        };
    }

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final BiomeGenerationSettings generationSettings;

    public Biome(boolean hasPrecipitation, float temperature, float downfall,
            BiomeGenerationSettings generationSettings) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.generationSettings = generationSettings;
    }

    /** hasPrecipitation. */
    public boolean m_264473_() {
        return hasPrecipitation;
    }

    /** getBaseTemperature. */
    public float m_47554_() {
        return temperature;
    }

    /** getGenerationSettings. */
    public BiomeGenerationSettings m_47536_() {
        return generationSettings;
    }
}
