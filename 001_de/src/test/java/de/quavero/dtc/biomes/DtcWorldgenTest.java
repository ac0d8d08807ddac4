/*
 * Loads the mods into the host once and reads the world setup from the mod's own data pack with
 * the V4 level type, without starting a server. The tests then read the filled registries and the
 * pine forest's features, check that the preset's generator and biome source refuse to sample
 * before a city plan and a seed are bound, compare batched terrain samples with single-column
 * samples, and query a macro-region source, parsed from JSON, with constant climates. The climate
 * helpers build density functions that return one fixed value anywhere.
 */
package de.quavero.dtc.biomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import de.quavero.dtc.biomes.block.DtcStumpBlock;
import de.quavero.dtc.biomes.worldgen.DtcMacroBiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcRareStumpFeature;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;
import de.quavero.dtc.biomes.worldgen.port211.FallenTreeConfiguration;
import de.quavero.dtc.biomes.worldgen.port211.FallenTreeFeature;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.WorldSetup;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.resource.ResourcePackLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * b7_biomes loaded on the host, and the world as the host reads it from its data pack with the pack's preset: the
 * registries, the biomes with their features, the V4 generator and its macro-region biome source, and the macro
 * regions over the native overworld.
 */
class DtcWorldgenTest {
    private static final long SEED = 42L;
    /**
     * Read once in readTheWorld and shared by every test.
     */
    private static WorldSetup world;

