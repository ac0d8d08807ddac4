package de.calsator.world.port211.gametest;

import java.util.List;

import net.minecraft.core.Holder;

/**
 * Marker for game-test environments; {@link AllOf} groups several of them.
 */
public interface TestEnvironmentDefinition<T> {
	record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<Object> {
		@SafeVarargs
		public AllOf(Holder<TestEnvironmentDefinition<?>>... definitions) {
			// The varargs form goes through List.of, which rejects null holders and produces an
			// immutable list.
			this(List.of(definitions));
		}
	}
}
