/*
 * Pins GarageDoors.decide at the edges of its thresholds, passing the random values in directly so
 * that every outcome is fixed.
 */
package de.ixvenia.b7overgrowth.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** How an opening of a garage wall is left: open, closed, dented or jammed with rows stuck, from its random values. */
class GarageDoorsTest {
    /**
     * Only the name of the decision is compared.
     */
    static String decide(int count, boolean roller, double roll, double liftRoll, double base, double wear) {
        return GarageDoors.decide(count, roller, roll, liftRoll, base, wear).name();
    }

    @Test
    void aSingleOpeningIsOpenAndRollersMostlyOpenWhileSlideDoorsJamDentOrStayShut() {
        assertEquals("open", decide(1, false, 0.0, 0.0, 0.9, 1.0));
        assertEquals("open", decide(4, true, 0.77, 0.5, 0.9, 0.5));
        // a roller past 0.78 jams; dented only from a dent fraction of 0.70
        assertEquals("jammed2", decide(4, true, 0.78, 0.5, 0.69, 0.5));
        assertEquals("jammed2d2", decide(4, true, 0.9, 0.5, 0.70, 0.5));
        // slide doors at wear 0.5: jammed below 0.18, dented below 0.48, else closed
        assertEquals("jammed1", decide(2, false, 0.17, 0.0, 0.2, 0.5));
        assertEquals("dent1", decide(2, false, 0.185, 0.0, 0.2, 0.5));
        assertEquals("dent3", decide(2, false, 0.475, 0.0, 0.9, 0.5));
        assertEquals("closed", decide(2, false, 0.485, 0.0, 0.9, 0.5));
    }

    @Test
    void stuckRowsStayBetweenOneAndTwoBelowTheOpeningCount() {
        // Stuck rows run from 1 to count - 2 and never drop below 1: count 2, and count 5 with
        // lift roll 0, give 1, while count 5 with lift roll 0.99 gives 3.
        assertEquals("jammed1", decide(2, false, 0.0, 0.99, 0.0, 0.5));
        assertEquals("jammed1", decide(5, false, 0.0, 0.0, 0.0, 0.5));
        assertEquals("jammed3", decide(5, false, 0.0, 0.99, 0.0, 0.5));
        // severity = base + 0.3 (wear - 0.5): 0.70 at wear 0 is medium, at wear 1 heavy
        assertEquals("jammed1d2", decide(3, false, 0.0, 0.0, 0.70, 0.0));
        assertEquals("jammed1d3", decide(3, false, 0.0, 0.0, 0.70, 1.0));
    }
}
