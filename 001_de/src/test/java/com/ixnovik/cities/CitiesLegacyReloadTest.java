/*
 * Runs the shared reload scenario of CitiesReloadTest on a world whose overworld comes from a
 * world datapack instead of a V4 level type. The test hands its host body to OnHost.runAlone by
 * name. That body builds a temp game directory holding server.properties and the datapack, then
 * starts the world through OnHost.startWorld. It runs the scenario with the is_river tag and this
 * class's own running-and-bound check, and always stops the world in a finally block.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * On the five-biome world of the legacy generator: the console's {@code reload} with unchanged data recaptures the
 * potential-structure-start policy after the tag reload (reusing the biome capture the live probe owns) and finds no
 * drift, so the new resources apply and the world keeps running with its natural cities bound; a world datapack that
 * changes a biome tag the natural-city root covers is refused before apply, so the pinned resources stay.
 */
class CitiesLegacyReloadTest {
    /**
     * Overworld dimension JSON written into the world datapack: a b7_biomes overworld_noise
     * generator over a macro_regions biome source, which keeps a multi_noise overworld preset as
     * its native part and maps five named regions to b7_biomes biomes.
     */
    private static final String OVERWORLD = "{\"type\":\"minecraft:overworld\",\"generator\":{"
            + "\"type\":\"b7_biomes:overworld_noise\",\"settings\":\"minecraft:overworld\",\"biome_source\":{"
            + "\"type\":\"b7_biomes:macro_regions\",\"native_overworld\":{\"type\":\"minecraft:multi_noise\","
            + "\"preset\":\"minecraft:overworld\"},\"pine_forest\":\"b7_biomes:pine_forest\","
            + "\"burnt_forest\":\"b7_biomes:burnt_forest\",\"desert\":\"b7_biomes:desert\",\"snow\":\"b7_biomes:snow\","
            + "\"radioactive_wasteland\":\"b7_biomes:radioactive_wasteland\"}}}";

    @Test
    void anUnchangedReloadKeepsTheLegacyWorldAndAChangedTagIsRefused() {
        // The host body is named by a string, so renaming the static method below without changing
        // this literal breaks the test.
        OnHost.runAlone(getClass(), "anUnchangedReloadKeepsTheLegacyWorldAndAChangedTagIsRefusedOnHost");
    }

    static void anUnchangedReloadKeepsTheLegacyWorldAndAChangedTagIsRefusedOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-legacy-reload");
        Files.writeString(dir.resolve("server.properties"), "level-seed=3027343486726543386\n");
        // The pack sits under world/datapacks so the world loads it at start; the same directory
        // goes to the shared scenario, which later adds a biome tag file into it.
        Path pack = dir.resolve("world/datapacks/dtc_overworld");
        Files.createDirectories(pack.resolve("data/minecraft/dimension"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"DTC overworld\"}}");
        Files.writeString(pack.resolve("data/minecraft/dimension/overworld.json"), OVERWORLD);
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer server = OnHost.startWorld(dir, out, console);
        try {
            // is_river is the tag the scenario rewrites for the second reload; the method
            // reference passed here runs after each reload.
            CitiesReloadTest.reloadsUnchangedThenFailsClosedOnAChangedTag(server, pack, "is_river", console, out,
                    CitiesLegacyReloadTest::assertRunningAndBound);
        } finally {
            OnHost.stopWorld(server, out);
        }
    }

    /**
     * Check handed to the shared scenario: m_130010_ on the game must be true, the native Lost
     * Cities failure state must hold no failure for the game, and a natural-city materialization
     * binding must be present.
     */
    private static void assertRunningAndBound(HostServer server) {
        assertTrue(server.game().m_130010_());
        assertEquals(Optional.empty(), NativeLostCitiesFailureState.INSTANCE.failure(server.game()));
        assertTrue(NaturalCityMaterializationSessions.INSTANCE.binding(server.game()).isPresent());
    }
}
