/*
 * Checks the world catalog pin across a stop and restart, and checks that start fails when the
 * catalog file comes from a world datapack. Each test hands a named static body to OnHost. The
 * restart body reads the pinned root and the raw pin file from the first server, stops it and
 * expects the binding to be gone. It then starts a second server on the same world directory and
 * compares both values. The foreign-pack body copies the jar's own generations.json into a
 * datapack, so the contents match and only the source pack differs.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.catalog.CatalogLoadException;
import com.ixnovik.cities.catalog.WorldCatalogBindingException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.Test;

/**
 * A world across two starts (teardown, reopening its pin) and a start whose catalog comes from a world
 * datapack instead of the Cities jar (the source-pack rule).
 */
class CitiesRestartTest {
    /**
     * Console output of these tests goes to a buffer nothing reads; failures surface through
     * exceptions and assertions, not log text.
     */
    private static final PrintStream OUT = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);

    @Test
    void releasesTheWorldAtStopAndReopensItsPin() {
        OnHost.run(getClass(), "releasesTheWorldAtStopAndReopensItsPinOnHost");
    }

    static void releasesTheWorldAtStopAndReopensItsPinOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-restart");
        System.setProperty("fml.gameDir", dir.toString());
        Path pinFile = dir.resolve("world/data/b7_cities/catalog_pin.dat");
        HostServer first = Host.start(dir, dir.resolve("world"), OUT);
        String root = DtcCities.requireBoundWorldCatalog(first.game()).pin().rootSha256();
        // The raw pin bytes are kept so the restart can show the pin was read back without being
        // rewritten.
        byte[] pin = Files.readAllBytes(pinFile);
        Host.console(first, "stop", OUT);
        // After stop, asking the stopped game for its catalog must throw the binding exception,
        // showing the teardown released the world.
        assertThrows(WorldCatalogBindingException.class, () -> DtcCities.requireBoundWorldCatalog(first.game()));

        HostServer second = Host.start(dir, dir.resolve("world"), OUT);
        try {
            assertEquals(root, DtcCities.requireBoundWorldCatalog(second.game()).pin().rootSha256());
            // Byte equality shows the second start reopened the existing pin instead of writing a
            // new one.
            assertArrayEquals(pin, Files.readAllBytes(pinFile));
        } finally {
            Host.console(second, "stop", OUT);
        }
    }

    @Test
    void refusesACatalogFromAnotherPack() {
        OnHost.runAlone(getClass(), "refusesACatalogFromAnotherPackOnHost");
    }

    static void refusesACatalogFromAnotherPackOnHost() throws Exception {
        Path dir = Files.createTempDirectory("cities-foreign-catalog");
        System.setProperty("fml.gameDir", dir.toString());
        Path pack = dir.resolve("world/datapacks/foreign");
        Files.createDirectories(pack.resolve("data/b7_cities/catalog"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"foreign\"}}");
        try (var in = DtcCities.class.getResourceAsStream("/data/b7_cities/catalog/generations.json")) {
            Files.write(pack.resolve("data/b7_cities/catalog/generations.json"), in.readAllBytes());
        }
        // The start failure may arrive wrapped; the loop walks the cause chain to the first
        // CatalogLoadException and ends at null if there is none.
        RuntimeException failure = assertThrows(RuntimeException.class, () -> Host.start(dir, dir.resolve("world"), OUT));
        Throwable cause = failure;
        while (cause != null && !(cause instanceof CatalogLoadException)) {
            cause = cause.getCause();
        }
        // The message prefix names the catalog path; the whole failure is printed when the
        // assertion fails.
        assertTrue(cause != null && cause.getMessage().startsWith("Untrusted catalog pack for b7_cities:catalog/generations.json"),
                String.valueOf(failure));
    }
}
