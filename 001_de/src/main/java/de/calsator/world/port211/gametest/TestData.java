package de.calsator.world.port211.gametest;

import net.minecraft.resources.ResourceLocation;

/**
 * Registration metadata for a single game test.
 */
public record TestData<E>(
	E environment,
	ResourceLocation structure,
	int maxTicks,
	int setupTicks,
	boolean required
) {}
