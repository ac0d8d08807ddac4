// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPreset (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.presets;

import com.google.common.base.Suppliers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;

/** A choice of dimensions offered when a world is created; they may be read only when first asked for. */
public class WorldPreset {
    private final Supplier<Map<ResourceKey<LevelStem>, LevelStem>> dimensions;

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        Map<ResourceKey<LevelStem>, LevelStem> copy = new LinkedHashMap<>(dimensions);
        this.dimensions = () -> copy;
    }

    /** A preset whose dimensions are made the first time they are asked for. */
    public WorldPreset(Supplier<Map<ResourceKey<LevelStem>, LevelStem>> dimensions) {
        this.dimensions = Suppliers.memoize(() -> new LinkedHashMap<>(dimensions.get()));
    }

    public Map<ResourceKey<LevelStem>, LevelStem> dimensions() {
        return java.util.Collections.unmodifiableMap(dimensions.get());
    }

    private static final ResourceKey<LevelStem> OVERWORLD = ResourceKey.m_135785_(Registries.f_256862_,
            ResourceLocation.withDefaultNamespace("overworld"));

    /** overworld. */
    public Optional<LevelStem> m_226420_() {
        return Optional.ofNullable(dimensions.get().get(OVERWORLD));
    }
}
