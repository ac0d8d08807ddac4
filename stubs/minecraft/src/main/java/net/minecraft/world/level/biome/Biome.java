// Stand-in for net.minecraft.world.level.biome.Biome (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;

/** A biome: its climate (temperature, downfall, precipitation) and generation settings. */
public class Biome {
    /**
     * DIRECT_CODEC: the climate values, the carvers per carving step, the placed features per decoration step and
     * the mobs it spawns (spawn costs are not read).
     */
    public static final Codec<Biome> f_47429_ = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::m_264473_),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::m_47554_),
            Codec.FLOAT.fieldOf("downfall").forGetter(biome -> biome.downfall),
            Codec.unboundedMap(Codec.STRING.xmap(step -> GenerationStep.Carving.valueOf(step.toUpperCase(Locale.ROOT)),
                    GenerationStep.Carving::getSerializedName), ConfiguredWorldCarver.LIST_CODEC)
                    .optionalFieldOf("carvers", Map.of()).forGetter(biome -> biome.generationSettings.carvers()),
            PlacedFeature.LIST_OF_LISTS_CODEC.optionalFieldOf("features", List.of())
                    .forGetter(biome -> biome.generationSettings.m_47818_()),
            MobSpawnSettings.SPAWNERS_CODEC.optionalFieldOf("spawners", MobSpawnSettings.f_48326_)
                    .forGetter(Biome::m_47518_))
            .apply(instance, (precipitation, temperature, downfall, carvers, features, spawners) -> new Biome(
                    precipitation, temperature, downfall, new BiomeGenerationSettings(carvers, features), spawners)));

    /** CODEC: a biome by id from the registries, or held directly. */
    public static final Codec<Holder<Biome>> f_47431_ = RegistryFileCodec.create(Registries.f_256952_, f_47429_);

    /** LIST_CODEC: a list of biomes, each by id or held directly. */
    public static final Codec<HolderSet<Biome>> f_47432_ = f_47431_.listOf().xmap(HolderSet::m_205800_,
            set -> set.m_203614_().toList());

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final BiomeGenerationSettings generationSettings;
    private final MobSpawnSettings mobSettings;
    /** Forge's modifiable biome info: the generation settings once the biome modifiers ran, else null. */
    private volatile BiomeGenerationSettings modifiedGenerationSettings;

    public Biome(boolean hasPrecipitation, float temperature, float downfall,
            BiomeGenerationSettings generationSettings) {
        this(hasPrecipitation, temperature, downfall, generationSettings, MobSpawnSettings.f_48326_);
    }

    public Biome(boolean hasPrecipitation, float temperature, float downfall,
            BiomeGenerationSettings generationSettings, MobSpawnSettings mobSettings) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.generationSettings = generationSettings;
        this.mobSettings = mobSettings;
    }

    /** getMobSettings */
    public MobSpawnSettings m_47518_() {
        return mobSettings;
    }

    /** hasPrecipitation. */
    public boolean m_264473_() {
        return hasPrecipitation;
    }

    /** getBaseTemperature. */
    public float m_47554_() {
        return temperature;
    }

    /**
     * Whether it is cold enough to snow here rather than rain: the temperature below 0.15, the base temperature
     * falling by 0.05 every 40 blocks above y 80 (the game's height rule, without its noise).
     */
    private boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos) {
        // The game also adjusts the temperature by the biome's temperature modifier, which is read
        // from an optional "temperature_modifier" field; this stub has no such modifier.
        return temperature - Math.max(0, pos.getY() - 80) * 0.05F / 40.0F < 0.15F;
    }

    /**
     * shouldFreeze: a water source block within the build height that the cold turns to ice, when at least one
     * horizontal neighbour is not water (ice forms from the edge).
     */
    public boolean m_47477_(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        // Unlike the game, which also needs block light below 10 at the position before water can
        // freeze, this stub has no light check.
        if (!coldEnoughToSnow(pos) || level.isOutsideBuildHeight(pos) || !isWaterSource(level, pos)) {
            return false;
        }
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            // Here a neighbour only counts as water if it is a water source in a liquid block; the
            // game counts any water fluid, including flowing water and waterlogged blocks, so this
            // stub finds an edge in more places.
            if (!isWaterSource(level, pos.relative(side))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWaterSource(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock
                && state.getFluidState().is(net.minecraft.world.level.material.Fluids.WATER);
    }

    /** shouldSnow: a cold place within the build height, air or snow already, where a snow layer can stay. */
    public boolean m_47519_(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos) {
        // The game also requires block light below 10 before snow can settle; this stub skips that
        // check.
        if (!coldEnoughToSnow(pos) || level.isOutsideBuildHeight(pos)) {
            return false;
        }
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        return (state.isAir() || state.is(net.minecraft.world.level.block.Blocks.SNOW))
                && net.minecraft.world.level.block.Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }

    /** getGenerationSettings: as the biome modifiers left them (Forge), else as read. */
    public BiomeGenerationSettings m_47536_() {
        BiomeGenerationSettings modified = modifiedGenerationSettings;
        return modified != null ? modified : generationSettings;
    }

    /** Forge's ModifiableBiomeInfo: the host sets the settings the biome modifiers made, once, before the server starts. */
    public void setModifiedGenerationSettings(BiomeGenerationSettings settings) {
        if (modifiedGenerationSettings != null) {
            throw new IllegalStateException("Biome modifiers already applied");
        }
        modifiedGenerationSettings = java.util.Objects.requireNonNull(settings, "settings");
    }
}
