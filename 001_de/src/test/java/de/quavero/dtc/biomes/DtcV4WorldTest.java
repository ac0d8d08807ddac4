/*
 * Starts a server of the pack's V4 world type in a class loader of its own and inspects the
 * overworld generator that the start bound. A failing start is tolerated, because the test only
 * reads the bound city plan, the biome rooms and the planned terrain through the running server's
 * registries. The capital anchor of the pine-forest room is traced through the plan's target
 * ground height, the generator's planned surface and its biome source.
 */
package de.quavero.dtc.biomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.OnHost;
import de.quavero.dtc.biomes.worldgen.DtcLandBiome;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.Test;

/**
 * A new world of the pack's world type (server.properties level-type b7_biomes:dtc_overworld_v4): before the levels
 * are made the Cities plan is bound to the V4 generator, whose planned terrain then puts each capital on its planned
 * ground and in its room's biome. The generator the start bound is checked (the whole start is CitiesV4SpawnTest's).
 * The body runs in a loader of its own ({@link OnHost#runAlone}).
 */
class DtcV4WorldTest {
    /**
     * The same seed goes into server.properties and into the RandomState and the plan check below.
     */
    private static final long SEED = 42L;

    @Test
    void theV4GeneratorTakesTheCityPlanAndGivesTheCapitalItsGroundAndBiome() {
        // The body is named by a string, so renaming capitalGround breaks this call without a
        // compile error.
        OnHost.runAlone(getClass(), "capitalGround");
    }

    static void capitalGround() throws Exception {
        Path dir = Files.createTempDirectory("biomes-v4");
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"),
                "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=" + SEED + "\n");
        // The server's output is written to a buffer that is never read.
        PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        HostServer server = null;
        try {
            server = Host.start(dir, dir.resolve("world"), out);
        } catch (RuntimeException stoppedLater) {
            // The Cities plan is bound at ServerAboutToStart, before anything later may stop the start.
        }
        try {
            MinecraftServer current = ServerLifecycleHooks.getCurrentServer();
            RegistryAccess registries = current.m_206579_();
            // The cast fails with ClassCastException if the overworld stem's generator is not the
            // V4 generator.
            DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) registries.m_175515_(Registries.f_256862_)
                    .m_6246_(LevelStem.f_63971_).f_63976_();
            // orElseThrow fails the test when no city plan was bound.
            DtcV4CityTerrainPlan plan = generator.boundCityPlan().orElseThrow();
            assertEquals(SEED, plan.worldSeed());

            DtcV4BiomeRoomPlan.Room pine = generator.mandatoryBiomeRooms().roomFor(DtcLandBiome.PINE_FOREST);
            int x = pine.capitalAnchorBlockX();
            int z = pine.capitalAnchorBlockZ();
            // Throws if the plan gives no target ground for the capital anchor.
            int ground = plan.targetGroundY(x, z).orElseThrow();
            // The range starts at -64 and is 384 tall, so its top is 320.
            LevelHeightAccessor height = LevelHeightAccessor.create(-64, 384);
            // Built with the world's seed, so the sampled terrain matches what the server
            // generates.
            RandomState random = RandomState.m_255302_(generator.m_224341_().m_203334_(),
                    registries.lookupOrThrow(Registries.NOISE), SEED);
            // The WORLD_SURFACE_WG height is the first free Y, one above the planned ground block,
            // hence ground + 1.
            assertEquals(ground + 1, generator.mandatoryPlannedTerrain(height, random)
                    .baseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG));

            // the capital lies in its room's biome
            assertTrue(generator.m_62218_().m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(ground),
                    QuartPos.m_175400_(z), random.m_224579_()).m_203565_(DtcBiomeKeys.PINE_FOREST));
        } finally {
            // A start that threw leaves server null, and then no stop command is sent here.
            if (server != null) {
                Host.console(server, "stop", out);
            }
        }
    }
}
