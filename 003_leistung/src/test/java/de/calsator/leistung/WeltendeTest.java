/*
 * Checks that stopping a running host server clears what the regulator's feeder has learned. The
 * test starts a server in a temporary directory, opens a feeder run, marks cell (9, 9) as known,
 * sends "stop" on the console, and then expects that cell to come back as a candidate. It is
 * skipped unless the mixins apply to MinecraftServer. feederEnde runs in finally, so a failed
 * assertion still closes the feeder run.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import net.minecraftforge.host.mixin.HostMixins;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The end of a world: LastEndeMixin runs the clean-up after the server's stop, which resets the regulator. */
class WeltendeTest {
    @TempDir
    Path dir;

    @Test
    void amWeltendeVergisstDerReglerDenLaufDesZubringers() throws Exception {
        assumeTrue(HostMixins.applies(MinecraftServer.class), "mixins are not applied in this run");
        // Server output goes into an in-memory buffer that is never read, so nothing is printed to
        // the test log.
        PrintStream out = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        System.setProperty("fml.gameDir", dir.toString());
        HostServer server = Host.start(dir, dir.resolve("world"), out);
        assertNotNull(server);
        Lastregler.feederStart();
        try {
            Lastregler.feederBekannt(9, 9, true);
            Host.console(server, "stop", out);
            // the scanned cell of the ended world's feeder is forgotten
            long[] zelle = {9, 9};
            assertEquals(List.of(zelle), Lastregler.feederKandidaten(List.of(zelle)));
        } finally {
            Lastregler.feederEnde();
        }
    }
}
