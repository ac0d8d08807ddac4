package de.calsator.world.port211.gametest;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Assertion helpers for game-tests.
 */
public final class GtAssert {

    private GtAssert() {}

    /**
     * Assert that the actual value equals the expected value; throws a
     * {@link GameTestAssertException} with a descriptive message if not.
     */
    public static <N> void assertValueEqual(GameTestHelper context, N actual, N expected, String valueName) {
        // equals is called on actual, so a null actual throws NullPointerException rather than
        // this assertion error.
        if (!actual.equals(expected)) {
            throw new GameTestAssertException("Expected " + valueName + " to be " + expected + ", but was " + actual);
        }
    }
}
