/*
 * Checks the second search pass that this mod adds to b7_power's site planner. planen builds one
 * capital with one east gate, a straight earthwork road from that gate sampled every 4 blocks, and
 * flat ground at a given height. It then runs the planner through Stadt.mitWelt. One test needs
 * the second pass to find a site and counts it in Versorgung.KRAFTWERK_ZWEITER. The other captures
 * standard error while both passes fail and looks for the logged spawn distance.
 */
package de.calsator.stadtbild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.roadnetwork.corridor.CorridorNetwork;
import de.calsator.stadtbild.plan.Versorgung;
import de.ixvenia.b7power.site.SitePlanner;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Second power plant pass: b7_power's site planner, patched by this mod, plans a capital whose first pass finds
 * no site once more with widened limits; a capital that fails both gets its rejections logged.
 */
@ExtendWith(EinServer.class)
class KraftwerkTest {
    /** A capital at x, z with its one gate 240 blocks east, and a straight road of the given length leaving it. */
    private static List<SitePlanner.Planned> planen(int x, int z, int strasse, int boden) {
        // The gate sits 240 blocks east of the capital's centre at y 64, inside bounds reaching
        // 576 blocks each way.
        RoadCorridorContracts.Exit tor = new RoadCorridorContracts.Exit("capital_test",
                RoadCorridorContracts.Heading.EAST, x + 240, 64, z);
        RoadCorridorContracts.Capital kapitale = new RoadCorridorContracts.Capital("capital_test", "PINE_FOREST",
                "b7_biomes:pine_forest", x, z, 64, new RoadCorridorContracts.Bounds(x - 576, z - 576, x + 576, z + 576),
                List.of(tor));
        List<CorridorNetwork.Sample> proben = new ArrayList<>();
        // One sample every 4 blocks from the gate, with both ends included: a length of 600 gives
        // 151 samples.
        for (int i = 0; i <= strasse; i += 4) {
            proben.add(new CorridorNetwork.Sample(tor.x() + 0.5 + i, z + 0.5, 128, CorridorNetwork.Kind.EARTHWORK));
        }
        CorridorNetwork netz = new CorridorNetwork(1L, List.of(new CorridorNetwork.Corridor("corridor:capital_test>ost",
                "capital_test", "ost", 4.0, proben)), List.of(), Set.of());
        // Flat ground at boden everywhere, no city-owned cells and concurrent queries allowed, so
        // only the height difference to the road and the position decide.
        RoadCorridorContracts.Terrain gelaende = new RoadCorridorContracts.Terrain() {
            @Override
            public int seaLevel() {
                return 63;
            }

            @Override
            public int estimatedGroundY(int bx, int bz) {
                return boden;
            }

            @Override
            public RoadCorridorContracts.Surface exactSurface(int bx, int bz) {
                return new RoadCorridorContracts.Surface(boden, false, boden);
            }

            @Override
            public boolean cityOwned(int bx, int bz) {
                return false;
            }

            @Override
            public boolean supportsConcurrentQueries() {
                return true;
            }
        };
        return Stadt.mitWelt(true, () -> new SitePlanner(netz, gelaende).plan(List.of(kapitale)));
    }

    /** Ground 20 above the road is too steep for the first pass (16) and fits the second (26): counted once. */
    @Test
    void zweiterDurchgangFindetDasKraftwerk() {
        long vorher = Versorgung.KRAFTWERK_ZWEITER.sum();
        // Ground 84 is 20 above the gate's y 64, which by the test comment fails the first pass
        // and fits the second; the site then lies on that ground.
        List<SitePlanner.Planned> plaetze = planen(4000, 0, 600, 84);
        assertEquals(1, plaetze.size(), "site");
        assertEquals(84, plaetze.get(0).floorY());
        // The counter is static and shared across tests, so the test checks the difference from
        // its value before the call.
        assertEquals(vorher + 1, Versorgung.KRAFTWERK_ZWEITER.sum());
    }

    /** A capital by the spawn whose short road keeps every pad within 360 blocks of it: the reasons are logged. */
    @Test
    void beideDurchgaengeScheiternMitGruenden() {
        long vorher = Versorgung.KRAFTWERK_ZWEITER.sum();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        List<SitePlanner.Planned> plaetze;
        // Standard error is swapped only around the planning call and restored in finally, so a
        // failure does not leave later output captured.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // The gate lands at x 100 and the road ends at x 250, so every pad stays near the
            // spawn at ground 64.
            plaetze = planen(-140, 0, 150, 64);
        } finally {
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(plaetze.isEmpty(), plaetze.toString());
        assertEquals(vorher, Versorgung.KRAFTWERK_ZWEITER.sum());
        // The text searched for is the German log line for a capital that failed both passes, with
        // the spawn distance in the first group.
        Matcher spawn = Pattern.compile("auch im zweiten Durchgang nicht gefunden;.*Spawn-Abstand (\\d+)").matcher(text);
        assertTrue(spawn.find(), text);
        assertTrue(Integer.parseInt(spawn.group(1)) > 0, text);
    }
}
