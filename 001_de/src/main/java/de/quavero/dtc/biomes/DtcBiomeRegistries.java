/*
 * Registers the codecs for two world-generation pairs, each pairing a biome source with a chunk
 * generator: the original types and the v4 types. Each entry is a supplier that calls codec() on
 * the type's CODEC, so the codec is fetched only when Forge fills the registry. The two deferred
 * registers add nothing until register attaches them to the mod event bus, which the DtcBiomes
 * constructor does.
 */
package de.quavero.dtc.biomes;

import com.mojang.serialization.Codec;

import de.quavero.dtc.biomes.worldgen.DtcMacroBiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcOverworldChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class DtcBiomeRegistries {
    /**
     * Holds the biome source codecs under the registry key Registries.f_256826_, namespaced by the
     * mod id.
     */
    private static final DeferredRegister<Codec<? extends BiomeSource>> BIOME_SOURCES = DeferredRegister.create(
            Registries.f_256826_,
            DtcBiomes.MOD_ID
    );
    /**
     * Holds the chunk generator codecs under Registries.f_256783_.
     */
    private static final DeferredRegister<Codec<? extends ChunkGenerator>> CHUNK_GENERATORS = DeferredRegister.create(
            Registries.f_256783_,
            DtcBiomes.MOD_ID
    );

    /**
     * The returned RegistryObject resolves to the codec only after registration has run on the
     * bus.
     */
    public static final RegistryObject<Codec<DtcMacroBiomeSource>> MACRO_REGIONS = BIOME_SOURCES.register(
            "macro_regions",
            () -> DtcMacroBiomeSource.CODEC.codec()
    );
    public static final RegistryObject<Codec<DtcOverworldChunkGenerator>> OVERWORLD_NOISE = CHUNK_GENERATORS.register(
            "overworld_noise",
            () -> DtcOverworldChunkGenerator.CODEC.codec()
    );

    /**
     * The v4 types use their own names, so both variants can be registered side by side without
     * clashing.
     */
    public static final RegistryObject<Codec<DtcV4BiomeSource>> MACRO_REGIONS_V4 = BIOME_SOURCES.register(
            "macro_regions_v4",
            () -> DtcV4BiomeSource.CODEC.codec()
    );
    public static final RegistryObject<Codec<DtcV4ChunkGenerator>> OVERWORLD_NOISE_V4 = CHUNK_GENERATORS.register(
            "overworld_noise_v4",
            () -> DtcV4ChunkGenerator.CODEC.codec()
    );

    private DtcBiomeRegistries() {
    }

    /**
     * Attaches both registers to the given bus so that Forge adds their entries during its
     * registry event.
     */
    public static void register(IEventBus bus) {
        BIOME_SOURCES.register(bus);
        CHUNK_GENERATORS.register(bus);
    }
}
