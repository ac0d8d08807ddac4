/*
 * Starts one V4 world with seed 42 in BeforeAll, directly through Host.start in the test's own
 * class loader, and stops it in AfterAll only if the start produced a server. The tests probe that
 * shared world: the generator type, the trader chain and catalog epoch, roads and road signs at
 * the pine capital, gateway contracts, river ground, feature reservations, gateway columns,
 * undergrowth, V5 town streets and fillers, and the water command and supply provider. Several
 * tests load chunks on demand before reading them, so blocks are counted after generation has run.
 * The helpers count blocks in boxes, prepare a grass column and build a features-step region.
 * Blocks a test places stay in the world for the tests that follow.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ixnovik.cities.city.materialization.v4.B7TreeFallback;
import com.ixnovik.cities.city.materialization.v4.DtcV4DynamicTrees;
import com.ixnovik.cities.city.terrain.v4.DtcV4FeatureReservationSession;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;
import com.ixnovik.cities.water.WaterSupplyRegion;
import com.ixnovik.cities.water.WaterSupplyService;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentCityGatewaySet;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlockEntity;
import de.calsator.world.port201.Attachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.block.DtcStumpBlock;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraftforge.fml.InterModComms;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A new world of the pack's V4 world type starts to the end: the capitals' trader provider binds against the
 * overworld's worldgen context (pinned to the live catalog epoch, though the V4 generator is not Settlements' own),
 * and the spawn chunks, inside the pine capital's protection footprint (seed 42), are generated through the bound
 * V4 materialization: the road corridor is written into them where the capital lets it through, and a column the
 * capital reserves outside every gateway approach is left without road; the V5 towns' chunks, generated on demand,
 * hold their streets and open ground, and the towns with their catalog's waterworks and treatment plant are water
 * supply regions. The tests share the one started world.
 *
 * <p>The body runs in the test JVM's own loader (the host's, over the part's jar), not through {@link OnHost}: the
 * trader provider binds only once the radar mixin's config plugin reports it applied, and that plugin is loaded once
 * per JVM, in this loader, so in a loader of OnHost's the provider would never bind.
 */
class CitiesV4SpawnTest {
    /**
     * Stays null if startV4World fails; stopV4World checks for that before sending stop.
     */
    private static HostServer server;
    private static PrintStream out;
    /**
     * Captures all console output; answersTheWaterCommand reads only what follows a length it
     * recorded.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    @BeforeAll
    static void startV4World() throws Exception {
        Path dir = Files.createTempDirectory("cities-v4-spawn");
        // The game directory property is set to the temp directory before the host starts.
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=42\n");
        out = new PrintStream(CONSOLE, true, StandardCharsets.UTF_8);
        server = Host.start(dir, dir.resolve("world"), out);
        // When the server is null, the whole console output becomes the failure message.
        assertNotNull(server, CONSOLE::toString);
    }

    @AfterAll
    static void stopV4World() {
        if (server != null) {
            Host.console(server, "stop", out);
        }
    }

    @Test
    void aV4WorldStartsAndItsCapitalSpawnChunksHoldTheMaterializedCorridor() {
        ServerLevel overworld = server.game().m_129783_();
        // The overworld's chunk generator must be the DTC V4 one, so the remaining checks run
        // against V4 generation.
        assertInstanceOf(DtcV4ChunkGenerator.class, overworld.m_7726_().m_8481_());
        // The planned trader chain must hold five traders, and the overworld's catalog context
        // must require the runtime assets of the current candidate epoch.
        assertEquals(5, CitiesNativeTraderProvider.plannedChain(server.game()).orElseThrow().traders().size());
        assertEquals(DtcAnalysisEpochStore.get().state().candidate().orElseThrow().runtimeAssets(),
                RuntimeCatalogContexts.get().require(overworld).runtimeAssets());

        // chunk 0,0: the corridor's asphalt lies on the capital's ground
        assertTrue(roadBlocks(overworld, 0, 15, 0, 15) > 0, "no road in spawn chunk 0,0");
        // chunk -2,-1 holds road; the columns just behind the west gateway's exit (x 40), which the capital reserves
        // outside every gateway approach, hold none
        assertTrue(roadBlocks(overworld, -32, -17, -16, -1) > 0, "no road in spawn chunk -2,-1");
        // The box is five columns by five and spans heights 40 to 119; a single b7_roads block
        // anywhere in it fails the check.
        assertEquals(0, roadBlocks(overworld, 41, 45, -2, 2));
    }

    /**
     * The signs the roads plan at a capital's road end stand in its gateway approach, beside the road: the
     * city-limits sign and the road-works notice 40 and 48 blocks out of the pine capital's west gateway, one on
     * each side, each with its block entity. The chunks 0,0 and -1,0 hold the road pieces that write them.
     */
    @Test
    void theSignsAtACapitalsRoadEndStand() {
        ServerLevel overworld = server.game().m_129783_();
        // Loading chunks 0,0 and -1,0 makes the road pieces that write the signs run before the
        // blocks are read.
        overworld.m_6325_(0, 0);
        overworld.m_6325_(-1, 0);
        for (BlockPos master : List.of(new BlockPos(0, 82, 8), new BlockPos(-8, 82, -7))) {
            // Each master position must hold a RoadSignBlock and a RoadSignBlockEntity; the
            // position is the failure message.
            assertInstanceOf(RoadSignBlock.class, overworld.m_8055_(master).m_60734_(), master::toString);
            assertInstanceOf(RoadSignBlockEntity.class, overworld.m_7702_(master), master::toString);
        }
    }

