// Stand-in for net.minecraft.world.level.dimension.LevelStem (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension as a world preset defines it: its type and its chunk generator. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
    public static final ResourceKey<LevelStem> OVERWORLD = ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<LevelStem> NETHER = ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<LevelStem> END = ResourceKey.create(Registries.LEVEL_STEM, ResourceLocation.withDefaultNamespace("the_end"));
    public static final ResourceKey<LevelStem> f_63971_ = OVERWORLD;
    public static final ResourceKey<LevelStem> f_63972_ = NETHER;
    public static final ResourceKey<LevelStem> f_63973_ = END;

    public Holder<DimensionType> f_63975_() { return type; }
    public ChunkGenerator f_63976_() { return generator; }
}
