// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPreset (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.presets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;

/** A choice of dimensions offered when a world is created. */
public class WorldPreset {
    private final Map<ResourceKey<LevelStem>, LevelStem> dimensions;

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        this.dimensions = new LinkedHashMap<>(dimensions);
    }

    public Map<ResourceKey<LevelStem>, LevelStem> dimensions() {
        return java.util.Collections.unmodifiableMap(dimensions);
    }

    private static final ResourceKey<LevelStem> OVERWORLD = ResourceKey.m_135785_(Registries.f_256862_,
            ResourceLocation.withDefaultNamespace("overworld"));

    /** overworld. */
    public Optional<LevelStem> m_226420_() {
        return Optional.ofNullable(dimensions.get(OVERWORLD));
    }
}
