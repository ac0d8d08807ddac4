package de.calsator.world.port211.gametest;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Wrapper around a single {@code Consumer<GameTestHelper>} test function.
 * Carries the function reference plus the {@link TestData} metadata used
 * when the test is registered.
 */
public class FunctionGameTestInstance {
	private final Consumer<GameTestHelper> function;
	private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

	public FunctionGameTestInstance(Consumer<GameTestHelper> function, TestData<Holder<TestEnvironmentDefinition<?>>> info) {
		// Both arguments are checked here, so a missing function or metadata fails when the
		// instance is built, not later at registration or run time.
		this.function = Objects.requireNonNull(function, "test function");
		this.info = Objects.requireNonNull(info, "test data");
	}

	/**
	 * Invoke the wrapped test function with the given helper.
	 */
	public void run(GameTestHelper helper) {
		// The helper goes to the wrapped function unchanged, and anything it throws reaches the
		// caller.
		function.accept(helper);
	}

	public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
		return this.info;
	}
}
