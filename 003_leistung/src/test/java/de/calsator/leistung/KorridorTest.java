/*
 * Checks that the nearest-corridor search returns exactly the arrays of Korridor.original on
 * seeded random corridor networks. One test calls the planner's private static existingProjection
 * by reflection over a fixed grid. The other calls Korridor.existingProjection with random points,
 * ranges and an optional filter predicate. Both tests count non-null results and require a
 * minimum, so a search that returns null everywhere cannot pass by matching an empty reference.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.corridor.CorridorNetwork;
import com.ixnovik.roadnetwork.corridor.CorridorNetworkPlanner;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiPredicate;
import org.junit.jupiter.api.Test;

/**
 * The fast corridor projection: the planner's nearest-road search, overwritten by CorridorNetworkPlannerMixin,
 * gives exactly the result of the full scan it replaces.
 */
class KorridorTest {
    private static final CorridorNetwork.Kind[] ARTEN = CorridorNetwork.Kind.values();

    @Test
    void diePlanerSucheGibtDasErgebnisDerVollenSuche() throws Exception {
        // with the mixins applied this is the fast search; without them, the planner's own code against the copy
        List<CorridorNetwork.Corridor> netz = netz(new Random(7), 12);
        // The method is looked up by its exact parameter list and invoked with a null receiver, so
        // it must stay static with this signature.
        Method suche = CorridorNetworkPlanner.class.getDeclaredMethod("existingProjection", List.class,
                double.class, double.class, double.class, BiPredicate.class);
        suche.setAccessible(true);
        int treffer = 0;
        // The steps 37 and 41 give 22 x values and 20 z values, 440 points in all, each searched
        // with range 60 and no filter.
        for (int x = -400; x <= 400; x += 37) {
            for (int z = -400; z <= 400; z += 41) {
                double[] erwartet = Korridor.original(netz, x, z, 60, null);
                // assertArrayEquals also passes when both sides are null, that is when no corridor
                // lies within range.
                assertArrayEquals(erwartet, (double[]) suche.invoke(null, netz, x, z, 60.0, null), x + "," + z);
                treffer += erwartet == null ? 0 : 1;
            }
        }
        assertTrue(treffer > 20, "too few hits to compare: " + treffer);
    }

    @Test
    void schnelleUndVolleSucheStimmenUeberein() {
        Random r = new Random(20261214L);
        // the predicate rejects part of the candidates, so a nearer rejected one must not hide a farther one
        BiPredicate<Double, Double> grenze = (x, z) -> ((int) Math.floor(x / 8) + (int) Math.floor(z / 8)) % 3 != 0;
        int treffer = 0;
        for (int runde = 0; runde < 20; runde++) {
            List<CorridorNetwork.Corridor> netz = netz(r, 1 + r.nextInt(10));
            for (int i = 0; i < 200; i++) {
                double x = r.nextDouble() * 900 - 450;
                double z = r.nextDouble() * 900 - 450;
                double weite = 5 + r.nextDouble() * 120;
                // Even iterations search without a filter and odd ones with it, so each path is
                // compared 2000 times over the 20 rounds.
                BiPredicate<Double, Double> g = i % 2 == 0 ? null : grenze;
                double[] voll = Korridor.original(netz, x, z, weite, g);
                assertArrayEquals(voll, Korridor.existingProjection(netz, x, z, weite, g), runde + "/" + i);
                treffer += voll == null ? 0 : 1;
            }
        }
        assertTrue(treffer > 500, "too few hits to compare: " + treffer);
    }

    /**
     * Each corridor starts at a random point in [-400, 400) and walks 2 to 31 samples with steps
     * of up to 20 blocks per axis. About one sample in four gets a random kind and the rest get
     * EARTHWORK.
     */
    private static List<CorridorNetwork.Corridor> netz(Random r, int anzahl) {
        List<CorridorNetwork.Corridor> netz = new ArrayList<>();
        for (int k = 0; k < anzahl; k++) {
            List<CorridorNetwork.Sample> proben = new ArrayList<>();
            double x = r.nextDouble() * 800 - 400;
            double z = r.nextDouble() * 800 - 400;
            int n = 2 + r.nextInt(30);
            for (int i = 0; i < n; i++) {
                proben.add(new CorridorNetwork.Sample(x, z, 120 + r.nextInt(40),
                        r.nextInt(4) == 0 ? ARTEN[r.nextInt(ARTEN.length)] : CorridorNetwork.Kind.EARTHWORK));
                // now and then a sample on the same spot (a zero-length segment)
                if (r.nextInt(12) != 0) {
                    x += r.nextDouble() * 40 - 20;
                    z += r.nextDouble() * 40 - 20;
                }
            }
            netz.add(korridor("k" + k, proben));
        }
        return netz;
    }

    private static CorridorNetwork.Corridor korridor(String id, List<CorridorNetwork.Sample> proben) {
        return new CorridorNetwork.Corridor(id, "von", "nach", 3.0, proben);
    }
}
