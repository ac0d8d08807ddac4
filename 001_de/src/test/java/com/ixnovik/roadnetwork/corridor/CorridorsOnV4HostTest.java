/*
 * Boots a real server through Host with the V4 world type and seed 1. It then reads the corridor
 * network that CorridorLifecycle bound to the current server and compares it with what
 * CorridorPlanStore finds under world/data. startAndStop is the shared path: it writes
 * server.properties, starts the server, tolerates a start that fails later, captures the binding
 * in finally and then sends stop. Each body runs alone through OnHost.runAlone, named by a string.
 */
package com.ixnovik.roadnetwork.corridor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import com.ixnovik.cities.OnHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraftforge.host.Host;
import net.minecraftforge.host.HostServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/**
 * Corridor mode on a new world of the pack's world type (b7_biomes:dtc_overworld_v4, seed 1): when the server is
 * about to start, the corridor network between the Cities V4 capitals is planned and kept in the world save
 * ({@code data/b7_roads_corridors.dat}), or a stored one of the same seed is taken. The start may stop later in the
 * Cities V4 materialization; what the corridor start left in the save is checked. Each body runs in a loader of its
 * own ({@link OnHost#runAlone}).
 */
class CorridorsOnV4HostTest {
    private static final long SEED = 1L;

    /**
     * Starts a server of the V4 world type in {@code dir} and stops it again (a start stopped later by another mod
     * counts); returns the network the corridor start bound to that server.
     */
    private static CorridorNetwork startAndStop(Path dir) throws Exception {
        // Points fml.gameDir at the temporary folder before starting. This is a JVM-wide system
        // property, so every start overwrites it.
        System.setProperty("fml.gameDir", dir.toString());
        Files.writeString(dir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nlevel-seed=" + SEED + "\n");
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(console, true, StandardCharsets.UTF_8);
        HostServer server = null;
        Optional<CorridorNetwork> bound;
        try {
            // All server output goes into the console buffer, which the failure message at the end
            // prints.
            server = Host.start(dir, dir.resolve("world"), out);
        } catch (RuntimeException stoppedLater) {
            // The corridor start runs before the levels exist; what it bound and saved is checked.
        } finally {
            // Read in finally, so the binding is captured whether the start returned or threw, and
            // before the stop command is sent.
            bound = CorridorLifecycle.boundNetwork(ServerLifecycleHooks.getCurrentServer());
            // server stays null when Host.start threw, and then no stop is sent.
            if (server != null) {
                Host.console(server, "stop", out);
            }
        }
        return bound.orElseThrow(() -> new AssertionError("no corridor network bound:\n" + console));
    }

    private static CorridorPlanStore store(Path dir) {
        return new CorridorPlanStore(dir.resolve("world").resolve("data"));
    }

    @Test
    void theNetworkIsPlannedBetweenTheCapitalsAndKeptInTheWorldSave() {
        OnHost.runAlone(getClass(), "planned");
    }

    static void planned() throws Exception {
        Path dir = Files.createTempDirectory("b7-roads-v4");
        CorridorNetwork network = startAndStop(dir);

        // The bound network must equal the saved one, so the start saved exactly what it bound.
        assertEquals(network, store(dir).load().orElseThrow(() -> new AssertionError("no corridor network saved")));
        assertEquals(SEED, network.worldSeed());
        // The five capitals are joined by a tree of four intercity corridors; leftover exits get roads of their own.
        assertEquals(5, network.settlements().size(), network.settlements()::toString);
        // Four corridors carrying the "corridor:" prefix join five capitals as a tree; stub roads
        // are excluded by that prefix.
        assertEquals(4, network.corridors().stream().filter(c -> c.id().startsWith("corridor:")).count());
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            // Every corridor, stub or not, must start at a known settlement and hold at least two
            // samples.
            assertTrue(network.settlement(corridor.fromCityId()).isPresent(), corridor.id());
            assertTrue(corridor.samples().size() >= 2, corridor.id());
        }
    }

    @Test
    void aStoredNetworkOfTheWorldsSeedIsTakenOneOfAnotherSeedIsPlannedAnew() {
        OnHost.runAlone(getClass(), "storedOrReplanned");
    }

    static void storedOrReplanned() throws Exception {
        // Same seed: the stored network is bound as it is and the file is left alone.
        Path same = Files.createTempDirectory("b7-roads-v4");
        // This network is planned from Gelaende's two test capitals, not from the V4 world. An
        // equal result after the start can therefore only come from the file.
        CorridorNetwork stored = new CorridorNetworkPlanner(
                Gelaende.zweiStaedte(SEED, Gelaende.terrain((x, z) -> 64, 0, 0))).plan();
        store(same).save(stored);
        byte[] before = Files.readAllBytes(store(same).path());
        assertEquals(stored, startAndStop(same));
        // The file is byte-identical afterwards, so the start did not rewrite a save whose seed
        // matched.
        assertArrayEquals(before, Files.readAllBytes(store(same).path()));

        // Another seed: planned anew for this world and saved over it.
        Path other = Files.createTempDirectory("b7-roads-v4");
        store(other).save(new CorridorNetworkPlanner(
                Gelaende.zweiStaedte(SEED + 1, Gelaende.terrain((x, z) -> 64, 0, 0))).plan());
        CorridorNetwork replanned = startAndStop(other);
        assertEquals(replanned, store(other).load().orElseThrow());
        assertEquals(SEED, replanned.worldSeed());
        // No alpha in the replanned network shows that the file of seed 2 was discarded and the
        // world's own capitals were used instead.
        assertFalse(replanned.settlement("alpha").isPresent());
    }
}
