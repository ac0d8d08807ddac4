package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeNoise;

/**
 * Per-chunk rolls out of 100. Each kind has its own salt, so its roll is drawn apart from the
 * others for the same chunk.
 */
public final class PhaseFourDensityPolicy {
	private static final long WILDERNESS_SCENERY_SALT = 6289642210686485327L;
	private static final long ROADSIDE_SCENERY_SALT = 5931030995981124677L;
	private static final long FREE_LOOT_SALT = 5784932353302418003L;

	private PhaseFourDensityPolicy() {}

	/** Enables wilderness scenery in about 40% of chunks. */
	public static boolean wildernessSceneryChunkEnabled(long seed, int chunkX, int chunkZ) {
		return PhaseThreeNoise.bounded(seed, WILDERNESS_SCENERY_SALT,
				chunkX, chunkZ, 100) < 40;
	}

	/** Enables roadside scenery in about 85% of chunks. */
	public static boolean roadsideSceneryChunkEnabled(long seed, int chunkX, int chunkZ) {
		return PhaseThreeNoise.bounded(seed, ROADSIDE_SCENERY_SALT, chunkX, chunkZ, 100) < 85;
	}

	/** Enables free loot in about 10% of chunks. */
	public static boolean freeLootChunkEnabled(long seed, int chunkX, int chunkZ) {
		return PhaseThreeNoise.bounded(seed, FREE_LOOT_SALT, chunkX, chunkZ, 100) < 10;
	}
}
