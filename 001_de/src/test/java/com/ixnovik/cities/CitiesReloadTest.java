/*
 * Runs a console reload twice on a running V4 world and checks which resource set the server holds
 * after each one. The test hands its host body to OnHost.run by name. That body starts a seed-42
 * V4 world with an empty world datapack and calls the shared
 * reloadsUnchangedThenFailsClosedOnAChangedTag, which CitiesLegacyReloadTest also calls with its
 * own pack, tag and check. The unchanged reload must come first: its resources become the applied
 * baseline that the refused reload has to keep.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * The console's {@code reload} on a running V4 world (the reload guards, the check after the tag reload): with
 * unchanged data the new resources apply and the world stays running and bound; a world datapack that changes a
 * biome tag the natural-city root covers is refused before apply, so the old resources stay in place.
 */
class CitiesReloadTest {
    @Test
    void reloadAppliesUnchangedDataAndRefusesAChangedBiomeTag() {
        OnHost.run(getClass(), "reloadAppliesUnchangedDataAndRefusesAChangedBiomeTagOnHost");
    }

    static void reloadAppliesUnchangedDataAndRefusesAChangedBiomeTagOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-reload");
        // The game directory property is set to the temp directory before the host starts.
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=42\n");
        Path pack = dir.resolve("world/datapacks/tags");
        // The pack holds only pack.mcmeta at start, so the first reload sees the same data; the
        // scenario writes its tag file into it later.
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"tags\"}}");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        try {
            reloadsUnchangedThenFailsClosedOnAChangedTag(server, pack, "is_ocean", console, out,
                    CitiesReloadTest::assertRunningAndBound);
        } finally {
            // Stopping through the console in finally also stops the server when an assertion
            // above fails.
            Host.console(server, "stop", out);
        }
    }

    /**
     * An unchanged reload swaps the resources and keeps the world running and bound; a reload with a changed biome tag
     * fails closed, keeping the applied resources.
     */
    static void reloadsUnchangedThenFailsClosedOnAChangedTag(HostServer server, Path pack, String biomeTag,
            ByteArrayOutputStream console, PrintStream out, Consumer<HostServer> runningAndBound) throws IOException {
        // Identity, not equality, is compared: a successful reload must install a different
        // ReloadableResources object.
        MinecraftServer.ReloadableResources before = server.game().getServerResources();
        // Host.console returns true here even for the refused reload further down, so the refusal
        // is read from the console text, not from this result.
        assertTrue(Host.console(server, "reload", out), console::toString);
        assertNotSame(before, server.game().getServerResources());
        runningAndBound.accept(server);

        MinecraftServer.ReloadableResources applied = server.game().getServerResources();
        // The tag file goes into the pack's minecraft worldgen biome tag folder; for is_ocean it
        // becomes data/minecraft/tags/worldgen/biome/is_ocean.json, listing only minecraft:plains.
        Path tags = pack.resolve("data/minecraft/tags/worldgen/biome");
        Files.createDirectories(tags);
        Files.writeString(tags.resolve(biomeTag + ".json"), "{\"values\":[\"minecraft:plains\"]}");
        assertTrue(Host.console(server, "reload", out), console::toString);
        // The refusal is detected by the console ending in the commands.reload.failure key plus
        // the platform line separator, so any output after that key fails the check.
        assertTrue(console.toString(StandardCharsets.UTF_8).endsWith("commands.reload.failure" + System.lineSeparator()),
                console::toString);
        // The exact object installed by the first reload must still be in place, showing the
        // changed data never applied.
        assertSame(applied, server.game().getServerResources());
        runningAndBound.accept(server);
    }

    /**
     * V4 running-and-bound check: m_130010_ on the game must be true, requireBoundWorldCatalog
     * must not throw, and a bound V4 terrain must be found for the level m_129783_ returns.
     */
    private static void assertRunningAndBound(HostServer server) {
        assertTrue(server.game().m_130010_());
        DtcCities.requireBoundWorldCatalog(server.game());
        assertTrue(DtcCities.findBoundV4Terrain(server.game().m_129783_()).isPresent());
    }
}