    @BeforeAll
    static void readTheWorld(@TempDir Path dir) throws Exception {
        // Host output is thrown away.
        Host.loadMods(new PrintStream(OutputStream.nullOutputStream()));
        // Only the level type is given; the tests supply the seed themselves through SEED.
        Files.writeString(dir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\n");
        // The resource manager holds only the mod's own pack, so the world is read from that pack
        // alone.
        world = WorldSetup.load(dir, dir.resolve("world"), new MultiPackResourceManager(PackType.SERVER_DATA,
                List.of(ResourcePackLoader.getPackFor(DtcBiomes.MOD_ID).orElseThrow())));
    }

    @Test
    void theModsRegistriesFillAndItsBiomesCarryTheirFeatures() {
        assertTrue(BuiltInRegistries.CHUNK_GENERATOR.containsKey(id("b7_biomes:overworld_noise_v4")));
        assertTrue(BuiltInRegistries.BIOME_SOURCE.containsKey(id("b7_biomes:macro_regions_v4")));
        // Each stump id must be a DtcStumpBlock, its default state must not be natural, and its
        // item must map back to the same block.
        for (String stump : List.of("pine_stump", "burnt_stump", "snow_stump", "wasteland_stump")) {
            Block block = BuiltInRegistries.BLOCK.m_7745_(id("b7_biomes:" + stump));
            assertInstanceOf(DtcStumpBlock.class, block);
            assertFalse(block.m_49966_().m_61143_(DtcStumpBlock.NATURAL));
            assertEquals(block, ((BlockItem) BuiltInRegistries.ITEM.m_7745_(id("b7_biomes:" + stump))).m_40614_());
        }
        assertTrue(BuiltInRegistries.TREE_DECORATOR_TYPE.containsKey(id("b7_biomes:attached_to_logs")));
        // worlds of the old horror mod find its blooded logs as burnt stumps
        Block burnt = BuiltInRegistries.BLOCK.m_7745_(id("b7_biomes:burnt_stump"));
        // Both the block id and the item id of the old mod must resolve through the Forge
        // registries to the burnt stump.
        assertEquals(burnt, ForgeRegistries.BLOCKS.getValue(id("horror_element_mod:blooded_log")));
        assertEquals(burnt.m_5456_(), ForgeRegistries.ITEMS.getValue(id("horror_element_mod:blooded_log")));

        // the pine forest decorates with the pack's fallen pines (a fallen_tree with its decorators) and stumps
        Biome pine = world.registries().m_175515_(Registries.f_256952_).m_7745_(id("b7_biomes:pine_forest"));
        List<PlacedFeature> vegetation = new ArrayList<>();
        // The holders of one decoration step are collected by value, so the contains check below
        // compares placed features.
        pine.m_47536_().m_47818_().get(9).forEach(holder -> vegetation.add(holder.m_203334_()));
        PlacedFeature fallenPine = world.registries().m_175515_(Registries.PLACED_FEATURE)
                .m_7745_(id("b7_biomes:fallen_pine"));
        assertTrue(vegetation.contains(fallenPine));
        ConfiguredFeature<?, ?> fallen = fallenPine.feature().m_203334_();
        assertInstanceOf(FallenTreeFeature.class, fallen.feature());
        // The fallen pine's configuration carries exactly one stump decorator.
        assertEquals(1, ((FallenTreeConfiguration) fallen.config()).stumpDecorators().size());
        assertInstanceOf(DtcRareStumpFeature.class, world.registries().m_175515_(Registries.PLACED_FEATURE)
                .m_7745_(id("b7_biomes:rare_pine_stump")).feature().m_203334_().feature());
    }

    @Test
    void thePresetsGeneratorSamplesNothingBeforeItsCityPlanButKnowsItsRooms() {
        DtcV4ChunkGenerator generator = assertInstanceOf(DtcV4ChunkGenerator.class,
                world.dimensions().get(Level.f_46428_).f_63976_());
        DtcV4BiomeSource source = assertInstanceOf(DtcV4BiomeSource.class, generator.m_62218_());
        // Rooms are not available until prepareCityPlanning has run.
        assertThrows(IllegalStateException.class, generator::mandatoryBiomeRooms);
        DtcV4BiomeRoomPlan rooms = generator.prepareCityPlanning(SEED);
        for (DtcV4BiomeRoomPlan.Room room : rooms.rooms()) {
            // For each room, the source's land biome at the room's centre block has to be the
            // biome key of the room's role.
            assertTrue(source.landBiomeAt(room.centerBlockX(), room.centerBlockZ()).m_203565_(room.role().key()),
                    room.toString());
        }
        // requires_city_plan: no biome before the Cities plan is bound, and the seed stays the world's
        assertThrows(IllegalStateException.class, () -> source.m_203407_(0, 16, 0, climate(0.0, 0.5, 0.0, 0.5)));
        // A second prepareCityPlanning with a different seed is refused, so the seed is fixed by
        // the first call.
        assertThrows(IllegalStateException.class, () -> generator.prepareCityPlanning(SEED + 1));
    }

    @Test
    void theNaturalTerrainSampledInBatchesIsTheTerrainOfEachColumn() {
        DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) world.dimensions().get(Level.f_46428_).f_63976_();
        RandomState random = RandomState.m_255302_(generator.m_224341_().m_203334_(),
                world.registries().lookupOrThrow(Registries.NOISE), SEED);
        DtcV4NaturalTerrain terrain = generator.naturalTerrain(LevelHeightAccessor.create(-64, 384), random);
        for (int[] column : new int[][] {{100, -37}, {-1203, 560}}) {
            Map<Long, DtcV4NaturalTerrain.ColumnSample> batch = terrain.sampleColumnBatch(column[0], column[1]);
            Map<Long, DtcV4NaturalTerrain.SurfaceSample> surfaces = terrain.sampleSurfaceBatch(column[0], column[1]);
            // Packs x into the high 32 bits and z into the low 32 bits; the mask stops a negative
            // z, such as -37, from sign-extending over x, so the XOR acts as an OR.
            long requested = (long) column[0] << 32 ^ (column[1] & 0xFFFF_FFFFL);
            assertTrue(batch.containsKey(requested) && surfaces.containsKey(requested));
            batch.forEach((key, sample) -> {
                // key >> 32 gives x back, and casting the unboxed key to int keeps the low 32
                // bits, which is z.
                DtcV4NaturalTerrain.ColumnSample single = terrain.sampleColumn((int) (key >> 32), (int) (long) key);
                assertEquals(single.surface(), sample.surface(), key.toString());
                assertTrue(single.worldSurfaceFreeY() > -64 && single.worldSurfaceFreeY() <= 320);
            });
            surfaces.forEach((key, sample) ->
                    assertEquals(terrain.sampleSurface((int) (key >> 32), (int) (long) key), sample, key.toString()));
        }
    }

