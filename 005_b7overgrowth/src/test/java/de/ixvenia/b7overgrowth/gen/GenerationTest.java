/*
 * Starts a real host server once for the class and stages, on chunks of its level, what the city
 * writes: it paves a chunk's columns, records a matching Capture, runs Overgrow and DecorFix over
 * a region around the chunk and inspects the blocks. Helpers build the 3 by 3 chunk region, pave
 * and snapshot columns, and pack columns into longs. Captures are kept per thread and cleared
 * after each test, so a test sees only what it recorded itself. The last two tests go through the
 * cities mod's own passes and are skipped where the mixins do not apply.
 */
package de.ixvenia.b7overgrowth.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CityLitter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CityVegetation;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.ixvenia.b7overgrowth.B7Overgrowth;
import de.ixvenia.b7overgrowth.Pack;
import de.ixvenia.b7overgrowth.block.WeedsBlock;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import net.minecraftforge.host.mixin.HostMixins;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pass that runs after the city has written a chunk (the cities mod's current-chunk write, which b7_overgrowth's
 * binding mixin wraps): the city's vegetation pass has recorded the chunk's plan in {@link Capture}, then
 * {@link Overgrow} and {@link DecorFix} run over the chunk, on chunks the host generated around spawn.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GenerationTest {
    HostServer server;
    ServerLevel level;

    @BeforeAll
    void start(@TempDir Path dir) throws Exception {
        // The game folder property is set before the server starts.
        Pack.gameDir();
        server = Host.start(dir, dir.resolve("world"), Pack.OUT);
        // A null server means the start did not come up, and every test of the class then fails.
        assertNotNull(server, "the start was stopped");
        level = server.game().m_129783_();
    }

    @AfterAll
    void stop() {
        // Stops the server only if it started.
        if (server != null) {
            Host.console(server, "stop", Pack.OUT);
        }
    }

    @AfterEach
    void clear() {
        Capture.clear();
    }

    /** The context the city's write hands on: the region around the chunk, the chunk and its position. */
    DtcV4MaterializationSessions.CurrentChunkContext context(int cx, int cz) {
        // The nine chunks from (cx - 1, cz - 1) to (cx + 1, cz + 1), z outer and x inner, so the
        // requested chunk is the middle one.
        List<ChunkAccess> chunks = new ArrayList<>();
        for (int z = cz - 1; z <= cz + 1; z++) {
            for (int x = cx - 1; x <= cx + 1; x++) {
                chunks.add(level.m_6325_(x, z));
            }
        }
        WorldGenRegion region = new WorldGenRegion(level, chunks, ChunkStatus.f_62323_, 0);
        // The chunk handed on is fetched through the region, together with its ChunkPos.
        return new DtcV4MaterializationSessions.CurrentChunkContext(region, region.m_6325_(cx, cz),
                new ChunkPos(cx, cz));
    }

    /** As the city writes a sidewalk: stone bricks on the ground of each column, air above; the plan's writes. */
    static List<V4PineCitySurfacePlan.SurfaceWrite> pave(DtcV4MaterializationSessions.CurrentChunkContext ctx) {
        List<V4PineCitySurfacePlan.SurfaceWrite> writes = new ArrayList<>();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // The world-surface heightmap gives the first height above the ground, so minus
                // one is the top block; it is replaced by the paving, and three air blocks above
                // clear anything standing on it.
                int y = ctx.currentChunk().m_5885_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                int gx = ctx.minBlockX() + x;
                int gz = ctx.minBlockZ() + z;
                ctx.writeLevel().m_7731_(new BlockPos(gx, y, gz), Blocks.f_50222_.m_49966_(), 2);
                for (int up = 1; up <= 3; up++) {
                    ctx.writeLevel().m_7731_(new BlockPos(gx, y + up, gz), Blocks.f_50016_.m_49966_(), 2);
                }
                // One write per column, matching what was placed, so the capture describes exactly
                // the paved ground.
                writes.add(new V4PineCitySurfacePlan.SurfaceWrite(new CityBlockPoint(gx, y, gz),
                        Blocks.f_50222_.m_49966_(), V4PineCitySurfacePlan.V4SurfaceKind.STREET,
                        V4PineCitySurfacePlan.Layer.SURFACE, V4PineCitySurfacePlan.GroundRole.FIXED,
                        V4CityRoadPalette.SurfaceRole.SIDEWALK, "town/street"));
            }
        }
        return writes;
    }

    /** Every block of the chunk from the ground of its columns up to 4 above, by position. */
    static Map<BlockPos, BlockState> snapshot(DtcV4MaterializationSessions.CurrentChunkContext ctx,
            List<V4PineCitySurfacePlan.SurfaceWrite> writes) {
        // Keys the states of the ground and the four blocks above each written column, so two
        // snapshots are equal only when nothing in that range changed.
        Map<BlockPos, BlockState> out = new HashMap<>();
        for (V4PineCitySurfacePlan.SurfaceWrite w : writes) {
            for (int up = 0; up <= 4; up++) {
                BlockPos pos = new BlockPos(w.position().x(), w.position().y() + up, w.position().z());
                out.put(pos, ctx.writeLevel().m_8055_(pos));
            }
        }
        return out;
    }

    static long column(int x, int z) {
        // x goes in the high 32 bits and z in the low 32 bits, masked so a negative z does not
        // sign-extend over x; x = 1, z = -1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    @Test
    void afterTheCitysWriteTheSidewalkGrowsWeedsAndCracksAndDoorwaysStayBare() {
        var ctx = context(1, 1);
        var writes = pave(ctx);
        // the doorway clearance the litter pass hands on: columns 0..3 of the chunk's first row
        Set<Long> free = new HashSet<>();
        // Columns 0 to 3 of the chunk's first row (its lowest z) are marked litter-free.
        for (int x = 0; x < 4; x++) {
            free.add(column(ctx.minBlockX() + x, ctx.minBlockZ()));
        }
        Capture.record(new DtcV4CatalogTemplatePlan.ChunkKey(1, 1), DtcBiomeRole.PINE_FOREST, writes, List.of(),
                List.of(), free, false);
        // Overgrow reads the capture for this chunk, then DecorFix tidies what it left.
        Overgrow.run(ctx);
        DecorFix.run(ctx);

        int weeds = 0;
        int cracks = 0;
        for (V4PineCitySurfacePlan.SurfaceWrite w : writes) {
            BlockPos ground = new BlockPos(w.position().x(), w.position().y(), w.position().z());
            BlockState on = ctx.writeLevel().m_8055_(ground);
            BlockState above = ctx.writeLevel().m_8055_(ground.m_7494_());
            // Bare means still the paving with air directly above.
            boolean bare = on.m_60713_(Blocks.f_50222_) && above.m_60795_();
            if (free.contains(column(ground.m_123341_(), ground.m_123343_()))) {
                assertTrue(bare, "a doorway column stays bare: " + ground);
            }
            // Weeds count only where they sit on the unchanged paving.
            if (above.m_60713_(B7Overgrowth.WEEDS.get())) {
                weeds++;
                assertTrue(on.m_60713_(Blocks.f_50222_), "weeds grow on the paving");
            }
            // Either of the two cracked paving blocks counts, and nothing may grow on a crack.
            if (on.m_60713_(Blocks.f_50223_) || on.m_60713_(Blocks.f_50224_)) {
                cracks++;
                assertTrue(above.m_60795_(), "a crack has air above");
            }
        }
        // More than five weeds and at least one crack over the chunk's 256 columns.
        assertTrue(weeds > 5, "weeds: " + weeds);
        assertTrue(cracks > 0, "cracks: " + cracks);
    }

    @Test
    void vinesHangOnWallsOverOpenGroundFacingTheWall() {
        var ctx = context(-1, 0);
        var writes = pave(ctx);
        // a wall eight high along x = 8, standing on the paving; the other columns are open sidewalk
        List<V4PineCitySurfacePlan.SurfaceWrite> open = new ArrayList<>();
        // Local column x = 8 becomes an eight-high wall along its whole z range; only the other
        // columns are recorded, so the wall's ground is not in the capture.
        for (V4PineCitySurfacePlan.SurfaceWrite w : writes) {
            if (w.position().x() - ctx.minBlockX() != 8) {
                open.add(w);
                continue;
            }
            for (int up = 1; up <= 8; up++) {
                set(ctx, new BlockPos(w.position().x(), w.position().y() + up, w.position().z()), Blocks.f_50222_);
            }
        }
        Capture.record(new DtcV4CatalogTemplatePlan.ChunkKey(-1, 0), DtcBiomeRole.PINE_FOREST, open, List.of(),
                List.of(), null, false);
        Overgrow.run(ctx);
        int vines = 0;
        for (V4PineCitySurfacePlan.SurfaceWrite w : open) {
            int lx = w.position().x() - ctx.minBlockX();
            // Vines are searched up to nine above the ground, one past the wall's top.
            for (int up = 1; up <= 9; up++) {
                BlockState state = ctx.writeLevel().m_8055_(
                        new BlockPos(w.position().x(), w.position().y() + up, w.position().z()));
                if (!state.m_60713_(Blocks.f_50191_)) {
                    continue;
                }
                vines++;
                assertTrue(lx == 7 || lx == 9, "a vine away from the wall at x " + lx);
                // A vine at local x 7 is west of the wall, so its face must point east; at x 9 it
                // must point west.
                Direction toWall = lx == 7 ? Direction.EAST : Direction.WEST;
                assertTrue(state.m_61143_(VineBlock.m_57883_(toWall)), "the vine faces the wall");
            }
        }
        assertTrue(vines > 0, "no vines on the wall");
    }

    @Test
    void aChunkTheCityDidNotRecordIsLeftAsItIs() {
        var ctx = context(-1, 1);
        var writes = pave(ctx);
        Map<BlockPos, BlockState> before = snapshot(ctx, writes);
        // a capture left for another chunk is not this chunk's
        Capture.record(new DtcV4CatalogTemplatePlan.ChunkKey(0, 1), DtcBiomeRole.PINE_FOREST, writes, List.of(),
                List.of(), null, false);
        // The capture is for chunk (0, 1) while the pass runs on (-1, 1), so Overgrow must not use
        // it and every block stays as it was.
        Overgrow.run(ctx);
        assertEquals(before, snapshot(ctx, writes));
    }

    @Test
    void dryBiomesGrowNoMossAndOnlyTheDryWeedOnCrackedNotMossyPaving() {
        var ctx = context(1, -1);
        var writes = pave(ctx);
        Capture.record(new DtcV4CatalogTemplatePlan.ChunkKey(1, -1), DtcBiomeRole.DESERT, writes, List.of(),
                List.of(), null, false);
        Overgrow.run(ctx);
        Set<BlockState> grown = new HashSet<>();
        for (V4PineCitySurfacePlan.SurfaceWrite w : writes) {
            BlockPos ground = new BlockPos(w.position().x(), w.position().y(), w.position().z());
            grown.add(ctx.writeLevel().m_8055_(ground));
            grown.add(ctx.writeLevel().m_8055_(ground.m_7494_()));
        }
        // The dry weed is the weeds block with KIND 2, and every weed in the desert chunk must be
        // exactly this state.
        BlockState dryWeed = B7Overgrowth.WEEDS.get().m_49966_().m_61124_(WeedsBlock.KIND, 2);
        assertTrue(grown.contains(dryWeed), "dry weeds: " + grown);
        for (BlockState state : grown) {
            assertFalse(state.m_60713_(Blocks.f_152543_), "moss in the desert");
            assertFalse(state.m_60713_(Blocks.f_50223_), "mossy paving in the desert");
            if (state.m_60713_(B7Overgrowth.WEEDS.get())) {
                assertEquals(dryWeed, state);
            }
        }
    }

    @Test
    void groundCoverLeftOverAirIsClearedWithTheUpperHalfOfTallPlantsWhileAnchoredCoverStays() {
        var ctx = context(-1, -1);
        int x = ctx.minBlockX() + 5;
        int z = ctx.minBlockZ() + 5;
        // Here the heightmap value itself is used, the first height above the ground, so anchored
        // rests on the ground.
        int y = ctx.currentChunk().m_5885_(Heightmap.Types.WORLD_SURFACE_WG, 5, 5);
        BlockPos anchored = new BlockPos(x, y, z);
        BlockPos floating = new BlockPos(x + 2, y + 3, z);
        BlockPos stacked = floating.m_7494_();
        BlockPos tall = new BlockPos(x + 4, y + 4, z);
        set(ctx, anchored, Blocks.f_152543_);
        set(ctx, anchored.m_7494_(), Blocks.f_50016_);
        // Columns x + 2 and x + 4 are emptied from y to y + 6, so the cover at y + 3 and the tall
        // plant at y + 4 hang over air.
        for (int up = 0; up <= 6; up++) {
            set(ctx, new BlockPos(x + 2, y + up, z), Blocks.f_50016_);
            set(ctx, new BlockPos(x + 4, y + up, z), Blocks.f_50016_);
        }
        set(ctx, floating, Blocks.f_152543_);
        set(ctx, stacked, Blocks.f_50034_);
        // A two-block plant, lower half at y + 4 and upper half at y + 5, in the cleared column.
        ctx.writeLevel().m_7731_(tall, Blocks.f_50359_.m_49966_()
                .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER), 2);
        ctx.writeLevel().m_7731_(tall.m_7494_(), Blocks.f_50359_.m_49966_()
                .m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER), 2);

        DecorFix.run(ctx);

        assertTrue(ctx.writeLevel().m_8055_(anchored).m_60713_(Blocks.f_152543_), "cover on the ground stays");
        assertTrue(ctx.writeLevel().m_8055_(floating).m_60795_(), "cover over air goes");
        // Clearing cascades: the cover stacked on the removed floating cover must go too.
        assertTrue(ctx.writeLevel().m_8055_(stacked).m_60795_(), "cover on cleared cover goes with it");
        assertTrue(ctx.writeLevel().m_8055_(tall).m_60795_(), "a floating tall plant goes");
        // Removing the lower half of the tall plant takes the upper half with it.
        assertTrue(ctx.writeLevel().m_8055_(tall.m_7494_()).m_60795_(), "and its upper half");
    }

    static void set(DtcV4MaterializationSessions.CurrentChunkContext ctx, BlockPos pos, Block block) {
        ctx.writeLevel().m_7731_(pos, block.m_49966_(), 2);
    }

    @Test
    void weedsTakeRootOnASturdyTopButNotOnLeavesOrAir() {
        var ctx = context(1, 1);
        int x = ctx.minBlockX() + 8;
        int z = ctx.minBlockZ() + 8;
        // The support block goes two above the surface, and survival is checked for the cell
        // directly on top of it.
        int y = ctx.currentChunk().m_5885_(Heightmap.Types.WORLD_SURFACE_WG, 8, 8) + 2;
        BlockPos on = new BlockPos(x, y, z);
        BlockState weeds = B7Overgrowth.WEEDS.get().m_49966_();
        set(ctx, on, Blocks.f_50069_);
        assertTrue(weeds.m_60710_(level, on.m_7494_()), "on stone");
        set(ctx, on, Blocks.f_50050_);
        assertFalse(weeds.m_60710_(level, on.m_7494_()), "on leaves");
        set(ctx, on, Blocks.f_50016_);
        assertFalse(weeds.m_60710_(level, on.m_7494_()), "on air");
    }

    @Test
    void theCitysLitterPassRecordsTheChunksPlanForTheOvergrowthPass() {
        // Runs the cities mod's litter pass itself; only the recording that the mixin adds is
        // checked.
        assumeTrue(HostMixins.applies(DtcV4CityLitter.class), "the mixins apply through the host's class loader only");
        var ctx = context(0, 1);
        var writes = pave(ctx);
        Set<Long> free = Set.of(column(ctx.minBlockX() + 3, ctx.minBlockZ() + 4));
        // The capture must carry the role, the same surface writes and the litter-free set passed
        // in.
        DtcV4CityLitter.apply(ctx.writeLevel(), new DtcV4CatalogTemplatePlan.ChunkKey(0, 1), DtcBiomeRole.SNOW,
                writes, null, List.of(), List.of(), free);
        Capture capture = Capture.take(0, 1);
        assertNotNull(capture, "nothing recorded");
        assertEquals(DtcBiomeRole.SNOW, capture.role);
        assertEquals(writes, capture.surface);
        assertEquals(free, capture.litterFree);
    }

    @Test
    void theCitysInfillPassRecordsTheChunkAsInfilled() {
        assumeTrue(HostMixins.applies(DtcV4CityVegetation.class), "the mixins apply through the host's class loader only");
        var ctx = context(0, -1);
        var writes = pave(ctx);
        // The infill pass must record the chunk with its role and writes and flag it as infill;
        // the height function passed returns 0 everywhere.
        DtcV4CityVegetation.applyInfill(ctx.writeLevel(), new DtcV4CatalogTemplatePlan.ChunkKey(0, -1),
                DtcBiomeRole.BURNT_FOREST, writes, List.of(), List.of(), (x, z) -> 0);
        Capture capture = Capture.take(0, -1);
        assertNotNull(capture, "nothing recorded");
        assertEquals(DtcBiomeRole.BURNT_FOREST, capture.role);
        assertEquals(writes, capture.surface);
        assertTrue(capture.infill);
    }
}
