package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * J4 on the five-biome world of the legacy generator: after the console's {@code reload} the tag reload of the
 * server's new resources recaptures the potential-structure-start policy; the live probe still owns its biome cache,
 * so the recapture fails and the server fails its native state and halts (the host then stops it).
 */
class CitiesTagReloadHaltTest {
    private static final String OVERWORLD = "{\"type\":\"minecraft:overworld\",\"generator\":{"
            + "\"type\":\"b7_biomes:overworld_noise\",\"settings\":\"minecraft:overworld\",\"biome_source\":{"
            + "\"type\":\"b7_biomes:macro_regions\",\"native_overworld\":{\"type\":\"minecraft:multi_noise\","
            + "\"preset\":\"minecraft:overworld\"},\"pine_forest\":\"b7_biomes:pine_forest\","
            + "\"burnt_forest\":\"b7_biomes:burnt_forest\",\"desert\":\"b7_biomes:desert\",\"snow\":\"b7_biomes:snow\","
            + "\"radioactive_wasteland\":\"b7_biomes:radioactive_wasteland\"}}}";

    @Test
    void aTagReloadHaltsTheLegacyWorldFailClosed() {
        OnHost.runAlone(getClass(), "aTagReloadHaltsTheLegacyWorldFailClosedOnHost");
    }

    static void aTagReloadHaltsTheLegacyWorldFailClosedOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-reload-halt");
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-seed=3027343486726543386\n");
        Path pack = dir.resolve("world/datapacks/dtc_overworld");
        Files.createDirectories(pack.resolve("data/minecraft/dimension"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"DTC overworld\"}}");
        Files.writeString(pack.resolve("data/minecraft/dimension/overworld.json"), OVERWORLD);
        PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        // read while the server stops, before ServerStoppedEvent releases the failure state
        AtomicReference<Optional<String>> failure = new AtomicReference<>(Optional.empty());
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent event) ->
                failure.set(NativeLostCitiesFailureState.INSTANCE.failure(event.getServer())));

        assertFalse(Host.console(server, "reload", out));
        assertFalse(server.m_130010_());
        assertEquals(Optional.of("Potential-structure-start policy could not be recaptured after tag reload"),
                failure.get());
    }
}
