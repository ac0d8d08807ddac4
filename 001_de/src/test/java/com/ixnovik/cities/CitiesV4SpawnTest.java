package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * A new world of the pack's V4 world type starts to the end: the capitals' trader provider binds against the
 * overworld's worldgen context (pinned to the live catalog epoch, though the V4 generator is not Settlements' own),
 * and the spawn chunks, inside the pine capital's protection footprint (seed 42), are generated through the bound
 * V4 materialization: the road corridor is written into them where the capital lets it through, and a column the
 * capital reserves outside every gateway approach is left without road.
 *
 * <p>The body runs in the test JVM's own loader (the host's, over the part's jar), not through {@link OnHost}: the
 * trader provider binds only once the radar mixin's config plugin reports it applied, and that plugin is loaded once
 * per JVM, in this loader, so in a loader of OnHost's the provider would never bind.
 */
class CitiesV4SpawnTest {
    @Test
    void aV4WorldStartsAndItsCapitalSpawnChunksHoldTheMaterializedCorridor() throws Exception {
        Path dir = Files.createTempDirectory("cities-v4-spawn");
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=42\n");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        assertNotNull(server, console::toString);
        try {
            ServerLevel overworld = server.m_129783_();
            assertInstanceOf(DtcV4ChunkGenerator.class, overworld.m_7726_().m_8481_());
            assertEquals(5, CitiesNativeTraderProvider.plannedChain(server).orElseThrow().traders().size());
            assertEquals(DtcAnalysisEpochStore.get().state().candidate().orElseThrow().runtimeAssets(),
                    RuntimeCatalogContexts.get().require(overworld).runtimeAssets());

            // chunk 0,0: the corridor's asphalt lies on the capital's ground
            assertTrue(roadBlocks(overworld, 0, 15, 0, 15) > 0, "no road in spawn chunk 0,0");
            // chunk -2,-1 holds road, but not in the column at -25,-10 that the capital reserves
            assertTrue(roadBlocks(overworld, -32, -17, -16, -1) > 0, "no road in spawn chunk -2,-1");
            assertEquals(0, roadBlocks(overworld, -25, -25, -10, -10));
        } finally {
            Host.console(server, "stop", out);
        }
    }

    /** Blocks of b7_roads in the box (inclusive block coordinates) between heights 40 and 120. */
    private static int roadBlocks(ServerLevel level, int minX, int maxX, int minZ, int maxZ) {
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
