/*
 * Runs one shared server for the whole class through Host, with seed 1 and no DTC world type. The
 * server is started in @BeforeAll and stopped in @AfterAll, and each step goes through OnHost by
 * method name. The tests check four things: that structure profiles and templates reached READY,
 * that the legacy planner refuses an assembler, that RoadSignWriter places a board whose block
 * entity saves, loads and is removed with it, and that RoadWorksSite layouts are seeded and point
 * at a loot table the server holds. Every body reads the static server field, so startServer must
 * have run first.
 */
package com.ixnovik.roadnetwork.corridor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.materialization.runtime.ProductionCurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.runtime.ReusableStructureTemplateReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureProfileReloadListener;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlockEntity;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * b7_roads on the host: one server for the class, started as the README's start does (a world without the DTC
 * world type) and driven as the game does. Each test runs its body in the part's loader ({@link OnHost}).
 */
class RoadsOnHostTest {
    private static HostServer server;
    /**
     * Collects all server output; a failed start prints it as the failure message.
     */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    private static final PrintStream OUT = new PrintStream(CONSOLE, true, StandardCharsets.UTF_8);

    @BeforeAll
    static void start() {
        // The body is named by a string, so renaming startServer requires changing this literal
        // too.
        OnHost.run(RoadsOnHostTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        OnHost.run(RoadsOnHostTest.class, "stopServer");
    }

    static void startServer() throws Exception {
        Path dir = Files.createTempDirectory("b7-roads");
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-seed=1\n");
        server = Host.start(dir, dir.resolve("world"), OUT);
        // A null server fails the start with the console text as its message.
        assertNotNull(server, () -> CONSOLE.toString(StandardCharsets.UTF_8));
    }

    static void stopServer() {
        // The guard keeps a failed start from also failing @AfterAll, and clearing the field
        // prevents a second stop.
        if (server != null) {
            Host.console(server, "stop", OUT);
            server = null;
        }
    }

    private static ServerLevel level() {
        return server.game().m_129783_();
    }

    @Test
    void structureConnectionProfilesAndTemplatesLoadWithTheData() {
        OnHost.run(getClass(), "profilesAndTemplatesLoaded");
    }

    static void profilesAndTemplatesLoaded() {
        StructureProfileReloadListener.Status profiles = DtcRoadNetwork.structureProfileStatus();
        // On failure, the message carries the failure code and detail of the profile load.
        assertEquals(StructureProfileReloadListener.Phase.READY, profiles.phase(), profiles.failureCode() + " " + profiles.detail());
        List<StructureConnectionProfile> loaded = profiles.snapshot().orElseThrow().profiles();
        assertTrue(loaded.stream().anyMatch(p -> p.structureId().equals(ResourceId.of("minecraft:village_plains"))),
                loaded::toString);
        // Every discovered resource must have become a profile, so none was dropped without
        // notice.
        assertEquals(profiles.discoveredResources(), loaded.size());

        ReusableStructureTemplateReloadListener.Status templates = DtcRoadNetwork.structureTemplateStatus();
        assertEquals(ReusableStructureTemplateReloadListener.Phase.READY, templates.phase(), templates.detail());
        assertTrue(DtcRoadNetwork.structureResourceSnapshots().accepted());
    }

    @Test
    void corridorModeKeepsTheLegacyPlannerOff() {
        OnHost.run(getClass(), "legacyPlannerOff");
    }

    static void legacyPlannerOff() {
        // With Cities present and no config file, corridor mode is on and the legacy planner takes no assembler.
        assertFalse(DtcRoadNetwork.bindCurrentRoadPlanRevisionAssembler(ProductionCurrentRoadPlanRevisionAssembler.INSTANCE));
    }

    @Test
    void aPlannedSignStandsBesideTheRoadAndKeepsItsContent() {
        OnHost.run(getClass(), "signWritten");
    }

    /** A column (x, z) near spawn where {@code width} columns along +z are dry land of one height. */
    private static int[] dryRun(ServerLevel level, int width) {
        // Scans a 48 by 48 area around the origin, x before z, and returns the first fit, so one
        // world always yields the same site.
        for (int x = -24; x < 24; x++) {
            for (int z = -24; z < 24; z++) {
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                boolean dry = true;
                for (int i = 0; i < width && dry; i++) {
                    // A column counts only when its WORLD_SURFACE and OCEAN_FLOOR heights agree,
                    // so nothing such as water lies above the floor; all width columns must also
                    // share the first column's height.
                    dry = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z + i) == top
                            && level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z + i) == top;
                }
                if (dry) {
                    return new int[]{x, z};
                }
            }
        }
        // Fails the test rather than placing the board on uneven or wet ground.
        throw new AssertionError("no dry land near spawn");
    }

    static void signWritten() {
        ServerLevel level = level();
        RoadSignContent content = RoadSignContent.board(RoadSignContent.Style.DIRECTION, List.of(
                new RoadSignContent.Row("Beta", "", B7Schild.distance(900), RoadSignContent.Arrow.STRAIGHT)));
        // Beside a road running north-south four blocks to the west: the board stands on dry ground, facing west.
        int[] site = dryRun(level, content.width());
        int x = site[0];
        int z = site[1];
        int ground = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        // The master block sits three blocks above the ground at the found column, facing west.
        RoadSignPlanner.Footprint footprint = new RoadSignPlanner.Footprint(x, z, ground + 3, Direction.WEST, 0F);

        // The column callback answers false everywhere, and the level's two height limits are
        // narrowed by one block at the bottom and two at the top.
        assertTrue(RoadSignWriter.place(level, footprint, content, (bx, bz) -> false, level.m_141937_() + 1,
                level.m_151558_() - 2));

        BlockPos master = new BlockPos(x, ground + 3, z);
        RoadSignBlockEntity entity = (RoadSignBlockEntity) level.m_7702_(master);
        assertNotNull(entity);
        assertEquals(content, entity.content());
        Set<BlockPos> parts = entity.boardParts();
        // One part per board cell, width times height.
        assertEquals(content.width() * content.height(), parts.size());
        for (BlockPos part : parts) {
            // Every cell must fail the same state check that every cell passes once the master is
            // removed at the end.
            assertFalse(level.m_8055_(part).m_60795_(), "board cell " + part);
        }
        // Posts reach down to the ground.
        assertEquals(RoadSignBlocks.ROAD_SIGN_POST.get(), level.m_8055_(master.m_7495_()).m_60734_());

        // Saved and loaded as the chunk does.
        CompoundTag saved = entity.m_187482_();
        // A new entity at the master position loads the saved tag, as a chunk load would, and must
        // come back with equal content.
        RoadSignBlockEntity loaded = new RoadSignBlockEntity(master, level.m_8055_(master));
        loaded.m_142466_(saved);
        assertEquals(content, loaded.content());
        // German readers see the German distance, others the English one.
        assertEquals("0,9 km", loaded.content(true).rows().get(0).distance());
        assertEquals("0.9 km", loaded.content(false).rows().get(0).distance());

        // Removing the master takes the whole board with it.
        level.m_7471_(master, false);
        // Every board part, not only the master, must be gone afterwards.
        for (BlockPos part : parts) {
            assertTrue(level.m_8055_(part).m_60795_(), "left over " + part);
        }
    }

    @Test
    void theRoadWorksSceneIsSeededAndItsBarrelHoldsTheServedLootTable() {
        OnHost.run(getClass(), "roadWorks");
    }

    private static List<String> scene(RoadWorksSite.Site site) {
        List<String> cells = new java.util.ArrayList<>();
        // Flattens props and bed cells into strings, so two layouts compare by their content.
        site.props().forEach(p -> cells.add(p.x() + "," + p.z() + " " + p.block() + " " + p.loot()));
        site.bed().forEach(c -> cells.add(c[0] + "," + c[1] + " bed " + c[2]));
        return cells;
    }

    static void roadWorks() {
        CorridorNetwork network = new CorridorNetworkPlanner(
                Gelaende.zweiStaedte(5L, Gelaende.terrain((x, z) -> 64, 0, 0))).plan();
        CorridorNetwork.Corridor works = network.corridors().stream().filter(CorridorNetwork.Corridor::construction)
                .findFirst().orElseThrow();

        RoadWorksSite.Site site = RoadWorksSite.layout(works, 5L);
        // The same corridor and seed give the same scene, while seed 6 must give another one, so
        // the layout depends on the seed.
        assertEquals(scene(site), scene(RoadWorksSite.layout(works, 5L)));
        assertFalse(scene(site).equals(scene(RoadWorksSite.layout(works, 6L))));
        CorridorNetwork.Sample end = works.samples().get(works.samples().size() - 1);
        // The site ends at the x of the stub's last sample.
        assertEquals(end.x(), site.endX(), 1e-9);

        // The first prop that carries loot is taken as the barrel.
        RoadWorksSite.Prop barrel = site.props().stream().filter(p -> !p.loot().isEmpty()).findFirst().orElseThrow();
        assertEquals("minecraft:barrel", barrel.block());
        assertEquals(RoadWorksSite.LOOT_TABLE, barrel.loot());
        // The loot table id must resolve on the running server to something other than
        // LootTable.EMPTY, so the data shipped with the server holds it.
        assertFalse(server.game().m_278653_().m_278676_(new ResourceLocation(barrel.loot())).equals(LootTable.EMPTY));
    }
}
