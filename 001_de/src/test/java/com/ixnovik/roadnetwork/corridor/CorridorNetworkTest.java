/*
 * Tests CorridorNetworkPlanner, CorridorPlanStore and CorridorLifecycle.Binding together. A
 * planning context from Gelaende is planned into a CorridorNetwork, which the store writes and
 * reads back and the binding indexes into pieces per chunk. Publishing saves before it swaps a
 * network in, builds a new piece index and bumps the revision only when new corridors arrive, and
 * does nothing after close. Each test works in its own temporary directory.
 */
package com.ixnovik.roadnetwork.corridor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.roads.RoadCorridorContracts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The corridor network: planned from the Cities capitals, kept in the world save, indexed per chunk, extended by publishing. */
class CorridorNetworkTest {
    @TempDir
    Path dir;

    private static CorridorNetwork.Corridor corridor(CorridorNetwork network, String id) {
        // Puts the network's census into the failure message, so a missing id shows what was
        // planned instead.
        return network.corridor(id).orElseThrow(() -> new AssertionError("no corridor " + id + " in " + network.census()));
    }

    @Test
    void plannedBetweenCapitalExitsAndKeptInTheWorldSave() throws IOException {
        CorridorNetwork network = new CorridorNetworkPlanner(
                Gelaende.zweiStaedte(42L, Gelaende.terrain((x, z) -> 64, 0, 0))).plan();

        CorridorNetwork.Corridor road = corridor(network, "corridor:alpha>beta");
        CorridorNetwork.Sample first = road.samples().get(0);
        CorridorNetwork.Sample last = road.samples().get(road.samples().size() - 1);
        // Alpha's east exit lies at x 40 and Beta's west exit at x 960. Samples sit on block
        // centres, hence the .5.
        assertEquals(40.5, first.x(), 1e-9);
        assertEquals(960.5, last.x(), 1e-9);
        // halfY 128 equals ground y 64 doubled, so heights are counted in half blocks; on flat
        // ground the whole road stays level earthwork.
        assertTrue(road.samples().stream().allMatch(s -> s.halfY() == 128 && s.kind() == CorridorNetwork.Kind.EARTHWORK));
        // The unused north exit of Alpha gets a road that ends at road works.
        CorridorNetwork.Corridor stub = network.corridors().stream().filter(c -> c.id().startsWith("stub:alpha:north"))
                .findFirst().orElseThrow();
        assertTrue(stub.construction());
        // One intercity corridor plus one stub: Beta's only exit is taken by the intercity road,
        // so no stub starts there.
        assertEquals(2, network.corridors().size());

        CorridorPlanStore store = new CorridorPlanStore(dir.resolve("data"));
        // Before anything is saved, the store reports empty rather than failing.
        assertEquals(Optional.empty(), store.load());
        store.save(network);
        // A fresh store on the same folder reads back an equal network, so everything the network
        // holds survives the saved form.
        assertEquals(Optional.of(network), new CorridorPlanStore(dir.resolve("data")).load());
    }

    /** A capital's gateway starts deep inside its reservation; the corridor turns only past it. */
    @Test
    void aCorridorLeavesTheCapitalAlongItsGatewayBeforeItTurns() {
        // The exits sit 240 blocks from the centres while the reservations reach 576. On each side
        // the gateway axis therefore runs 336 blocks inside the bounds (576 - 240, and 2760 -
        // 2424).
        RoadCorridorContracts.Exit east = new RoadCorridorContracts.Exit("alpha", RoadCorridorContracts.Heading.EAST, 240, 64, 0);
        RoadCorridorContracts.Exit west = new RoadCorridorContracts.Exit("beta", RoadCorridorContracts.Heading.WEST, 2760, 64, 1500);
        CorridorNetwork network = new CorridorNetworkPlanner(new RoadCorridorContracts.PlanningContext(3L, "minecraft:overworld", List.of(
                new RoadCorridorContracts.Capital("alpha", "TEMPERATE", "minecraft:plains", 0, 0, 64,
                        new RoadCorridorContracts.Bounds(-576, -576, 576, 576), List.of(east)),
                new RoadCorridorContracts.Capital("beta", "TEMPERATE", "minecraft:plains", 3000, 1500, 64,
                        new RoadCorridorContracts.Bounds(2424, 924, 3576, 2076), List.of(west))),
                Gelaende.terrain((x, z) -> 64, 0, 0))).plan();
        CorridorNetwork.Corridor corridor = network.corridors().get(0);
        for (CorridorNetwork.Sample sample : corridor.samples()) {
            // Inside either reservation, every sample must keep the exit's z plus half a block.
            if (sample.x() <= 576) {
                assertEquals(0.5, sample.z(), 1e-9, "left the gateway axis at x " + sample.x());
            }
            if (sample.x() >= 2424) {
                assertEquals(1500.5, sample.z(), 1e-9, "left the gateway axis at x " + sample.x());
            }
        }
    }

