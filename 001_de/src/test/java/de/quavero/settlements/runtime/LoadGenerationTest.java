/*
 * Starts one city-world server for the whole class and shares it among three host-side test
 * bodies, each reached through OnHost.run by its method name. The first test checks the startup
 * results: the V10 generator, the committed epoch, the pinned context and the catalog size. The
 * second samples danger zones along the x axis. The third runs the admin commands and searches the
 * captured console output. When the host's mixins are not requested, the class is skipped and no
 * server is ever made, and the stop hook guards on the same condition.
 */
package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixnovik.cities.OnHost;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.DangerZoneApi;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pack's city world (the V10 generator over the macro zones) on the host: at ServerAboutToStart the initial
 * load generation commits the staged catalog epoch, the overworld's V10 policy is published and its worldgen
 * context pinned as the level is made, chunks generate, and the admin command reads the pinned catalog. This runs
 * through the mods' mixins (the about-to-start tail, the level-load hook), so it needs the host's class loader.
 */
class LoadGenerationTest {
    /**
     * Set only by startServer, which runs through OnHost.run; every host body reads the same
     * instance, so the tests share one world and one console buffer.
     */
    private static Server server;

    @BeforeAll
    static void start() {
        // A false assumption aborts the whole class before startServer runs, which is why stop
        // repeats the same check.
        assumeTrue(OnHost.mixinsRequested(), "the mixins apply only through the host's class loader");
        OnHost.run(LoadGenerationTest.class, "startServer");
    }

    @AfterAll
    static void stop() {
        // This mirrors the start's assumption, so stopServer never runs against a server that was
        // never started.
        if (OnHost.mixinsRequested()) {
            OnHost.run(LoadGenerationTest.class, "stopServer");
        }
    }

    static void startServer() throws IOException {
        // The city world's level type with no extra datapack, so every catalog the tests see is
        // the mod's own.
        server = Server.start(Server.CITY_WORLD, Map.of());
    }

    static void stopServer() {
        server.stop();
    }

    @Test
    void theInitialLoadGenerationCommitsAndTheOverworldIsPinned() {
        OnHost.run(getClass(), "theInitialLoadGenerationCommitsAndTheOverworldIsPinnedOnHost");
    }

    static void theInitialLoadGenerationCommitsAndTheOverworldIsPinnedOnHost() {
        ServerLevel overworld = server.server.game().m_129783_();
        // The overworld's generator must be the V10 class, which shows that the level type from
        // server.properties took effect.
        assertInstanceOf(DtcCityWorldV10ChunkGenerator.class, overworld.m_7726_().m_8481_());
        // the commit promoted the staged epoch: it is live and no longer staged
        DtcAnalysisEpochStore store = DtcAnalysisEpochStore.get();
        // orElseThrow fails the test if no candidate epoch was committed at startup.
        DtcAnalysisEpoch live = store.state().candidate().orElseThrow();
        // Once the epoch is promoted, nothing may remain staged for the server's current
        // resources.
        assertTrue(store.stagedForPromotion(server.server.game().getServerResources().f_206584_()).isEmpty());
        // the level was pinned to that epoch as it was made, and the runtime reads its catalogs from there
        PinnedWorldgenContext pinned = PinnedWorldgenContexts.get().require(overworld);
        // Equal hashes tie the level's pinned context to the epoch that was committed.
        assertEquals(live.epochHash(), pinned.epochHash());
        // Three building definitions, the same count the assets command prints in the admin test.
        assertEquals(3, RuntimeCatalogContexts.get().require(overworld).runtimeAssets().buildingDefinitions().size());
        // the generator ran under the published policy
        assertTrue(overworld.m_7726_().m_8482_() > 0);
    }

    @Test
    void theDangerZoneOfAPositionComesFromTheWorldsZoneLayout() {
        OnHost.run(getClass(), "theDangerZoneOfAPositionComesFromTheWorldsZoneLayoutOnHost");
    }

    static void theDangerZoneOfAPositionComesFromTheWorldsZoneLayoutOnHost() {
        ServerLevel overworld = server.server.game().m_129783_();
        // the world starts in the start forest; further out the other macro zones follow
        assertEquals(DangerZone.START_FOREST, DangerZoneApi.zoneAt(overworld, 0, 0));
        Set<DangerZone> zones = EnumSet.noneOf(DangerZone.class);
        // Samples 61 points from x 0 to 60,000 in steps of 1,000 at z 0 and collects the distinct
        // zones found.
        for (int distance = 0; distance <= 60_000; distance += 1_000) {
            zones.add(DangerZoneApi.zoneAt(overworld, distance, 0));
        }
        // without the world's layout every position would read as the start forest
        assertTrue(zones.size() > 1, "one zone everywhere: " + zones);
    }

    @Test
    void theAdminCommandReadsThePinnedCatalog() {
        OnHost.run(getClass(), "theAdminCommandReadsThePinnedCatalogOnHost");
    }

    static void theAdminCommandReadsThePinnedCatalogOnHost() {
        // The five commands run in sequence into one console buffer, and that buffer also holds
        // earlier output from the shared server, so each assertion searches the whole text with
        // contains.
        server.console("dtcsettlements assets");
        server.console("dtcsettlements config");
        server.console("dtcsettlements stats");
        // A plan that is expected to succeed with the known profile; the next command uses an
        // unknown profile and must print a failure instead.
        server.console("dtcsettlements plan 42 outpost dtc_standard_16");
        server.console("dtcsettlements plan 42 town no_such_profile");
        String output = server.output();
        // The counts come from the pinned assets, not from a fresh reload.
        assertTrue(output.contains("DTC assets: 3 buildings, 5 roads, 2 profiles; generation "), output);
        assertTrue(output.contains("profile=dtc_standard_16"), output);
        // the world's trader towns, one at each of the five trader anchors, with their three buildings each
        assertTrue(output.contains("DTC stats: settlements=5, POIs=15"), output);
        // the dry run plans an outpost from the pinned assets: roads, plots and the house
        assertTrue(output.contains("requested=OUTPOST, actual=OUTPOST, roads="), output);
        // Only the successful outpost plan prints a building count, so this match belongs to it.
        assertTrue(output.contains(", buildings=1"), output);
        assertTrue(output.contains("DTC plan failed: unknown road profile no_such_profile"), output);
    }
}
