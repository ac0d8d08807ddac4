// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementModifier (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Turns one position into the positions a feature is placed at (more, moved, or none). */
public abstract class PlacementModifier {
    /**
     * CODEC: {"type": id of a registered modifier type, fields}. The game's own types that the pack's data uses
     * (count, rarity_filter, in_square, heightmap, biome) are registered on first use.
     */
    public static final Codec<PlacementModifier> CODEC = Codec.lazyInitialized(() -> vanillaTypes().byNameCodec()
            .dispatch(PlacementModifier::m_183327_, PlacementModifierType::m_191871_));

    private static synchronized Registry<PlacementModifierType<?>> vanillaTypes() {
        Registry<PlacementModifierType<?>> types = BuiltInRegistries.PLACEMENT_MODIFIER_TYPE;
        // Only these five ids are added, each only if absent; Minecraft registers all its built-in
        // placement modifier types when its registries bootstrap.
        Map<String, PlacementModifierType<?>> vanilla = Map.of("count", CountPlacement.TYPE,
                "rarity_filter", RarityFilter.TYPE, "in_square", InSquarePlacement.TYPE,
                "heightmap", HeightmapPlacement.TYPE, "biome", BiomeFilter.TYPE);
        vanilla.forEach((name, type) -> {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
            if (!types.containsKey(id)) {
                Registry.register(types, id, type);
            }
        });
        return types;
    }

    /** getPositions. */
    public abstract Stream<BlockPos> m_213676_(PlacementContext context, RandomSource random, BlockPos pos);

    /** type. */
    public abstract PlacementModifierType<?> m_183327_();
}
