/*
 * Starts a server on a fresh V4 world in a temporary game folder and checks that a planned trader
 * chain exists. It then stops that server through the console and checks that the chain and the
 * bound V4 terrain of its level are both gone. Finally it starts a second server in another
 * folder, which must bind its own world catalog. The body runs on the host through OnHost.run, in
 * the loader shared by the tests of com.ixnovik.cities.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * On a V4 world: ServerStoppedEvent tears down every owner of the first server, its capitals' trader session
 * included, so a second server in the same process starts its own world and binds its catalog.
 */
class CitiesV4StopTest {
    @Test
    void aStoppedV4WorldLeavesNoTraderSessionAndANextWorldStarts() {
        // The body is found by this string through reflection; if the method is renamed and the
        // string is not, the run fails with IllegalStateException.
        OnHost.run(getClass(), "aStoppedV4WorldLeavesNoTraderSessionAndANextWorldStartsOnHost");
    }

    static void aStoppedV4WorldLeavesNoTraderSessionAndANextWorldStartsOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-v4-stop");
        // The game folder property is set before each Host.start, as OnHost.startWorld also does,
        // which is why the second start sets it again to its own folder.
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=42\n");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer first = Host.start(dir, dir.resolve("world"), out);
        assertNotNull(first, console::toString);
        // The level is taken before the stop so that its V4 terrain binding can still be looked up
        // once the server is gone.
        ServerLevel firstOverworld = first.game().m_129783_();
        assertTrue(CitiesNativeTraderProvider.plannedChain(first.game()).isPresent());
        Host.console(first, "stop", out);
        // Both lookups go through the stopped server's own objects, so empty results show that the
        // stop released them.
        assertEquals(Optional.empty(), CitiesNativeTraderProvider.plannedChain(first.game()));
        assertEquals(Optional.empty(), DtcCities.findBoundV4Terrain(firstOverworld));

        Path next = Files.createTempDirectory("cities-after-v4");
        System.setProperty("fml.gameDir", next.toString());
        HostServer second = Host.start(next, next.resolve("world"), out);
        assertNotNull(second, console::toString);
        // The second server is stopped in finally even if the catalog lookup throws, so the shared
        // loader is not left with a running server.
        try {
            DtcCities.requireBoundWorldCatalog(second.game());
        } finally {
            Host.console(second, "stop", out);
        }
    }
}
