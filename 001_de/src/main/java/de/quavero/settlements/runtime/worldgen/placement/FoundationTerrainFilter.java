/*
 * Decides whether a rotated rectangular building foundation fits the terrain at a site, and picks
 * a deterministic rotation per chunk. The record holds a template size and height limits, checked
 * identically by CODEC and by the compact constructor. footprint maps an origin and rotation to a
 * world-space rectangle, and supports samples each column of that rectangle through a
 * caller-supplied ColumnSampler against a ground plane derived from the centre column.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.function.IntPredicate;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

public record FoundationTerrainFilter(
	int widthBlocks,
	int depthBlocks,
	int groundLevelDelta,
	int maximumCutBlocks,
	int maximumFillBlocks
) {
	public static final int MAXIMUM_TEMPLATE_SPAN_BLOCKS = 128;
	public static final int MAXIMUM_FOUNDATION_COLUMNS = 4_096;
	public static final int MAXIMUM_GROUND_LEVEL_DELTA = 16;
	public static final int MAXIMUM_CUT_BLOCKS = 16;
	public static final int MAXIMUM_FILL_BLOCKS = 16;
	/**
	 * maximum_fill_blocks may be omitted in data and then defaults to 0, matching the
	 * four-argument constructor.
	 */
	public static final Codec<FoundationTerrainFilter> CODEC = RecordCodecBuilder.create(instance ->
		instance.group(
			Codec.intRange(1, MAXIMUM_TEMPLATE_SPAN_BLOCKS).fieldOf("width_blocks").forGetter(FoundationTerrainFilter::widthBlocks),
			Codec.intRange(1, MAXIMUM_TEMPLATE_SPAN_BLOCKS).fieldOf("depth_blocks").forGetter(FoundationTerrainFilter::depthBlocks),
			Codec.intRange(0, MAXIMUM_GROUND_LEVEL_DELTA).fieldOf("ground_level_delta").forGetter(FoundationTerrainFilter::groundLevelDelta),
			Codec.intRange(0, MAXIMUM_CUT_BLOCKS).fieldOf("maximum_cut_blocks").forGetter(FoundationTerrainFilter::maximumCutBlocks),
			Codec.intRange(0, MAXIMUM_FILL_BLOCKS).optionalFieldOf("maximum_fill_blocks", 0)
				.forGetter(FoundationTerrainFilter::maximumFillBlocks)
		).apply(instance, FoundationTerrainFilter::new)
	);

	public FoundationTerrainFilter {
		if (widthBlocks < 1 || widthBlocks > MAXIMUM_TEMPLATE_SPAN_BLOCKS) {
			throw new IllegalArgumentException("foundation width outside supported range");
		}
		if (depthBlocks < 1 || depthBlocks > MAXIMUM_TEMPLATE_SPAN_BLOCKS) {
			throw new IllegalArgumentException("foundation depth outside supported range");
		}
		// With each side capped at 128 the product cannot overflow, yet the area cap is tighter
		// than the side caps: 64 by 64 gives 4096 and passes, 65 by 64 gives 4160 and is rejected.
		if (Math.multiplyExact(widthBlocks, depthBlocks) > MAXIMUM_FOUNDATION_COLUMNS) {
			throw new IllegalArgumentException("foundation area outside supported range");
		}
		if (groundLevelDelta < 0 || groundLevelDelta > MAXIMUM_GROUND_LEVEL_DELTA) {
			throw new IllegalArgumentException("ground-level delta outside supported range");
		}
		if (maximumCutBlocks < 0 || maximumCutBlocks > MAXIMUM_CUT_BLOCKS) {
			throw new IllegalArgumentException("maximum cut outside supported range");
		}
		if (maximumFillBlocks < 0 || maximumFillBlocks > MAXIMUM_FILL_BLOCKS) {
			throw new IllegalArgumentException("maximum fill outside supported range");
		}
	}

	public FoundationTerrainFilter(
		int widthBlocks,
		int depthBlocks,
		int groundLevelDelta,
		int maximumCutBlocks
	) {
		this(widthBlocks, depthBlocks, groundLevelDelta, maximumCutBlocks, 0);
	}

	/**
	 * Rotation swaps which axis width and depth run along and which side of the origin they extend
	 * to, while the origin stays a corner. Example: width 5, depth 3 at (100, 200) covers x
	 * 100..104, z 200..202 for NONE and x 98..100, z 200..204 for CLOCKWISE_90. Exact arithmetic
	 * throws on int overflow instead of wrapping.
	 */
	public Footprint footprint(int originX, int originZ, Rotation rotation) {
		return switch (Objects.requireNonNull(rotation, "rotation")) {
			case NONE -> new Footprint(originX, originZ, Math.addExact(originX, widthBlocks - 1), Math.addExact(originZ, depthBlocks - 1));
			case CLOCKWISE_90 -> new Footprint(
				Math.subtractExact(originX, depthBlocks - 1),
				originZ,
				originX,
				Math.addExact(originZ, widthBlocks - 1)
			);
			case CLOCKWISE_180 -> new Footprint(
				Math.subtractExact(originX, widthBlocks - 1),
				Math.subtractExact(originZ, depthBlocks - 1),
				originX,
				originZ
			);
			case COUNTERCLOCKWISE_90 -> new Footprint(
				originX,
				Math.subtractExact(originZ, widthBlocks - 1),
				Math.addExact(originX, depthBlocks - 1),
				originZ
			);
		};
	}

	/**
	 * The centre column sets the ground plane, and every footprint column must lie from
	 * maximumFillBlocks below to maximumCutBlocks above it. Example: centre surface 70, delta 2,
	 * cut 3, fill 1 give plane 68 and accepted surfaces 67..71, so a column at 72 fails. The loop
	 * returns false at the first failing column, so later columns are never sampled.
	 */
	public boolean supports(int originX, int originZ, Rotation rotation, ColumnSampler sampler) {
		final var columns = Objects.requireNonNull(sampler, "sampler");
		final var footprint = footprint(originX, originZ, rotation);
		final var centreX = footprint.centerX();
		final var centreZ = footprint.centerZ();
		final var centre = Objects.requireNonNull(columns.sample(centreX, centreZ), "center surface sample");
		final int finalGroundPlaneY = finalGroundPlaneY(centre.worldSurfaceY());
		final int highestAllowedSurfaceY = Math.addExact(finalGroundPlaneY, maximumCutBlocks);
		final int lowestAllowedSurfaceY = Math.subtractExact(finalGroundPlaneY, maximumFillBlocks);
		for (int x = footprint.minX(); x <= footprint.maxX(); ++x) {
			for (int z = footprint.minZ(); z <= footprint.maxZ(); ++z) {
				// Reuses the centre sample instead of sampling that column a second time.
				final var sample = x == centreX && z == centreZ
					? centre
					: Objects.requireNonNull(columns.sample(x, z), "foundation surface sample");
				// A column whose world-surface and ocean-floor heights differ is rejected
				// outright.
				if (sample.worldSurfaceY() != sample.oceanFloorY()) {
					return false;
				}
				if (sample.worldSurfaceY() < lowestAllowedSurfaceY) {
					return false;
				}
				if (sample.worldSurfaceY() > highestAllowedSurfaceY) {
					return false;
				}
				// Support is tested from one block below the lower of plane and column surface:
				// with plane 68, a surface of 70 tests from 67 and a surface of 67 tests from 66.
				final int supportStartY = Math.min(finalGroundPlaneY - 1, sample.worldSurfaceY() - 1);
				if (!sample.hasDryMotionBlockingSupport(supportStartY)) {
					return false;
				}
			}
		}
		return true;
	}

	public int finalGroundPlaneY(int centreSurfaceY) {
		return Math.subtractExact(centreSurfaceY, groundLevelDelta);
	}

	/** Draws one of the four Minecraft Y-axis rotations from fixed chunk state. */
	public static Rotation rotationFor(long worldSeed, int originChunkX, int originChunkZ) {
		// The result depends only on the three inputs, because the random is built fresh from a
		// constant seed before they are applied.
		final var random = new WorldgenRandom(new LegacyRandomSource(0L));
		random.m_190068_(worldSeed, originChunkX, originChunkZ);
		return Rotation.m_221990_(random);
	}

	/**
	 * Equals footprint(...).columns() for every rotation, since rotation only swaps the sides.
	 */
	public int foundationColumns() {
		return Math.multiplyExact(widthBlocks, depthBlocks);
	}

	public record Footprint(int minX, int minZ, int maxX, int maxZ) {
		public Footprint {
			if (minX > maxX || minZ > maxZ) {
				throw new IllegalArgumentException("inverted footprint");
			}
		}

		public int centerX() {
			// Summing in long avoids int overflow; the division truncates toward zero, so x -5..-2
			// gives centre -3.
			return (int) (((long) minX + maxX) / 2L);
		}

		public int centerZ() {
			return (int) (((long) minZ + maxZ) / 2L);
		}

		public int columns() {
			final int width = Math.addExact(Math.subtractExact(maxX, minX), 1);
			final int depth = Math.addExact(Math.subtractExact(maxZ, minZ), 1);
			return Math.multiplyExact(width, depth);
		}
	}

	@FunctionalInterface
	public interface ColumnSampler {
		ColumnSample sample(int x, int z);
	}

	public record ColumnSample(int worldSurfaceY, int oceanFloorY, IntPredicate dryMotionBlockingSupport) {
		public ColumnSample {
			Objects.requireNonNull(dryMotionBlockingSupport, "dryMotionBlockingSupport");
		}

		/**
		 * Passes topY to the predicate supplied with the sample; what counts as support is decided
		 * there.
		 */
		public boolean hasDryMotionBlockingSupport(int topY) {
			return dryMotionBlockingSupport.test(topY);
		}
	}
}
