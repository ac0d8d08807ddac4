package de.calsator.world.port211.gametest;

import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Built-in test-function consumers.
 */
public final class BuiltinTestFunctions {

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private BuiltinTestFunctions() {
        // Utility class
    }

	/**
	 * Trivial test that always passes.
	 */
	public static final Consumer<GameTestHelper> ALWAYS_PASS = GameTestHelper::m_177412_;
}