    /**
     * The roads' legacy V4 plan binds to the capitals' gateways: every capital's contract is published beside the
     * gateway index, so the current gateway set resolves with all five.
     */
    @Test
    void theCapitalsGatewayContractsArePublishedSoTheRoadsGatewaySetResolves() {
        // An unresolved gateway set is an empty Optional, which fails here through orElseThrow
        // rather than an assertion.
        CurrentCityGatewaySet set = CurrentCityGatewaySet.resolve(server.game().m_129783_()).orElseThrow();
        assertEquals(5, set.index().cities().size());
        // Every indexed city must have a published contract; the failing city's id is the message.
        set.index().cities().forEach(city -> assertTrue(set.contract(city.cityId()).isPresent(), city.cityId()));
    }

    /**
     * The river ground pass runs where the V4 generator builds a chunk's surface: the first river chunk near the
     * spawn (seed 42), once generated, carries its river ground.
     */
    @Test
    void aV4ChunkAtARiverCarriesItsRiverGround() {
        ServerLevel overworld = server.game().m_129783_();
        // The biome source and the sampler come from the chunk source's generator and random
        // state.
        var source = overworld.m_7726_().m_8481_().m_62218_();
        var sampler = overworld.m_7726_().m_214994_().m_224579_();
        // Every second chunk from -48 to 48 on both axes is probed, sampling the source at cx*4+2,
        // 16, cz*4+2; cx -48 gives -190 and cx 0 gives 2.
        for (int cz = -48; cz <= 48; cz += 2) {
            for (int cx = -48; cx <= 48; cx += 2) {
                // The first sample that m_203565_ matches to Biomes.f_48208_ picks the chunk,
                // which is then loaded and must carry the river ground attachment.
                if (source.m_203407_(cx * 4 + 2, 16, cz * 4 + 2, sampler).m_203565_(Biomes.f_48208_)) {
                    assertNotNull(Attachments.getExistingDataOrNull(overworld.m_6325_(cx, cz),
                            DtcRiverGroundAttachments.GROUND), "no river ground in chunk " + cx + "," + cz);
                    // Only the first matching chunk is checked, and the test ends there.
                    return;
                }
            }
        }
        // Reached only when no sampled chunk matched.
        fail("no river near the spawn");
    }

