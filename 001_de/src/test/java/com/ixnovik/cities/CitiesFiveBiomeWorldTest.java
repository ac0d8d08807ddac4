/*
 * Starts a dedicated host in a temporary directory whose world datapack replaces the overworld
 * dimension, then checks the live server and, after stopping it, the saved plans. The host must be
 * stopped before the NBT files under data/b7_cities are read, and naturalCityChunks runs in
 * between while chunks can still be requested. The seed and five capital ids must agree between
 * the gateway publication, the capital plan and the natural-city field; the natural-city check
 * compares DTC's per-chunk decisions with Lost Cities' BuildingInfo for the same chunks.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.persistence.CapitalPlan;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlan;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import com.ixnovik.cities.natural.model.NaturalCity;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import mcjty.lostcities.LostCitiesImp;
import mcjty.lostcities.api.LostCityEvent;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.DimensionInfo;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.street.PlannedRoadType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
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
 * datapack): at Overworld load the five capitals are planned, the capital settlements laid out and the
 * natural-city field pinned, each persisted in the world. Lost Cities is bound to the Overworld once its
 * mixins are in place, and the fresh world's spawn is set at a capital. Lost Cities' feature then builds the chunks
 * of a natural city as DTC decided them.
 */
class CitiesFiveBiomeWorldTest {
    /**
     * Written into server.properties and expected back in the saved capital plan and natural-city
     * field.
     */
    private static final long SEED = 3027343486726543386L;
    /**
     * Dimension JSON written as data/minecraft/dimension/overworld.json in the world datapack; the
     * five region keys match the capital ids asserted below.
     */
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
        // The test body runs through OnHost.runAlone, looked up by method name, so it must stay
        // static and keep this exact name.
        OnHost.runAlone(getClass(), "plansCapitalsSettlementsAndTheNaturalCityFieldOnHost");
    }

    static CompoundTag saved(Path world, String name) throws Exception {
        // The file is read as compressed NBT and only its "data" child is passed to the codecs.
        return NbtIo.readCompressed(world.resolve("data/b7_cities/" + name + ".dat"), NbtAccounter.unlimitedHeap())
                .m_128469_("data");
    }

    /**
     * On chunks of the first natural city: generating a chunk DTC materializes places the native Lost
     * Cities feature there (its placed feature masked by DTC's decisions); the chunk's characteristics are DTC's
     * (building, style, road type), the building's floors stand in the world, written under the native feature's
     * write scope; a chunk outside every city that Lost Cities itself would make a city is suppressed.
     */
    static void naturalCityChunks(HostServer server) {
        ServerLevel overworld = server.game().m_129783_();
        NaturalCityMaterializationSessions.Binding decisions =
                NaturalCityMaterializationSessions.INSTANCE.binding(server.game()).orElseThrow();
        NaturalCity city = null;
        // Samples a grid from -160 to 160 in steps of 8 and keeps the first decision that has a
        // city; the loop conditions stop both loops once one is found.
        for (int x = -160; x <= 160 && city == null; x += 8) {
            for (int z = -160; z <= 160 && city == null; z += 8) {
                city = decisions.decisionFor(x, z).city().orElse(null);
            }
        }
        assertTrue(city != null, "no natural city near the origin");
        // reach and the anchor are in chunks: a radius of 200 blocks gives reach 12, and anchor x
        // -17 floors to chunk -2, so the scan covers a 25 by 25 square.
        int reach = city.radiusBlocks() / 16;
        int anchorX = Math.floorDiv(city.anchor().x(), 16);
        int anchorZ = Math.floorDiv(city.anchor().z(), 16);
        NaturalCityChunkDecision building = null;
        NaturalCityChunkDecision street = null;
        for (int x = anchorX - reach; x <= anchorX + reach && (building == null || street == null); x++) {
            for (int z = anchorZ - reach; z <= anchorZ + reach && (building == null || street == null); z++) {
                NaturalCityChunkDecision decision = decisions.decisionFor(x, z);
                Optional<NaturalCityChunkDecision.Materialization> form = decision.materialization();
                // The else keeps one decision from serving as both examples; the scan ends as soon
                // as both are found.
                if (building == null && form.filter(NaturalCityChunkDecision.Materialization::usesBuildingPart).isPresent()) {
                    building = decision;
                } else if (street == null && form.filter(NaturalCityChunkDecision.Materialization.STREET::equals).isPresent()) {
                    street = decision;
                }
            }
        }
        assertTrue(building != null && street != null, "no building and street chunk in " + city.id());
        // Lost Cities' own decision for a chunk, before the listeners change it.
        Map<ChunkPos, Boolean> lostCitiesCity = new HashMap<>();
        // The map is filled for every chunk whose characteristics event fires, so a key also shows
        // that Lost Cities decided that chunk at all.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LostCityEvent.CharacteristicsEvent.class,
                event -> lostCitiesCity.put(new ChunkPos(event.getChunkX(), event.getChunkZ()),
                        event.getCharacteristics().isCity));
        DimensionInfo dimension = LostCitiesImp.INSTANCE.getDimensionInfo(Level.f_46428_);

        ChunkPos buildingChunk = chunkOf(building);
        // The chunk is requested before getBuildingInfo is read, so the event above has fired for
        // it by the time it is checked.
        LevelChunk generated = overworld.m_6325_(buildingChunk.f_45578_, buildingChunk.f_45579_);
        BuildingInfo buildingInfo = BuildingInfo.getBuildingInfo(
                new ChunkCoord(Level.f_46428_, buildingChunk.f_45578_, buildingChunk.f_45579_), dimension);
        assertTrue(lostCitiesCity.containsKey(buildingChunk), "the native feature did not decide " + buildingChunk);
        assertTrue(buildingInfo.isCity && buildingInfo.hasBuilding);
        // The building and city style must be the ones DTC's decision assigned, compared as id
        // strings.
        assertEquals(building.assets().orElseThrow().buildingId(), buildingInfo.buildingType.getId().toString());
        assertEquals(building.assets().orElseThrow().cityStyleId(), buildingInfo.getCityStyle().getId().toString());
        assertEquals(PlannedRoadType.NONE, buildingInfo.plannedRoadType);
        // The floors the native feature wrote through its write scope are in the chunk.
        int planks = 0;
        int ground = buildingInfo.profile.GROUNDLEVEL;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Scans all 16 by 16 columns from ground level through the first floor type's
                // slice count; ground 71 and 6 slices test y from 71 to 76.
                for (int y = ground; y < ground + buildingInfo.floorTypes[0].getSliceCount(); y++) {
                    if (generated.m_8055_(new BlockPos(buildingChunk.m_45604_() + x, y, buildingChunk.m_45605_() + z))
                            .m_60713_(Blocks.f_50705_)) {
                        planks++;
                    }
                }
            }
        }
        assertTrue(planks > 0, "no floor of " + buildingInfo.buildingType.getId() + " in " + buildingChunk);

        ChunkPos streetChunk = chunkOf(street);
        overworld.m_6325_(streetChunk.f_45578_, streetChunk.f_45579_);
        BuildingInfo streetInfo = BuildingInfo.getBuildingInfo(
                new ChunkCoord(Level.f_46428_, streetChunk.f_45578_, streetChunk.f_45579_), dimension);
        assertTrue(streetInfo.isCity && !streetInfo.hasBuilding);
        // A street chunk has no building, and its road type must be SECONDARY.
        assertEquals(PlannedRoadType.SECONDARY, streetInfo.plannedRoadType);

        // Outside every city the mask keeps the native feature away, and a chunk Lost Cities would make a city
        // is none.
        for (int x = 64; ; x++) {
            if (decisions.decisionFor(x, 0).action() != NaturalCityChunkDecision.Action.OUTSIDE) {
                continue;
            }
            overworld.m_6325_(x, 0);
            assertTrue(!lostCitiesCity.containsKey(new ChunkPos(x, 0)), "the native feature was placed at " + x + ",0");
            BuildingInfo outside = BuildingInfo.getBuildingInfo(new ChunkCoord(Level.f_46428_, x, 0), dimension);
            if (lostCitiesCity.get(new ChunkPos(x, 0))) {
                assertTrue(!outside.isCity && !outside.hasBuilding && outside.plannedRoadType == PlannedRoadType.NONE);
                break;
            }
        }
    }

    private static ChunkPos chunkOf(NaturalCityChunkDecision decision) {
        return decision.chunk().map(chunk -> new ChunkPos(chunk.x(), chunk.z())).orElseThrow();
    }

    static void plansCapitalsSettlementsAndTheNaturalCityFieldOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-five-biomes");
        // Points the game directory at the temporary folder before the host starts, so nothing
        // touches a shared install.
        System.setProperty("fml.gameDir", dir.toString());
        // The seed is fixed here and read back from the saved data, tying the plans to this world.
        Files.writeString(dir.resolve("server.properties"), "level-seed=" + SEED + "\n");
        Path pack = dir.resolve("world/datapacks/dtc_overworld");
        Files.createDirectories(pack.resolve("data/minecraft/dimension"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"DTC overworld\"}}");
        Files.writeString(pack.resolve("data/minecraft/dimension/overworld.json"), OVERWORLD);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Server output goes to a buffer that log::toString later turns into the failure message
        // of the gateway assertion.
        PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        // Spawn is read while the server runs and checked against the capital plan after shutdown.
        BlockPos spawn = server.game().m_129783_().m_220360_();
        // The fresh flat-primary world publishes the gateways of its five flat capitals.
        assertEquals(List.of("b7_cities:capital/pine_forest", "b7_cities:capital/burnt_forest", "b7_cities:capital/desert",
                "b7_cities:capital/snow", "b7_cities:capital/radioactive_wasteland"),
                GatewayPublicationRuntimeReady.INSTANCE.current(server.game()).orElseThrow().generation().cityIds(),
                log::toString);
        naturalCityChunks(server);
        // Stopping the host before any saved file is read.
        Host.console(server, "stop", out);
        Path world = dir.resolve("world");

        CapitalLayout capitals = CapitalPlan.CODEC.parse(NbtOps.INSTANCE, saved(world, "capital_plan"))
                .getOrThrow(false, message -> { }).layout();
        assertEquals(SEED, capitals.worldSeed());
        List<String> ids = capitals.anchors().stream().map(anchor -> anchor.id().toString()).toList();
        assertEquals(List.of("b7_cities:capital/pine_forest", "b7_cities:capital/burnt_forest", "b7_cities:capital/desert",
                "b7_cities:capital/snow", "b7_cities:capital/radioactive_wasteland"), ids);
        // Every pair of the five anchors, ten pairs in all, must be at least 1536 blocks apart on
        // x and z; height is ignored.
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
        // Spawn must lie within 256 blocks horizontally of the first anchor, the pine forest
        // capital.
        assertTrue(Math.hypot(spawn.m_123341_() - arrival.m_123341_(), spawn.m_123343_() - arrival.m_123343_()) < 256,
                spawn + " is far from " + arrival);

        // Each persisted capital carries its flat border contract (planner revision 16).
        CapitalSettlementLayout settlements = CapitalSettlementPlan.CODEC.parse(NbtOps.INSTANCE,
                saved(world, "capital_settlement_plan")).getOrThrow(false, message -> { }).layout();
        assertEquals(16, settlements.plannerRevision());
        // Each capital needs a border contract, or orElseThrow fails, and requireExactCity is
        // called with that same capital.
        settlements.capitals().forEach(capital -> capital.borderContract().orElseThrow().requireExactCity(capital));

        NaturalCityField field = NaturalCityField.CODEC.parse(NbtOps.INSTANCE, saved(world, "natural_city_field"))
                .getOrThrow(false, message -> { });
        assertEquals(SEED, field.worldSeed());
        // The field must be built from the same capital catalog as the plan, shown by equal
        // catalog roots.
        assertEquals(capitals.catalogRootSha256(), field.catalogRootSha256());
        // The saved field must use natural-city cells of 1280 blocks.
        assertEquals(1280, field.policy().cellSizeBlocks());
    }
}
