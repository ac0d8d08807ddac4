// Stand-in for net.minecraft.world.level.biome.Biome (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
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

    /** CODEC: a biome held directly. */
    public static final Codec<Holder<Biome>> f_47431_ = f_47429_.xmap(Holder::m_205709_, Holder::m_203334_);

    /** LIST_CODEC: a set of biomes held directly. */
    public static final Codec<HolderSet<Biome>> f_47432_ = f_47431_.listOf().xmap(HolderSet::m_205800_,
            set -> set.m_203614_().toList());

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