    @Test
    void valleysBecomeBridgesAndHillsTunnelsUnderTheGradeLimit() {
        // A dry valley 44 blocks deep at x 300..500 and a hill 76 blocks high at x 620..720.
        RoadCorridorContracts.Terrain terrain = Gelaende.terrain(
                (x, z) -> x >= 300 && x < 500 ? 20 : x >= 620 && x < 720 ? 140 : 64, 0, 0);
        CorridorNetwork.Corridor road = corridor(new CorridorNetworkPlanner(Gelaende.zweiStaedte(7L, terrain)).plan(),
                "corridor:alpha>beta");

        List<CorridorNetwork.Sample> samples = road.samples();
        for (CorridorNetwork.Sample sample : samples) {
            // The checked ranges leave 40 blocks at each valley edge and 30 at each hill edge, so
            // ramps and portals near the slopes are not judged.
            if (sample.x() > 340 && sample.x() < 460) {
                assertEquals(CorridorNetwork.Kind.BRIDGE, sample.kind(), "over the valley at " + sample.x());
            }
            if (sample.x() > 650 && sample.x() < 690) {
                assertEquals(CorridorNetwork.Kind.TUNNEL, sample.kind(), "through the hill at " + sample.x());
            }
        }
        // The grade limit: neighbouring samples differ by at most one half block. A 44-block drop
        // or a 76-block rise can therefore only be crossed as a bridge or a tunnel.
        for (int i = 1; i < samples.size(); i++) {
            assertTrue(Math.abs(samples.get(i).halfY() - samples.get(i - 1).halfY()) <= 1, "grade at sample " + i);
        }
        assertEquals(128, samples.get(0).halfY());
        assertEquals(128, samples.get(samples.size() - 1).halfY());
        // Both ends stay earthwork inside the gateways.
        assertEquals(CorridorNetwork.Kind.EARTHWORK, samples.get(1).kind());
        assertEquals(CorridorNetwork.Kind.EARTHWORK, samples.get(samples.size() - 2).kind());
    }

    @Test
    void aDamagedSaveIsRefused() throws IOException {
        CorridorPlanStore store = new CorridorPlanStore(dir);
        store.save(new CorridorNetworkPlanner(Gelaende.zweiStaedte(1L, Gelaende.terrain((x, z) -> 64, 0, 0))).plan());
        byte[] saved = Files.readAllBytes(store.path());

        // A file cut in half must fail to load rather than yield a partial network.
        Files.write(store.path(), java.util.Arrays.copyOf(saved, saved.length / 2));
        assertThrows(IOException.class, store::load);
        // A four-byte file is refused as well.
        Files.write(store.path(), new byte[]{0x1f, (byte) 0x8b, 0, 0});
        assertThrows(IOException.class, store::load);
    }

    @Test
    void piecesReachTheChunksOfTheirBandOnly() {
        RoadCorridorContracts.Terrain terrain = Gelaende.terrain((x, z) -> x >= 300 && x < 500 ? 20 : 64, 0, 0);
        RoadCorridorContracts.PlanningContext context = Gelaende.zweiStaedte(5L, terrain);
        CorridorNetwork network = new CorridorNetworkPlanner(context).plan();
        // The server argument is null; this test only uses what the binding derives from the
        // context, the store and the network.
        CorridorLifecycle.Binding binding = new CorridorLifecycle.Binding(null, context,
                new CorridorPlanStore(dir), network);

        // The corridor runs along z 0.5 with half width 5.5: chunks z -1 and 0 hold it, z 2 does not.
        List<RoadCorridorContracts.Piece> inChunk = binding.piecesForChunk(12, 0);
        assertFalse(inChunk.isEmpty());
        assertFalse(binding.piecesForChunk(12, -1).isEmpty());
        // Chunk z 2 starts at block z 32, well past 0.5 + 5.5 = 6, so no piece may reach it.
        assertTrue(binding.piecesForChunk(12, 2).isEmpty());
        assertTrue(inChunk.stream().allMatch(p -> p.kind() == RoadCorridorContracts.PieceKind.EARTHWORK
                && p.halfWidthBlocks() == CorridorNetworkPlanner.INTERCITY_HALF_WIDTH));
        // Over the valley (x 400 = chunk 25) the pieces are bridges.
        assertTrue(binding.piecesForChunk(25, 0).stream().allMatch(p -> p.kind() == RoadCorridorContracts.PieceKind.BRIDGE));
        // worldSeed comes from the planning context's seed, here 5.
        assertEquals(5L, binding.worldSeed());
    }

