/*
 * Compares Rang's cached rank and worldRank with the freshly computed rankOriginal and
 * worldRankOriginal. Each round switches between two owner objects with different inputs on one
 * thread. The second round repeats the same calls, so values remembered in the first round, and
 * values remembered after the switch, must still match.
 */
package de.calsator.leistung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * The cached settlement ranks (NaturalSettlementPlannerMixin): the same number as the fresh SHA-256 rank, also
 * when the planner's inputs change between calls on one thread.
 */
class RangTest {
    private static final byte[] DOMAENE = "probe-domain".getBytes(StandardCharsets.UTF_8);

    @Test
    void derGespeicherteRangGleichtDemFrischGerechneten() {
        Object eins = new Object();
        Object zwei = new Object();
        for (int runde = 0; runde < 2; runde++) {
            // The coordinates i and 7 - i run from (-3, 10) to (3, 4), so negative values are
            // covered as well.
            for (int i = -3; i <= 3; i++) {
                assertEquals(Rang.rankOriginal(DOMAENE, 42L, "katalog", "regeln", "stadt-a", "haus", i, 7 - i),
                        Rang.rank(eins, DOMAENE, 42L, "katalog", "regeln", "stadt-a", "haus", i, 7 - i));
            }
            // other inputs on the same thread: the prefix and the remembered places are the new ones'
            assertEquals(Rang.rankOriginal(DOMAENE, -5L, "katalog2", "regeln", "stadt-b", "haus", 1, 6),
                    Rang.rank(zwei, DOMAENE, -5L, "katalog2", "regeln", "stadt-b", "haus", 1, 6));
            assertEquals(Rang.worldRankOriginal(DOMAENE, 42L, "katalog", "regeln", "brunnen"),
                    Rang.worldRank(eins, DOMAENE, 42L, "katalog", "regeln", "brunnen"));
            assertEquals(Rang.worldRankOriginal(DOMAENE, -5L, "katalog2", "regeln", "brunnen"),
                    Rang.worldRank(zwei, DOMAENE, -5L, "katalog2", "regeln", "brunnen"));
        }
        // the coordinates are two fields: swapping them is another place
        assertNotEquals(Rang.rank(eins, DOMAENE, 42L, "katalog", "regeln", "stadt-a", "haus", 1, 6),
                Rang.rank(eins, DOMAENE, 42L, "katalog", "regeln", "stadt-a", "haus", 6, 1));
    }
}
