// Stand-in for net.minecraft.core.registries.BuiltInRegistries (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The registries built into the game, each also listed in REGISTRY under its key. */
public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();

    public static final DefaultedRegistry<net.minecraft.world.level.block.Block> BLOCK = registerDefaulted(Registries.BLOCK, "air", true);
    public static final DefaultedRegistry<net.minecraft.world.item.Item> ITEM = registerDefaulted(Registries.ITEM, "air", true);
    public static final DefaultedRegistry<net.minecraft.world.level.material.Fluid> FLUID = registerDefaulted(Registries.FLUID, "empty", true);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = registerSimple(Registries.BLOCK_ENTITY_TYPE, false);
    public static final DefaultedRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = registerDefaulted(Registries.ENTITY_TYPE, "pig", true);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = registerSimple(Registries.SOUND_EVENT, false);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = registerSimple(Registries.PARTICLE_TYPE, false);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = registerSimple(Registries.MENU, false);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = registerSimple(Registries.CREATIVE_MODE_TAB, false);
    public static final Registry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURE = registerSimple(Registries.FEATURE, false);
    public static final Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.chunk.ChunkGenerator>> CHUNK_GENERATOR = registerSimple(Registries.CHUNK_GENERATOR, false);
    public static final Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.biome.BiomeSource>> BIOME_SOURCE = registerSimple(Registries.BIOME_SOURCE, false);
    /**
     * Typed as Registry<Object> here, like the other Object registries below, where Minecraft
     * types each with its entry class, such as StructureType.
     */
    public static final Registry<Object> STRUCTURE_TYPE = registerSimple(Registries.STRUCTURE_TYPE, false);
    public static final Registry<net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType<?>> STRUCTURE_PLACEMENT = registerSimple(Registries.STRUCTURE_PLACEMENT, false);
    public static final Registry<Object> STRUCTURE_PIECE = registerSimple(Registries.STRUCTURE_PIECE, false);
    public static final Registry<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType<?>> STRUCTURE_PROCESSOR = registerSimple(Registries.STRUCTURE_PROCESSOR, false);
    public static final Registry<Object> STRUCTURE_POOL_ELEMENT = registerSimple(Registries.STRUCTURE_POOL_ELEMENT, false);
    public static final Registry<net.minecraft.world.level.levelgen.placement.PlacementModifierType<?>> PLACEMENT_MODIFIER_TYPE = registerSimple(Registries.PLACEMENT_MODIFIER_TYPE, false);
    public static final Registry<net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType<?>> TREE_DECORATOR_TYPE = registerSimple(Registries.TREE_DECORATOR_TYPE, false);
    public static final Registry<net.minecraft.util.valueproviders.FloatProviderType<?>> FLOAT_PROVIDER_TYPE = registerSimple(Registries.FLOAT_PROVIDER_TYPE, false);
    public static final Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.levelgen.DensityFunction>> DENSITY_FUNCTION_TYPE = registerSimple(Registries.DENSITY_FUNCTION_TYPE, false);
    public static final Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.levelgen.SurfaceRules.RuleSource>> MATERIAL_RULE = registerSimple(Registries.MATERIAL_RULE, false);
    public static final Registry<com.mojang.serialization.Codec<? extends net.minecraft.world.level.levelgen.SurfaceRules.ConditionSource>> MATERIAL_CONDITION = registerSimple(Registries.MATERIAL_CONDITION, false);
    public static final Registry<net.minecraft.world.level.levelgen.carver.WorldCarver<?>> CARVER = registerSimple(Registries.CARVER, false);
    public static final Registry<net.minecraft.world.level.gameevent.GameEvent> GAME_EVENT = registerSimple(Registries.GAME_EVENT, true);
    public static final Registry<Object> MOB_EFFECT = registerSimple(Registries.MOB_EFFECT, false);
    public static final Registry<Object> RECIPE_TYPE = registerSimple(Registries.RECIPE_TYPE, false);
    public static final Registry<Object> RECIPE_SERIALIZER = registerSimple(Registries.RECIPE_SERIALIZER, false);
    public static final Registry<Object> COMMAND_ARGUMENT_TYPE = registerSimple(Registries.COMMAND_ARGUMENT_TYPE, false);

    // Names as the pack's Forge code calls them.
    public static final DefaultedRegistry<net.minecraft.world.level.block.Block> f_256975_ = BLOCK;
    public static final DefaultedRegistry<net.minecraft.world.item.Item> f_257033_ = ITEM;
    public static final DefaultedRegistry<net.minecraft.world.level.material.Fluid> f_257020_ = FLUID;
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> f_257049_ = BLOCK_ENTITY_TYPE;
    public static final DefaultedRegistry<net.minecraft.world.entity.EntityType<?>> f_256780_ = ENTITY_TYPE;
    public static final Registry<net.minecraft.sounds.SoundEvent> f_256894_ = SOUND_EVENT;
    public static final Registry<net.minecraft.world.level.levelgen.feature.Feature<?>> f_256810_ = FEATURE;
    public static final Registry<net.minecraft.util.valueproviders.FloatProviderType<?>> f_256926_ = FLOAT_PROVIDER_TYPE;

    /** Every built-in registry by its key. */
    public static final WritableRegistry<Registry<?>> REGISTRY = new MappedRegistry<>(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), Lifecycle.stable());
    public static final WritableRegistry<Registry<?>> f_257047_ = REGISTRY;

    static {
        ALL.forEach((id, r) -> REGISTRY.register(ResourceKey.create(REGISTRY.key(), id), r, Lifecycle.stable()));
        bootStrap();
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> registerSimple(ResourceKey<? extends Registry<T>> key, boolean intrusive) {
        MappedRegistry<T> r = new MappedRegistry<>(key, Lifecycle.stable(), intrusive);
        ALL.put(key.location(), r);
        return r;
    }

    private static <T> DefaultedRegistry<T> registerDefaulted(ResourceKey<? extends Registry<T>> key, String defaultId, boolean intrusive) {
        DefaultedMappedRegistry<T> r = new DefaultedMappedRegistry<>(defaultId, key, Lifecycle.stable(), intrusive);
        ALL.put(key.location(), r);
        return r;
    }

    /** Makes sure the vanilla blocks, fluids and items are registered. */
    public static void bootStrap() {
        // Only loads these classes so that their static fields register entries. Minecraft's
        // bootStrap also freezes every registry and validates them, which this stub never does.
        for (String name : new String[] { "net.minecraft.world.level.material.Fluids", "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.item.Items", "net.minecraft.util.valueproviders.FloatProviderType",
                "net.minecraft.world.entity.EntityType" }) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
    public static void m_257498_() { bootStrap(); }
}
