package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.persistence.CapitalPlan;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * A new world made with the five DTC biomes (the legacy generator over b7_biomes' macro regions, from a world
 * datapack): at Overworld load the five capitals are planned (J5), the capital settlements laid out (J6) and the
 * natural-city field pinned (J7), each persisted in the world. Lost Cities is bound to the Overworld once its
 * mixins are in place, and the fresh world's spawn is set at a capital.
 */
class CitiesFiveBiomeWorldTest {
    private static final long SEED = 3027343486726543386L;
    private static final String OVERWORLD = """
            {
              "type": "minecraft:overworld",
              "generator": {
                "type": "b7_biomes:overworld_noise",
                "settings": "minecraft:overworld",
                "biome_source": {
                  "type": "b7_biomes:macro_regions",
                  "native_overworld": {"type": "minecraft:multi_noise", "preset": "minecraft:overworld"},
                  "pine_forest": "b7_biomes:pine_forest",
                  "burnt_forest": "b7_biomes:burnt_forest",
                  "desert": "b7_biomes:desert",
                  "snow": "b7_biomes:snow",
                  "radioactive_wasteland": "b7_biomes:radioactive_wasteland"
                }
              }
            }
            """;

    @Test
    void plansCapitalsSettlementsAndTheNaturalCityField() {
        OnHost.runAlone(getClass(), "plansCapitalsSettlementsAndTheNaturalCityFieldOnHost");
    }

    static CompoundTag saved(Path world, String name) throws Exception {
        return NbtIo.readCompressed(world.resolve("data/b7_cities/" + name + ".dat"), NbtAccounter.unlimitedHeap())
                .m_128469_("data");
    }

    static void plansCapitalsSettlementsAndTheNaturalCityFieldOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-five-biomes");
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-seed=" + SEED + "\n");
        Path pack = dir.resolve("world/datapacks/dtc_overworld");
        Files.createDirectories(pack.resolve("data/minecraft/dimension"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"DTC overworld\"}}");
        Files.writeString(pack.resolve("data/minecraft/dimension/overworld.json"), OVERWORLD);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        BlockPos spawn = server.m_129783_().m_220360_();
        Host.console(server, "stop", out);
        Path world = dir.resolve("world");

        CapitalLayout capitals = CapitalPlan.CODEC.parse(NbtOps.INSTANCE, saved(world, "capital_plan"))
                .getOrThrow(false, message -> { }).layout();
        assertEquals(SEED, capitals.worldSeed());
        List<String> ids = capitals.anchors().stream().map(anchor -> anchor.id().toString()).toList();
        assertEquals(List.of("b7_cities:capital/pine_forest", "b7_cities:capital/burnt_forest", "b7_cities:capital/desert",
                "b7_cities:capital/snow", "b7_cities:capital/radioactive_wasteland"), ids);
        for (int i = 0; i < capitals.anchors().size(); i++) {
            for (int j = i + 1; j < capitals.anchors().size(); j++) {
                BlockPos a = capitals.anchors().get(i).position();
                BlockPos b = capitals.anchors().get(j).position();
                double distance = Math.hypot(a.m_123341_() - b.m_123341_(), a.m_123343_() - b.m_123343_());
                assertTrue(distance >= 1536, ids.get(i) + " and " + ids.get(j) + " are " + distance + " apart");
            }
        }
        // No terraced city: the fresh world starts flat primary and lands at the planned arrival of the first capital.
        BlockPos arrival = capitals.anchors().get(0).position();
        assertTrue(Math.hypot(spawn.m_123341_() - arrival.m_123341_(), spawn.m_123343_() - arrival.m_123343_()) < 256,
                spawn + " is far from " + arrival);

        assertTrue(Files.size(world.resolve("data/b7_cities/capital_settlement_plan.dat")) > 0);

        NaturalCityField field = NaturalCityField.CODEC.parse(NbtOps.INSTANCE, saved(world, "natural_city_field"))
                .getOrThrow(false, message -> { });
        assertEquals(SEED, field.worldSeed());
        assertEquals(capitals.catalogRootSha256(), field.catalogRootSha256());
        assertEquals(1280, field.policy().cellSizeBlocks());
    }
}