    @Test
    void publishingSavesFirstReplansOnlyOnRequestAndEndsAtClose() throws IOException {
        RoadCorridorContracts.PlanningContext context = Gelaende.zweiStaedte(9L, Gelaende.terrain((x, z) -> 64, 0, 0));
        CorridorNetwork network = new CorridorNetworkPlanner(context).plan();
        CorridorPlanStore store = new CorridorPlanStore(dir.resolve("data"));
        CorridorLifecycle.Binding binding = new CorridorLifecycle.Binding(null, context, store, network);
        CorridorPieceIndex index = binding.index();

        // A scanned cell without new roads: saved, same index and revision.
        CorridorNetwork scanned = network.extend(List.of(), List.of(), 3, 4);
        assertTrue(binding.publish(scanned, false));
        assertEquals(scanned, store.load().orElseThrow());
        assertSame(index, binding.index());
        assertEquals(0L, binding.revision());
        // Cell (3, 4) was marked as scanned by extend, so FeederPlanner no longer offers it as a
        // candidate.
        assertFalse(FeederPlanner.candidateCells(binding.network(), 8, 10_000).stream()
                .anyMatch(c -> c[0] == 3 && c[1] == 4));

        // A feeder: new index, signs planned, revision 1.
        CorridorNetwork.Corridor feeder = new CorridorNetwork.Corridor("feeder:gamma", "gamma",
                FeederPlanner.JUNCTION_PREFIX + "corridor:alpha>beta", FeederPlanner.FEEDER_HALF_WIDTH,
                List.of(new CorridorNetwork.Sample(500.5, 300.5, 128, CorridorNetwork.Kind.EARTHWORK),
                        new CorridorNetwork.Sample(500.5, 0.5, 128, CorridorNetwork.Kind.SHARED)));
        // The feeder ends on a SHARED sample at z 0.5, on the intercity axis, and its junction is
        // named by JUNCTION_PREFIX plus the corridor id.
        CorridorNetwork extended = scanned.extend(List.of(feeder), List.of(
                new CorridorNetwork.Settlement("gamma", "TEMPERATE", 500, 340, 64)), 0, 0);
        assertTrue(binding.publish(extended, true));
        assertNotSame(index, binding.index());
        assertEquals(1L, binding.revision());
        assertTrue(binding.snapshot().planned());
        // Chunk (31, 12) spans x 496..511 and z 192..207, which the feeder crosses at x 500.5 on
        // its way from z 300.5 to 0.5.
        assertFalse(binding.piecesForChunk(31, 12).isEmpty());

        // Once closed, nothing is saved or published.
        binding.close();
        // After close, publish returns false, the binding keeps the extended network and the file
        // keeps its last save.
        assertFalse(binding.publish(network, true));
        assertEquals(extended, binding.network());
        assertEquals(extended, store.load().orElseThrow());
    }

    @Test
    void aNetworkThatCannotBeSavedIsNotPublished() throws IOException {
        RoadCorridorContracts.PlanningContext context = Gelaende.zweiStaedte(9L, Gelaende.terrain((x, z) -> 64, 0, 0));
        CorridorNetwork network = new CorridorNetworkPlanner(context).plan();
        // A plain file where the data folder should be makes saving fail, so publish must leave
        // both the network and the revision untouched.
        Files.writeString(dir.resolve("data"), "a file where the data folder should be");
        CorridorLifecycle.Binding binding = new CorridorLifecycle.Binding(null, context,
                new CorridorPlanStore(dir.resolve("data")), network);

        assertFalse(binding.publish(network.extend(List.of(), List.of(), 1, 1), true));
        assertSame(network, binding.network());
        assertEquals(0L, binding.revision());
    }
}