    @Test
    void macroRegionsKeepWaterAndCavesAndPutTheLandBiomeEverywhereElse() {
        // A fresh source for each call, so binding the seed here does not carry into other tests.
        DtcMacroBiomeSource source = macroRegions();
        Climate.Sampler land = climate(0.0, 0.5, 0.0, 0.5);
        // Before bindSeed every biome query throws.
        assertThrows(IllegalStateException.class, () -> source.m_203407_(100, 16, -40, land));
        source.bindSeed(SEED);

        for (int[] quart : new int[][] {{0, 0}, {100, -40}, {-3000, 2500}}) {
            Holder<Biome> biome = source.m_203407_(quart[0], 16, quart[1], land);
            // The query takes quart coordinates but landBiomeAt takes block coordinates, hence <<
            // 2; for example quart 100 is block 400.
            assertEquals(source.landBiomeAt(quart[0] << 2, quart[1] << 2), biome);
            assertTrue(DtcBiomeKeys.CANONICAL_BIOMES.contains(biome.m_203543_().orElseThrow()), biome.toString());
        }
        // Changing only continentalness, only weirdness, or depth together with y 0 gives a
        // specific vanilla biome instead of a land biome.
        assertKey(Biomes.f_48225_, source.m_203407_(0, 16, 0, climate(0.0, -0.8, 0.0, 0.5)));
        assertKey(Biomes.f_48208_, source.m_203407_(0, 16, 0, climate(0.0, 0.5, 0.0, 0.0)));
        assertKey(Biomes.f_151785_, source.m_203407_(0, 0, 0, climate(0.0, 0.5, 0.5, 0.5)));
        // A second bindSeed with another seed is refused.
        assertThrows(IllegalStateException.class, () -> source.bindSeed(SEED + 1));
    }

    /** A b7_biomes:macro_regions source over the native overworld, read as a dimension file gives it. */
    private static DtcMacroBiomeSource macroRegions() {
        JsonElement json = JsonParser.parseString("""
                {"type": "b7_biomes:macro_regions",
                 "native_overworld": {"type": "minecraft:multi_noise", "preset": "minecraft:overworld"},
                 "pine_forest": "b7_biomes:pine_forest", "burnt_forest": "b7_biomes:burnt_forest",
                 "desert": "b7_biomes:desert", "snow": "b7_biomes:snow",
                 "radioactive_wasteland": "b7_biomes:radioactive_wasteland"}""");
        // Parsed with RegistryOps over the world's registries, so the biome ids in the JSON
        // resolve; getOrThrow throws on a parse error, and the message consumer ignores the
        // message.
        BiomeSource source = BiomeSource.f_47888_.parse(RegistryOps.create(JsonOps.INSTANCE, world.registries()), json)
                .getOrThrow(false, message -> { });
        return assertInstanceOf(DtcMacroBiomeSource.class, source);
    }

    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    private static void assertKey(ResourceKey<Biome> expected, Holder<Biome> biome) {
        assertEquals(expected, biome.m_203543_().orElseThrow());
    }

    /** The climate at every position: temperature, continentalness, depth and weirdness; humidity and erosion 0. */
    private static Climate.Sampler climate(double temperature, double continentalness, double depth,
            double weirdness) {
        // Humidity and erosion are fixed at 0.0, and the list passed as the last argument is
        // empty.
        return new Climate.Sampler(fixed(temperature), fixed(0.0), fixed(continentalness), fixed(0.0), fixed(depth),
                fixed(weirdness), List.of());
    }

    private static DensityFunction fixed(double value) {
        // Every numeric method returns value, so the function is the same constant at any
        // position.
        return new DensityFunction.SimpleFunction() {
            @Override
            public double m_207386_(FunctionContext context) {
                return value;
            }

            @Override
            public double m_207402_() {
                return value;
            }

            @Override
            public double m_207401_() {
                return value;
            }

            @Override
            public net.minecraft.util.KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
                // The codec is never needed, because these functions are only sampled and never
                // serialised.
                throw new UnsupportedOperationException("a test climate is not written");
            }
        };
    }
}
