/*
 * Plans road signs with B7Schild.plan over networks from CorridorNetworkPlanner and checks where
 * the signs stand and what they say. signs walks every corridor segment by ordinal, asks the plan
 * for the signs there and pairs each with its corridor. Its count check ensures that plan.at
 * reaches every sign the plan holds. One test checks content in both directions and on the
 * road-works stub; the other checks placement around bridges and tunnels.
 */
package com.ixnovik.roadnetwork.corridor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.roadsign.RoadSignContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The road signs planned for a corridor network (the sign planner thread's job). */
class RoadSignPlanTest {
    private record Placed(CorridorNetwork.Corridor corridor, RoadSignPlanner.Sign sign) {
        RoadSignContent.Style style() {
            return sign.content().style();
        }

        String firstLine() {
            // A sign without rows reads as an empty first line, so the filters on text skip it
            // instead of throwing.
            return sign.content().rows().isEmpty() ? "" : sign.content().rows().get(0).text();
        }
    }

    private static List<Placed> signs(CorridorNetwork network) {
        RoadSignPlanner.Plan plan = B7Schild.plan(network, RoadSignPlanner.names(network::settlement));
        List<Placed> all = new ArrayList<>();
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            // ordinal runs from 0 to size minus 2, one value per segment between neighbouring
            // samples.
            for (int ordinal = 0; ordinal + 1 < corridor.samples().size(); ordinal++) {
                for (RoadSignPlanner.Sign sign : plan.at(corridor.id(), ordinal)) {
                    all.add(new Placed(corridor, sign));
                }
            }
        }
        // Equal counts mean the plan holds no sign at an ordinal outside that range.
        assertEquals(plan.count(), all.size());
        return all;
    }

    @Test
    void intercityAndRoadWorksCorridorsGetTheirSigns() {
        CorridorNetwork network = new CorridorNetworkPlanner(
                Gelaende.zweiStaedte(3L, Gelaende.terrain((x, z) -> 64, 0, 0))).plan();
        List<Placed> signs = signs(network);

        List<Placed> intercity = signs.stream().filter(p -> p.corridor().id().equals("corridor:alpha>beta")).toList();
        // Leaving Alpha towards Beta: a direction board to Beta, then the place sign of Beta before arriving.
        assertTrue(intercity.stream().anyMatch(p -> p.sign().forward() && p.style() == RoadSignContent.Style.DIRECTION
                && p.firstLine().equals("Beta")), intercity::toString);
        assertTrue(intercity.stream().anyMatch(p -> p.sign().forward() && p.style() == RoadSignContent.Style.PLACE
                && p.firstLine().equals("Beta")));
        // And the other way round for Alpha.
        assertTrue(intercity.stream().anyMatch(p -> !p.sign().forward() && p.style() == RoadSignContent.Style.DIRECTION
                && p.firstLine().equals("Alpha")));
        assertTrue(intercity.stream().anyMatch(p -> !p.sign().forward() && p.style() == RoadSignContent.Style.PLACE
                && p.firstLine().equals("Alpha")));

        // Only the forward signs of the construction stub are taken, ordered by ordinal along it:
        // notice, then road works, then dead end.
        List<RoadSignContent.Style> works = signs.stream().filter(p -> p.corridor().construction() && p.sign().forward())
                .map(Placed::style).toList();
        assertEquals(List.of(RoadSignContent.Style.NOTICE, RoadSignContent.Style.ROADWORKS, RoadSignContent.Style.DEAD_END),
                works);
    }

    @Test
    void signsStandBesideEarthworkOnlyAndKeepTheirDistance() {
        // Long valley and hill: bridge and tunnel samples, with a tunnel sign before each portal.
        CorridorNetwork network = new CorridorNetworkPlanner(Gelaende.zweiStaedte(3L,
                Gelaende.terrain((x, z) -> x >= 150 && x < 450 ? 10 : x >= 600 && x < 760 ? 150 : 64, 0, 0))).plan();
        List<Placed> signs = signs(network);

        assertTrue(signs.stream().anyMatch(p -> p.style() == RoadSignContent.Style.TUNNEL));
        for (Placed placed : signs) {
            // sign.index() is a sample index, and the sample at that index must be earthwork.
            CorridorNetwork.Sample at = placed.corridor().samples().get(placed.sign().index());
            assertEquals(CorridorNetwork.Kind.EARTHWORK, at.kind(), placed.toString());
            for (Placed other : signs) {
                if (other != placed && other.corridor() == placed.corridor()
                        && other.sign().forward() == placed.sign().forward()) {
                    // Two signs on the same corridor facing the same direction must stand at least
                    // MIN_GAP samples apart.
                    assertFalse(Math.abs(other.sign().index() - placed.sign().index()) < B7Schild.MIN_GAP,
                            placed + " and " + other);
                }
            }
        }
        // A sample on a bridge takes no sign.
        CorridorNetwork.Corridor road = network.corridor("corridor:alpha>beta").orElseThrow();
        int bridge = road.samples().indexOf(road.samples().stream()
                .filter(s -> s.kind() == CorridorNetwork.Kind.BRIDGE).findFirst().orElseThrow());
        // footprint gives null at the first bridge sample, even for a small dead-end sign.
        assertEquals(null, RoadSignPlanner.footprint(road, bridge, true,
                RoadSignContent.small(RoadSignContent.Style.DEAD_END, "")));
    }
}
