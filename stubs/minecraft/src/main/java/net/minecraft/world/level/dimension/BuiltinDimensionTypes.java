// Stand-in for net.minecraft.world.level.dimension.BuiltinDimensionTypes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the vanilla dimension types. */
public final class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> OVERWORLD = register("overworld");
    public static final ResourceKey<DimensionType> NETHER = register("the_nether");
    public static final ResourceKey<DimensionType> END = register("the_end");
    public static final ResourceKey<DimensionType> OVERWORLD_CAVES = register("overworld_caves");
    public static final ResourceKey<DimensionType> f_223538_ = OVERWORLD;
    public static final ResourceKey<DimensionType> f_223539_ = NETHER;
    public static final ResourceKey<DimensionType> f_223540_ = END;
    public static final ResourceKey<DimensionType> f_223541_ = OVERWORLD_CAVES;

    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");
    public static final ResourceLocation NETHER_EFFECTS = ResourceLocation.withDefaultNamespace("the_nether");
    public static final ResourceLocation END_EFFECTS = ResourceLocation.withDefaultNamespace("the_end");

    private BuiltinDimensionTypes() {
    }

    private static ResourceKey<DimensionType> register(String name) {
        return ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