    /**
     * The biomes' rare stump, a configured feature that is not the cities' own, placed through the game's
     * ConfiguredFeature.place in a features-step region of the V4 overworld, on the same prepared ground: in a
     * column the capital reserves the write is refused, in a column outside every reservation the stump stands.
     */
    @Test
    void aForeignConfiguredFeatureMayNotWriteIntoAReservedV4Column() {
        ServerLevel overworld = server.game().m_129783_();
        DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) overworld.m_7726_().m_8481_();
        // The stump is looked up by b7_biomes:rare_stump in the server's registry access, so the
        // game's own configured feature is placed.
        ConfiguredFeature<?, ?> stump = overworld.m_9598_().m_175515_(Registries.f_256911_)
                .m_7745_(new ResourceLocation("b7_biomes", "rare_stump"));
        // Column 8,8 must be blocked for foreign features; the free column is found by stepping x
        // by 16, one chunk at a time, until the session stops blocking it.
        int reservedX = 8;
        int reservedZ = 8;
        assertTrue(DtcV4FeatureReservationSession.blocksForeignFeatureAt(generator, reservedX, reservedZ));
        int freeX = reservedX;
        while (DtcV4FeatureReservationSession.blocksForeignFeatureAt(generator, freeX, reservedZ)) {
            freeX += 16;
        }

        // Both placements get a features-step region around their column and freshly prepared
        // ground, so the reservation is the only difference between them.
        WorldGenRegion reservedRegion = featuresRegion(overworld, reservedX, reservedZ);
        BlockPos reserved = preparedGround(overworld, reservedX, reservedZ);
        // Both placements use a random seeded with 1; in the reserved column the place call must
        // return false, and the block at the position must still satisfy m_60795_.
        assertFalse(stump.m_224953_(reservedRegion, generator, RandomSource.m_216335_(1L), reserved));
        assertTrue(overworld.m_8055_(reserved).m_60795_(), "the stump was written into the reserved column");

