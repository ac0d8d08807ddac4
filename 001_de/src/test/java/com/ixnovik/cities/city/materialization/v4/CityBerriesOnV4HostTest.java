/*
 * Starts a full server host in a temporary game folder whose server.properties selects the V4
 * overworld with seed 42. It then checks the generated world and two block writers. First it scans
 * the columns from -48 to 47 on both axes, at heights 40 to 119, counting the berry bush and fern
 * states. Then it hands a berry bush state directly to
 * DtcV4CatalogTemplateWriter.setBlockIfChanged and to a B7Freiflaechen.Lauf put, and reads back a
 * fern each time. The server is stopped through its console in finally, whatever fails.
 */
package com.ixnovik.cities.city.materialization.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * No sweet berry bush in a V4 city (b7_roads' berry mixins through CityBerrySafety): the pine capital's vegetation
 * around spawn (seed 42) plans berry bushes as ground cover and gets ferns in their place, and the catalog template
 * writer and the open-space pass write a fern where they are handed a berry bush (no berry is planned for them on the
 * host, so they are called as the materializer and the open-space run call them). Runs in the test JVM's own loader,
 * as CitiesV4SpawnTest does, so the V4 start runs to the end.
 */
class CityBerriesOnV4HostTest {
    @Test
    void cityWritesPlaceAFernWhereABerryBushWasPlanned() throws Exception {
        Path dir = Files.createTempDirectory("cities-v4-berries");
        System.setProperty("fml.gameDir", dir.toString());
        // Written before Host.start, so the world is created with this level type and seed; the
        // ground-cover counts below depend on seed 42.
        Files.writeString(dir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=42\n");
        // The console output is kept in memory and shown only as the failure message if the start
        // returns null.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        assertNotNull(server, console::toString);
        try {
            ServerLevel level = server.game().m_129783_();
            // before the mending, 76 of the spawn chunks' cover plants here were berry bushes
            int berries = 0;
            int ferns = 0;
            // Scans 96 by 96 columns around the origin, each from y 40 to 119: 96 × 96 × 80 =
            // 737,280 reads.
            for (int x = -48; x < 48; x++) {
                for (int z = -48; z < 48; z++) {
                    for (int y = 40; y < 120; y++) {
                        BlockState state = level.m_8055_(new BlockPos(x, y, z));
                        berries += state.m_60713_(Blocks.f_50685_) ? 1 : 0;
                        ferns += state.m_60713_(Blocks.f_50035_) ? 1 : 0;
                    }
                }
            }
            assertEquals(0, berries);
            // Requiring at least one fern keeps a spawn area with no ground cover from passing the
            // zero-berry check by default.
            assertTrue(ferns > 0, "no ground cover in the spawn chunks");

            BlockState berry = Blocks.f_50685_.m_49966_();
            // Column (3, 3) lies in chunk (0, 0), the only chunk the region below is given, so the
            // write through Lauf falls inside it.
            BlockPos written = new BlockPos(3, 200, 3);
            // The writer reports a write, and what stands at the position afterwards is a fern,
            // not the berry bush it was handed.
            assertTrue(DtcV4CatalogTemplateWriter.setBlockIfChanged(level, written, berry));
            assertTrue(level.m_8055_(written).m_60713_(Blocks.f_50035_));
            // A region over chunk (0, 0) only, with the pine forest role and every other argument
            // null; put is the only call made on it.
            B7Freiflaechen.Lauf openSpace = new B7Freiflaechen.Lauf(
                    new WorldGenRegion(level, List.of(level.m_6325_(0, 0)), ChunkStatus.f_62326_, 0),
                    new DtcV4CatalogTemplatePlan.ChunkKey(0, 0), DtcBiomeRole.PINE_FOREST,
                    null, null, null, null, null, null);
            assertTrue(openSpace.put(written.m_7494_(), berry));
            assertTrue(level.m_8055_(written.m_7494_()).m_60713_(Blocks.f_50035_));
        } finally {
            Host.console(server, "stop", out);
        }
    }
}
