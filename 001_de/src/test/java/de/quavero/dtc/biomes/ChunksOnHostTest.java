/*
 * Starts a host world, joins a player and teleports him, then checks which chunks loaded around
 * him. It marks one chunk with a glass block and a river ground attachment, stops the server and
 * starts it again on the same folder. The glass and the attachment entries must come back from
 * disk, which shows the chunk was read back rather than generated again.
 */
package de.quavero.dtc.biomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import de.calsator.world.port201.Attachments;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials.Family;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * The host's chunks, which the pack's world jobs rest on: a player moved by {@code tp} loads the chunks within the
 * view distance around him; at {@code stop} they are saved into the world folder with their port-layer attachments
 * (ChunkDataEvent.Save) and the next start reads them back (ChunkDataEvent.Load) instead of generating them again.
 * It runs in the loader of b7_biomes' tests, whose river ground provenance is the attachment kept.
 */
class ChunksOnHostTest {
    @Test
    void aPlayersChunksLoadAroundHimAndComeBackAfterARestart() {
        OnHost.run(getClass(), "chunksOnHost");
    }

    static void chunksOnHost() throws Exception {
        Path dir = Files.createTempDirectory("host-chunks");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(log, true, StandardCharsets.UTF_8);
        HostServer server = OnHost.startWorld(dir, out, log);
        Host.console(server, "join Alice", out);
        // Block 808 divided by 16 is 50, so the player stands in chunk (50, 50).
        Host.console(server, "tp Alice 808 80 808", out);
        ServerLevel level = server.game().m_129783_();
        // the view distance is 2: chunk 50,50 and the two rings around it
        assertNotNull(level.m_7726_().m_7131_(52, 48));
        assertNull(level.m_7726_().m_7131_(53, 50));
        LevelChunk chunk = level.m_7726_().m_7131_(50, 50);
        // Freshly generated terrain would not have glass at this spot, so finding it after the
        // restart shows the chunk was read from the save.
        level.m_46597_(new BlockPos(808, 100, 808), Blocks.GLASS.m_49966_());
        // The builder is keyed by chunk (50, 50) and records the block at (808, 100, 808), which
        // lies in that chunk.
        DtcRiverGroundData.Builder builder = new DtcRiverGroundData.Builder(50, 50);
        builder.record(808, 100, 808, Blocks.f_50440_.m_49966_(), Family.PINE_FOREST);
        DtcRiverGroundData ground = builder.freeze();
        Attachments.setData(chunk, DtcRiverGroundAttachments.GROUND, ground);
        Host.console(server, "stop", out);

        // Restarting on the same directory makes the host load the saved world instead of a new
        // one.
        server = OnHost.startWorld(dir, out, log);
        try {
            Host.console(server, "block 808 100 808", out);
            assertTrue(log.toString(StandardCharsets.UTF_8).contains("[host] block at 808, 100, 808: minecraft:glass"),
                    log.toString(StandardCharsets.UTF_8));
            LevelChunk read = server.game().m_129783_().m_7726_().m_7131_(50, 50);
            // Entries are compared rather than whole objects, so the check rests on the stored
            // data alone.
            assertEquals(ground.entries(), Attachments.getExistingDataOrNull(read, DtcRiverGroundAttachments.GROUND)
                    .entries());
        } finally {
            Host.console(server, "stop", out);
        }
    }
}
