/*
 * Collects the mod's custom world-generation serializers under the b7_settlements namespace: one
 * structure placement type, two structure processor types, a biome source codec, a chunk generator
 * codec and a structure modifier codec. Each sits in one of five deferred registers. Worldgen data
 * picks an entry by its registered name, and the game decodes that entry's settings with the codec
 * supplied here. register attaches all five registers to the mod event bus and must run before
 * registration. The codecs are reached only through suppliers, so the classes holding them are not
 * touched until registration.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.Codec;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.compat.AddDtcBiomesStructureModifier;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportProcessor;
import de.quavero.settlements.runtime.worldgen.compat.WallAttachedEntityAnchorProcessor;
import de.quavero.settlements.runtime.worldgen.placement.CityAwareRandomSpreadStructurePlacement;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraftforge.common.world.StructureModifier;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class RuntimeWorldgenRegistries {
    /**
     * Each register is typed by what it holds, and the namespace string must match the one the
     * data files use in their type ids.
     */
    public static final DeferredRegister<StructurePlacementType<?>> STRUCTURE_PLACEMENT_TYPES = DeferredRegister.create(
            Registries.f_256888_, "b7_settlements");
    public static final DeferredRegister<StructureProcessorType<?>> STRUCTURE_PROCESSORS = DeferredRegister.create(
            Registries.f_256983_, "b7_settlements");
    public static final DeferredRegister<Codec<? extends BiomeSource>> BIOME_SOURCES = DeferredRegister.create(
            Registries.f_256826_, "b7_settlements");
    public static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS = DeferredRegister.create(
            Registries.f_256783_, "b7_settlements");
    /**
     * Structure modifier serializers live in a Forge registry, so its key comes from
     * ForgeRegistries rather than the vanilla registry keys.
     */
    public static final DeferredRegister<Codec<? extends StructureModifier>> STRUCTURE_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.STRUCTURE_MODIFIER_SERIALIZERS, "b7_settlements");

    /**
     * Two lambdas: the outer one is the supplier the deferred register calls at registration, and
     * the inner one is the placement type itself, whose single method returns the codec.
     */
    public static final RegistryObject<StructurePlacementType<CityAwareRandomSpreadStructurePlacement>>
            CITY_AWARE_RANDOM_SPREAD = STRUCTURE_PLACEMENT_TYPES.register(
            "city_aware_random_spread", () -> () -> CityAwareRandomSpreadStructurePlacement.CODEC.codec());
    /**
     * Processor types follow the same shape as placement types: a lambda stands in for the type
     * and returns the processor's codec when asked.
     */
    public static final RegistryObject<StructureProcessorType<FoundationSupportProcessor>> FOUNDATION_SUPPORT =
            STRUCTURE_PROCESSORS.register(
                    "foundation_support", () -> () -> FoundationSupportProcessor.MAP_CODEC.codec());
    /**
     * Registered under its own name so templates can list it in a processor list next to
     * foundation_support.
     */
    public static final RegistryObject<StructureProcessorType<WallAttachedEntityAnchorProcessor>>
            WALL_ATTACHED_ENTITY_ANCHOR = STRUCTURE_PROCESSORS.register(
            "wall_attached_entity_anchor", () -> () -> WallAttachedEntityAnchorProcessor.MAP_CODEC.codec());
    /**
     * Biome sources are registered as the codec itself, so a single supplier is enough here, with
     * no wrapping type.
     */
    public static final RegistryObject<Codec<DtcMacroBiomeSource>> MACRO_ZONE_BIOME_SOURCE = BIOME_SOURCES.register(
            "macro_zones", () -> DtcMacroBiomeSource.CODEC.codec());
    /**
     * Like the biome source, the chunk generator is registered as a bare codec; a dimension
     * selects it by this registered name.
     */
    public static final RegistryObject<Codec<DtcCityWorldV10ChunkGenerator>>
            CITY_WORLD_V10_CHUNK_GENERATOR = CHUNK_GENERATORS.register(
            "city_world_v10_noise_v1", () -> DtcCityWorldV10ChunkGenerator.CODEC.codec());
    /**
     * Structure modifier files with this type name are decoded by this codec.
     */
    public static final RegistryObject<Codec<AddDtcBiomesStructureModifier>> ADD_DTC_BIOMES =
            STRUCTURE_MODIFIERS.register("add_dtc_biomes", () -> AddDtcBiomesStructureModifier.CODEC.codec());

    private RuntimeWorldgenRegistries() {
    }

    /**
     * Calls register on all five deferred registers with the same bus; leaving one out would leave
     * the names in its register unresolved when data refers to them.
     */
    public static void register(IEventBus bus) {
        STRUCTURE_PLACEMENT_TYPES.register(bus);
        STRUCTURE_PROCESSORS.register(bus);
        BIOME_SOURCES.register(bus);
        CHUNK_GENERATORS.register(bus);
        STRUCTURE_MODIFIERS.register(bus);
    }
}