        WorldGenRegion freeRegion = featuresRegion(overworld, freeX, reservedZ);
        BlockPos free = preparedGround(overworld, freeX, reservedZ);
        // In the free column the same call must succeed and leave a DtcStumpBlock at the position.
        assertTrue(stump.m_224953_(freeRegion, generator, RandomSource.m_216335_(1L), free));
        assertInstanceOf(DtcStumpBlock.class, overworld.m_8055_(free).m_60734_());
    }

    /**
     * Each capital's protection footprint leaves the column just beyond each of its gateways free for the road that
     * meets it, north and south as east and west; only the pine capital's spawn column beyond its west gateway is
     * kept.
     */
    @Test
    void theColumnsJustBeyondTheCapitalsGatewaysStayFree() {
        // The regional plan comes from the bound V4 terrain, and each anchor capital is paired
        // with the protection zone of the same stable id.
        MandatoryCapitalRegionsV4 plan = DtcCities.findBoundV4Terrain(server.game().m_129783_()).orElseThrow()
                .regionalPlan();
        for (MandatoryCapitalRegionsV4.CapitalRegion capital : plan.anchors()) {
            MandatoryCapitalRegionsV4.ProtectionZone zone = plan.protectionZones().stream()
                    .filter(candidate -> candidate.stableId().equals(capital.stableId())).findFirst().orElseThrow();
            for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : capital.gateways()) {
                MandatoryCapitalRegionsV4.Bounds strip = gateway.bounds();
                // The probed column lies one block outside the gateway strip, past maxX for EAST,
                // before minX for WEST, past maxZ for SOUTH or before minZ for NORTH, with the
                // other axis at the capital's centre; a WEST strip with minX 41 would give x 40.
                int x = switch (gateway.direction()) {
                    case EAST -> strip.maxX() + 1;
                    case WEST -> strip.minX() - 1;
                    default -> capital.centerX();
                };
                int z = switch (gateway.direction()) {
                    case SOUTH -> strip.maxZ() + 1;
                    case NORTH -> strip.minZ() - 1;
                    default -> capital.centerZ();
                };
                // The capital's spawn column is exempt, so a gateway column that coincides with it
                // is not checked.
                if (x != capital.spawnX() || z != capital.spawnZ()) {
                    assertFalse(zone.contains(x, z),
                            capital.stableId() + " reserves the column beyond its " + gateway.direction() + " gateway");
                }
            }
        }
    }

    /**
     * An undergrowth site (the pine forest's oak undergrowth) grows its bush, one or two blocks high, through the
     * plain-block stand-in on ground with two free blocks above it.
     */
    @Test
    void anUndergrowthSiteGrowsItsBush() {
        ServerLevel overworld = server.game().m_129783_();
        // The site is the block under the prepared ground, and the bush must then occupy the
        // position above it, checked against Blocks.f_49999_.
        BlockPos base = preparedGround(overworld, 24, 24);
        assertTrue(B7TreeFallback.grow(overworld, new DtcV4DynamicTrees.Site(base.m_7495_(),
                "dynamictrees:oak_undergrowth", 2, Direction.NORTH, 7L)), "the undergrowth bush was not grown");
        assertTrue(overworld.m_8055_(base).m_60713_(Blocks.f_49999_));
    }

    /**
     * The pine capital's V5 town (seed 42) writes its street net at the town's ground where the program writes
     * a town chunk: asphalt (gray concrete) in the chunks before the town's waterworks.
     */
    @Test
    void aV5TownChunkIsWrittenWithItsStreets() {
        // With fromAbove and toAbove both 0, only the layer at gate y minus 1 is searched.
        assertTrue(nearThePineWaterworks(0, 0, Blocks.GRAY_CONCRETE) > 0, "no asphalt at the town's ground");
    }

    /**
     * The same chunks get the town's open ground (V5Decor): the workshops' light gray walls or the fields'
     * farmland of the fillers, which no other writer places.
     */
    @Test
    void aV5TownChunkIsWrittenWithItsOpenGround() {
        // Six layers from gate y minus 1 to gate y plus 4 are searched, and either block kind
        // counts.
        assertTrue(nearThePineWaterworks(0, 5, Blocks.LIGHT_GRAY_CONCRETE, Blocks.FARMLAND) > 0,
                "no filler of the town was written");
    }

    /**
     * The V5 towns that place a waterworks and a treatment plant from the catalog are water supply regions:
     * /dtcwater lists them, and the supply provider the survival mod gets answers clean water inside the pine town.
     */
    @Test
    @SuppressWarnings("unchecked")
    void answersTheWaterCommand() {
        // The reply is cut at this length so only text after the command is searched; the same
        // offset is used again for the player's status below.
        int before = CONSOLE.toString(StandardCharsets.UTF_8).length();
        Host.console(server, "dtcwater list", out);
        String reply = CONSOLE.toString(StandardCharsets.UTF_8).substring(before);
        assertTrue(reply.contains(" - b7_cities:capital/pine_forest (PINE_FOREST): sauberes Wasser"), reply);
        WaterSupplyRegion.Facility gate = pineRegion().waterworks();
        // The provider is read back from the InterModComms messages sent to the water service's
        // target and method, and its supplier is cast to a function from level and position to
        // status text.
        BiFunction<ServerLevel, BlockPos, String> supply = (BiFunction<ServerLevel, BlockPos, String>) InterModComms
                .getMessages(WaterSupplyService.IMC_TARGET, WaterSupplyService.IMC_METHOD::equals)
                .findFirst().orElseThrow().getMessageSupplier().get();
        // At the waterworks gate the answer is the status clean, then a bar, then the region id.
        assertEquals("clean|b7_cities:capital/pine_forest",
                supply.apply(server.game().m_129783_(), new BlockPos(gate.gateX(), gate.y(), gate.gateZ())));
        // a player standing at the waterworks gets his region's status
        for (String line : List.of("join Walter", "op Walter",
                "tp Walter " + gate.gateX() + " " + gate.y() + " " + gate.gateZ(), "as Walter dtcwater")) {
            Host.console(server, line, out);
        }
        String status = CONSOLE.toString(StandardCharsets.UTF_8).substring(before);
        assertTrue(status.contains("[to Walter] [DTC Wasser] Region b7_cities:capital/pine_forest · Wasserwerk läuft"),
                status);
        // The player leaves, so the shared world holds no player from this test afterwards.
        Host.console(server, "leave Walter", out);
    }

    /**
     * Finds the pine capital's water region by its id; orElseThrow fails if that region is not
     * registered.
     */
    private static WaterSupplyRegion pineRegion() {
        return WaterSupplyService.regions(server.game()).stream()
                .filter(region -> region.regionId().equals("b7_cities:capital/pine_forest")).findFirst().orElseThrow();
    }

    /**
     * Blocks of the given kinds in the five by five chunks around the pine town's waterworks gate (generated here),
     * from the given height above the town's ground to the other.
     */
    private static int nearThePineWaterworks(int fromAbove, int toAbove, Block... kinds) {
        ServerLevel level = server.game().m_129783_();
        WaterSupplyRegion.Facility gate = pineRegion().waterworks();
        int count = 0;
        // gateX >> 4 is the gate's chunk and floors negative values; gateX -20 gives chunk -2, so
        // chunks -4 to 0 are scanned.
        for (int chunkX = (gate.gateX() >> 4) - 2; chunkX <= (gate.gateX() >> 4) + 2; chunkX++) {
            for (int chunkZ = (gate.gateZ() >> 4) - 2; chunkZ <= (gate.gateZ() >> 4) + 2; chunkZ++) {
                // Each chunk is loaded before it is read, so its generation, town writing
                // included, has already run.
                level.m_6325_(chunkX, chunkZ);
                for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
                    for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
                        // Heights are taken relative to gate y minus 1, and fromAbove and toAbove
                        // are both inclusive.
                        for (int y = gate.y() - 1 + fromAbove; y <= gate.y() - 1 + toAbove; y++) {
                            BlockState state = level.m_8055_(new BlockPos(x, y, z));
                            // A block counts once if it matches any of the given kinds.
                            count += java.util.Arrays.stream(kinds).anyMatch(state::m_60713_) ? 1 : 0;
                        }
                    }
                }
            }
        }
        return count;
    }

    /** Grass under two blocks of air on top of the column, where a stump may stand; the position above the grass. */
    private static BlockPos preparedGround(ServerLevel level, int x, int z) {
        // The heightmap's WORLD_SURFACE value is the position returned; the block under it is set
        // to Blocks.f_50440_, and it and the block above are set to Blocks.f_50016_, all with flag
        // 2.
        BlockPos top = new BlockPos(x, level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z), z);
        level.m_7731_(top.m_7495_(), Blocks.f_50440_.m_49966_(), 2);
        level.m_7731_(top, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(top.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
        return top;
    }

    /** The region the features step places in: the chunk of the column amid its eight neighbours (loaded). */
    private static WorldGenRegion featuresRegion(ServerLevel level, int x, int z) {
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        List<ChunkAccess> chunks = new ArrayList<>();
        // The nine chunks are added row by row, z outer and x inner, so the column's own chunk is
        // fifth, at the centre of the list.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                chunks.add(level.m_6325_(chunkX + dx, chunkZ + dz));
            }
        }
        return new WorldGenRegion(level, chunks, ChunkStatus.f_62322_, -1);
    }

    /** Blocks of b7_roads in the box (inclusive block coordinates) between heights 40 and 120. */
    private static int roadBlocks(ServerLevel level, int minX, int maxX, int minZ, int maxZ) {
        // Blocks count by their registry namespace b7_roads, so any block of that mod matches;
        // heights run from 40 inclusive to 120 exclusive.
        int count = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = 40; y < 120; y++) {
                    if ("b7_roads".equals(BuiltInRegistries.BLOCK.m_7981_(
                            level.m_8055_(new BlockPos(x, y, z)).m_60734_()).m_135827_())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
