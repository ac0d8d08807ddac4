/*
 * Starts one shared test server per JVM and keeps it for every test class that uses this
 * extension. The first beforeAll creates a temporary game folder, points fml.gameDir at it, starts
 * the server with its console written to a buffer and records the world mark's text and two values
 * of Welt as the start left them. A closeable entry in the root store stops the server when the
 * whole run ends. Later beforeAll calls return at once.
 */
package de.calsator.stadtbild;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * One server on the host for all test classes of this run (the mods load once per JVM, and the cities mod does not
 * take a second start in one JVM), stopped when the run ends. It records the world mark as the start left it.
 */
final class EinServer implements BeforeAllCallback {
    private static HostServer server;
    /**
     * The console buffer is kept for the whole run so that a failed start can show what the server
     * printed.
     */
    private static final ByteArrayOutputStream KONSOLE = new ByteArrayOutputStream();
    private static final PrintStream OUT = new PrintStream(KONSOLE, true, StandardCharsets.UTF_8);
    /** The mark file's text, the look and the revision right after the start. */
    static String markeBeimStart;
    static boolean anBeimStart;
    static int revisionBeimStart;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        // The lock keeps test classes run in parallel from starting a second server.
        synchronized (EinServer.class) {
            if (server != null) {
                return;
            }
            Path dir = Files.createTempDirectory("b7_stadtbild_server");
            // Set before the start, so the server's game folder is the temporary one.
            System.setProperty("fml.gameDir", dir.toString());
            // The mod's switches (Stadt's static part) are set before its classes load.
            Files.createDirectories(Stadt.BILDER);
            server = Host.start(dir, dir.resolve("world"), OUT);
            if (server == null) {
                throw new IllegalStateException("the server did not start: " + KONSOLE.toString(StandardCharsets.UTF_8));
            }
            Path marke = marke();
            // null means the start wrote no mark file.
            markeBeimStart = Files.exists(marke) ? Files.readString(marke) : null;
            anBeimStart = Welt.AN;
            revisionBeimStart = Welt.WELT_REVISION;
            // Stored in the root context, the resource is closed only when the whole run ends, not
            // after the first test class.
            context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).put(EinServer.class.getName(),
                    (ExtensionContext.Store.CloseableResource) () -> Host.console(server, "stop", OUT));
        }
    }

    static HostServer server() {
        return server;
    }

    /** The world mark's file in the server's world folder. */
    static Path marke() {
        // Needs a started server, so it is only used after beforeAll.
        return server.game().getWorldPath(LevelResource.ROOT).resolve(Welt.MARKE);
    }
}
