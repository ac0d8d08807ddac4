/*
 * Decorates one worldgen chunk with at most one block. `place` first gates the chunk by two seeded
 * density rolls and by whether it contains road blocks. It then tries two planned positions, each
 * resolving biome, roadside context, palette entry, block and facing. `placeCandidate` then checks
 * footprint, keep-out zones, support, structure overlap and clearance before setting the block.
 * Every helper reuses the caller's single `MutableBlockPos`, so a position it returns is
 * overwritten by the next helper call. After the chunk-position check, every exit reports
 * attempts, placements and elapsed nanoseconds to `PhaseFourWorldgenMetrics`.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.terrain.DtcBlockTags;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Places at most one natural static block per chunk.  A worker can place only
 * its current 16×16 chunk, and the whole footprint is checked to lie inside
 * that chunk before mutation.
 */
public final class PhaseFourDecorWorldgen {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Keep-out radius around the zone origin, widened by the footprint radius in `reserved`; a
	 * radius-1 footprint gives 65, compared as 4225 squared blocks.
	 */
	private static final int SPAWN_RESERVE_RADIUS = 64;
	private static final int TRADER_RESERVE_RADIUS = 48;
	/**
	 * Carriageway is sought only at distances 2 and 3, because distance 1 is handled by the
	 * adjacency rejection in `roadsideContext`.
	 */
	private static final int ROAD_SEARCH_RADIUS = 3;
	/**
	 * A carriageway block only counts when its height is within two blocks of the candidate's
	 * support height, so roads on a different terrace are ignored.
	 */
	private static final int ROAD_VERTICAL_TOLERANCE = 2;
	/**
	 * Surface scans look at the heightmap level and up to two blocks below it, three levels in
	 * all.
	 */
	private static final int SURFACE_SEARCH_DEPTH = 2;
	/**
	 * Number of blocks above the floor that must be free, both for the footprint and for the
	 * roadside access corridor.
	 */
	private static final int CLEARANCE_HEIGHT = 2;
	/**
	 * Roadside supports must sit on three solid, fluid-free blocks below them.
	 */
	private static final int ROADSIDE_FOUNDATION_DEPTH = 3;
	/**
	 * Depth of the three-wide corridor kept free on the side of the block facing away from the
	 * road.
	 */
	private static final int ACCESS_RESERVE_DEPTH = 4;
	private static final Predicate<BlockState> ROAD_STATE =
			state -> state.m_204336_(DtcBlockTags.CITY_ROAD_PALETTE_V2);
	/**
	 * Concurrent set of "id|reason" keys, so each skip warning is logged once across all worker
	 * threads.
	 */
	private static final Set<String> MISSING_LOGGED = ConcurrentHashMap.newKeySet();
	/**
	 * The zero vector means no road. The four cardinal constants are compared by identity in
	 * `combine`, so only these instances may be passed there.
	 */
	private static final RoadsideContext NO_ROAD = new RoadsideContext(0, 0);
	private static final RoadsideContext ROAD_EAST = new RoadsideContext(1, 0);
	private static final RoadsideContext ROAD_WEST = new RoadsideContext(-1, 0);
	private static final RoadsideContext ROAD_SOUTH = new RoadsideContext(0, 1);
	private static final RoadsideContext ROAD_NORTH = new RoadsideContext(0, -1);

	private PhaseFourDecorWorldgen() {}

	/** Returns whether a static block was placed. */
	public static boolean place(WorldGenRegion region, ChunkAccess chunk, DtcCityWorldV10ChunkGenerator generator,
			StructureManager structureManager) {
		ChunkPos center = chunk.m_7697_();
		// Only proceeds when the region's chunk position equals this chunk's. This keeps every
		// later read and write inside the chunk being generated.
		if (!region.m_143488_().equals(center)) {
			return false;
		}
		long start = System.nanoTime();
		long seed = region.m_7328_();
		boolean wildernessEnabled = PhaseFourDensityPolicy
				.wildernessSceneryChunkEnabled(seed, center.f_45578_, center.f_45579_);
		boolean roadsideEnabled = PhaseFourDensityPolicy
				.roadsideSceneryChunkEnabled(seed, center.f_45578_, center.f_45579_);
		// Neither scenery kind is enabled for this chunk, so zero attempts are recorded.
		if (!wildernessEnabled && !roadsideEnabled) {
			PhaseFourWorldgenMetrics.decor(0L, 0L, System.nanoTime() - start);
			return false;
		}
		// True if any section's palette holds a road-palette state. Only then is a roadside
		// context computed.
		boolean cityChunk = containsRoadState(chunk);
		// With wilderness disabled, only roadside candidates can qualify, and those need a road in
		// the chunk.
		if (!wildernessEnabled && !cityChunk) {
			PhaseFourWorldgenMetrics.decor(0L, 0L, System.nanoTime() - start);
			return false;
		}
		// Structure starts are only needed for wilderness candidates, because roadside placement
		// skips the structure-piece check.
		List<StructureStart> structureStarts = wildernessEnabled && chunk.m_187678_()
				? structureManager.m_220477_(center, ignored -> true)
				: List.of();
		PhaseFourDecorCatalog.Snapshot catalog = RuntimeCatalogContexts.get()
				.require(region.m_6018_()).phaseFourDecor();
		Map<ResourceLocation, PhaseFourDecorDocument.Palette> wilderness = catalog.palettesByBiome();
		Map<ResourceLocation, PhaseFourDecorDocument.Palette> roadside = catalog.roadsidePalettesByBiome();
		// A missing zone snapshot makes `reserved` accept every position.
		ZoneLayoutSnapshot zoneSnapshot = generator.boundZoneLayoutSnapshot().orElse(null);
		BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
		int attempts = 0;
		boolean placed = false;
		// Two planned positions per chunk; the loop stops at the first successful placement.
		for (int index = 0; index < 2; index++) {
			PhaseFourDecorPlanner.LocalPosition local = PhaseFourDecorPlanner.localPosition(
					seed, center.f_45578_, center.f_45579_, index);
			int supportY = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, local.localX(), local.localZ());
			if (supportY < chunk.m_141937_()
					|| supportY + CLEARANCE_HEIGHT > chunk.m_151558_() - 1) {
				continue;
			}
			Optional<ResourceKey<Biome>> source = region.m_204166_(mutable.m_122178_(
					center.m_45604_() + local.localX(), supportY, center.m_45605_() + local.localZ())).m_203543_();
			if (source.isEmpty()) {
				continue;
			}
			ResourceLocation biome = source.orElseThrow().m_135782_();
			RoadsideContext road = cityChunk ? roadsideContext(
					chunk, center, local.localX(), local.localZ(), supportY, mutable) : NO_ROAD;
			// Because && binds tighter than ||, a roadside candidate needs roadside scenery
			// enabled and a wilderness candidate needs wilderness enabled.
			if (road.present() && !roadsideEnabled || !road.present() && !wildernessEnabled) {
				continue;
			}
			PhaseFourDecorDocument.Palette palette = (road.present() ? roadside : wilderness).get(biome);
			// The palette caps how many indices it uses. For example, `attemptsPerChunk` 1 lets
			// only index 0 through.
			if (palette == null || index >= palette.attemptsPerChunk()) {
				continue;
			}
			PhaseFourDecorPlanner.Candidate candidate = PhaseFourDecorPlanner.candidate(
					seed, center.f_45578_, center.f_45579_, index, palette);
			PhaseFourDecorDocument.Entry entry = palette.entries().get(candidate.entryIndex());
			// Attempts are counted once an entry is chosen, even if generator support, block
			// resolution or placement then fails.
			attempts++;
			if (!entry.supportsGenerator(generator.generatorVersion())) {
				continue;
			}
			Block block = resolve(entry);
			if (block == null) {
				continue;
			}
			BlockState state = orientedState(entry, block, candidate.facingIndex());
			// Blocks with a block entity are refused, and each such entry is logged once.
			if (state == null || state.m_155947_()) {
				if (state != null) {
					logOnce(entry.blockId(), "static Phase-4 entry has a BlockEntity");
				}
				continue;
			}
			if (placeCandidate(region, chunk, center, zoneSnapshot, entry, state, candidate,
					structureManager, structureStarts, road.present() ? road : NO_ROAD, mutable)) {
				placed = true;
				break;
			}
		}
		PhaseFourWorldgenMetrics.decor(attempts, placed ? 1L : 0L, System.nanoTime() - start);
		return placed;
	}

	/**
	 * Stops at the first section whose palette contains any state in the road palette tag.
	 */
	private static boolean containsRoadState(ChunkAccess chunk) {
		for (LevelChunkSection section : chunk.m_7103_()) {
			if (section.m_63002_(ROAD_STATE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds carriageway two or three blocks away along a single cardinal axis.
	 * Carriageway directly adjacent (diagonals included) or in more than one
	 * direction yields no roadside context.
	 */
	private static RoadsideContext roadsideContext(ChunkAccess chunk, ChunkPos center, int localX, int localZ,
			int roadY, BlockPos.MutableBlockPos mutable) {
		// Carriageway in the 3×3 square around the candidate, centre included, disqualifies it as
		// roadside.
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				if (carriagewayAt(chunk, center, localX + x, localZ + z, roadY, mutable)) {
					return NO_ROAD;
				}
			}
		}
		RoadsideContext result = NO_ROAD;
		// Directions are merged per distance. Road east at 2 and west at 3 gives a null conflict
		// and NO_ROAD, while road east at both 2 and 3 stays ROAD_EAST.
		for (int distance = 2; distance <= ROAD_SEARCH_RADIUS; distance++) {
			RoadsideContext east = carriagewayAt(chunk, center, localX + distance, localZ, roadY, mutable)
					? ROAD_EAST : NO_ROAD;
			RoadsideContext west = carriagewayAt(chunk, center, localX - distance, localZ, roadY, mutable)
					? ROAD_WEST : NO_ROAD;
			RoadsideContext south = carriagewayAt(chunk, center, localX, localZ + distance, roadY, mutable)
					? ROAD_SOUTH : NO_ROAD;
			RoadsideContext north = carriagewayAt(chunk, center, localX, localZ - distance, roadY, mutable)
					? ROAD_NORTH : NO_ROAD;
			result = combine(result, east);
			if (result == null) {
				return NO_ROAD;
			}
			result = combine(result, west);
			if (result == null) {
				return NO_ROAD;
			}
			result = combine(result, south);
			if (result == null) {
				return NO_ROAD;
			}
			result = combine(result, north);
			if (result == null) {
				return NO_ROAD;
			}
		}
		return result;
	}

	/**
	 * Null signals two different road directions; `roadsideContext` turns that into NO_ROAD.
	 */
	private static RoadsideContext combine(RoadsideContext existing, RoadsideContext added) {
		if (!added.present()) {
			return existing;
		}
		return existing.present() && existing != added ? null : added;
	}

	private static boolean carriagewayAt(ChunkAccess chunk, ChunkPos center, int localX, int localZ,
			int roadY, BlockPos.MutableBlockPos mutable) {
		// Columns outside the current chunk never count as carriageway.
		if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
			return false;
		}
		int surfaceY = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
		// Scans downward from the heightmap through replaceable blocks; the first solid
		// non-carriageway block ends the search.
		for (int apothem = 0; apothem <= SURFACE_SEARCH_DEPTH; apothem++) {
			int y = surfaceY - apothem;
			if (y < chunk.m_141937_()) {
				return false;
			}
			BlockState state = chunk.m_8055_(mutable.m_122178_(
					center.m_45604_() + localX, y, center.m_45605_() + localZ));
			if (state.m_204336_(DtcBlockTags.CITY_CARRIAGEWAY_V2)) {
				// Carriageway found too far above or below the support height is rejected rather
				// than scanned past.
				return Math.abs(y - roadY) <= ROAD_VERTICAL_TOLERANCE;
			}
			if (!replaceable(state)) {
				return false;
			}
		}
		return false;
	}

	private static Block resolve(PhaseFourDecorDocument.Entry entry) {
		// Entries tied to a mod that is not loaded are skipped and logged once.
		if (entry.optionalMod() != null && !entry.optionalMod().isBlank()
				&& !ModList.get().isLoaded(entry.optionalMod())) {
			logOnce(entry.blockId(), "optional mod is absent");
			return null;
		}
		Block block = BuiltInRegistries.f_256975_
				.m_6612_(ResourceLocation.parse(entry.blockId())).orElse(null);
		// An unknown id or a lookup result equal to `Blocks.f_50016_` is treated as absent.
		if (block == null || block == Blocks.f_50016_) {
			logOnce(entry.blockId(), "registry entry is absent");
			return null;
		}
		return block;
	}

	/**
	 * The candidate's facing index is passed as `dataValue` to `Direction.m_122407_` only for
	 * entries marked `horizontalFacing`; other entries keep the default state.
	 */
	private static BlockState orientedState(PhaseFourDecorDocument.Entry entry, Block block, int dataValue) {
		BlockState state = block.m_49966_();
		if (!entry.horizontalFacing()) {
			return state;
		}
		// A facing-flagged entry whose block lacks the horizontal facing property yields null, and
		// `place` skips it.
		if (!state.m_61138_(BlockStateProperties.f_61374_)) {
			logOnce(entry.blockId(), "audited horizontal FACING property is absent");
			return null;
		}
		return state.m_61124_(BlockStateProperties.f_61374_, Direction.m_122407_(dataValue));
	}

	/**
	 * Checks are ordered from cheap to costly. Chunk bounds and keep-out come first, then anchor
	 * support, then the roadside corridor. Per-column slope, structure and clearance checks
	 * follow, and finally the block's own survival test before the write.
	 */
	private static boolean placeCandidate(WorldGenRegion region, ChunkAccess chunk, ChunkPos center,
			ZoneLayoutSnapshot zone, PhaseFourDecorDocument.Entry entry, BlockState state,
			PhaseFourDecorPlanner.Candidate candidate, StructureManager structureManager,
			List<StructureStart> structureStarts, RoadsideContext road, BlockPos.MutableBlockPos mutable) {
		int radius = entry.footprintRadius();
		int centerX = center.m_45604_() + candidate.localX();
		int centerZ = center.m_45605_() + candidate.localZ();
		// With radius 1, a centre at local x 0 reaches x −1 outside the chunk, so it is rejected.
		if (!insideCenterChunk(center, centerX, centerZ, radius) || reserved(zone, centerX, centerZ, radius)) {
			return false;
		}
		int anchorY = supportY(region, chunk, center, candidate.localX(), candidate.localZ(),
				road.present(), mutable);
		if (anchorY == Integer.MIN_VALUE || anchorY + CLEARANCE_HEIGHT > chunk.m_151558_() - 1) {
			return false;
		}
		// The block goes one above its support; the clearance checks start at this floor.
		int floorY = anchorY + 1;
		if (road.present() && !accessCorridorClear(
				chunk, center, candidate.localX(), candidate.localZ(), floorY, road, mutable)) {
			return false;
		}
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				int supportY = dx == 0 && dz == 0
						? anchorY
						: supportY(region, chunk, center, candidate.localX() + dx,
						candidate.localZ() + dz, road.present(), mutable);
				// Every footprint column needs its own support within `maxSlope` of the centre.
				// With slope 1 and anchor 64, a column supported at 66 fails.
				if (supportY == Integer.MIN_VALUE || Math.abs(supportY - anchorY) > entry.maxSlope()) {
					return false;
				}
				if (!road.present() && intersectsStructurePiece(
						structureManager, structureStarts, centerX + dx, supportY, floorY, centerZ + dz, mutable)) {
					return false;
				}
				for (int height = 0; height < CLEARANCE_HEIGHT; height++) {
					BlockState current = chunk.m_8055_(mutable.m_122178_(
							centerX + dx, floorY + height, centerZ + dz));
					// Only the centre column's floor block may be any replaceable state; every
					// other checked cell must be plain air.
					boolean requiredAir = dx == 0 && dz == 0 && height == 0;
					if (requiredAir ? !replaceable(current) : !current.m_60795_()) {
						return false;
					}
				}
			}
		}
		BlockPos pos = new BlockPos(centerX, floorY, centerZ);
		if (!state.m_60710_(region, pos)) {
			return false;
		}
		// The result of the region write decides whether `place` counts the chunk as placed.
		return region.m_7731_(pos, state, 48);
	}

	/**
	 * Checks the support block and the clearance above the floor for an
	 * intersecting structure piece.
	 */
	private static boolean intersectsStructurePiece(StructureManager structureManager,
			List<StructureStart> structureStarts, int x, int supportY, int floorY, int z,
			BlockPos.MutableBlockPos mutable) {
		// The support block itself counts, so a block resting on a structure piece is rejected
		// too.
		if (structurePieceAt(structureManager, structureStarts, mutable.m_122178_(x, supportY, z))) {
			return true;
		}
		for (int height = 0; height < CLEARANCE_HEIGHT; height++) {
			if (structurePieceAt(structureManager, structureStarts,
					mutable.m_122178_(x, floorY + height, z))) {
				return true;
			}
		}
		return false;
	}

	private static boolean structurePieceAt(StructureManager structureManager,
			List<StructureStart> structureStarts, BlockPos pos) {
		for (StructureStart start : structureStarts) {
			// A start must pass its own check and its bounding box must contain the position
			// before the per-piece query on `StructureManager` runs.
			if (start.m_73603_() && start.m_73601_().m_71051_(pos)
					&& structureManager.m_220497_(pos, start)) {
				return true;
			}
		}
		return false;
	}

	private static int supportY(WorldGenRegion region, ChunkAccess chunk, ChunkPos center,
			int localX, int localZ, boolean roadside, BlockPos.MutableBlockPos mutable) {
		// `Integer.MIN_VALUE` is the "no support" sentinel checked by every caller.
		if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
			return Integer.MIN_VALUE;
		}
		int surfaceY = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
		for (int apothem = 0; apothem <= SURFACE_SEARCH_DEPTH; apothem++) {
			int y = surfaceY - apothem;
			if (y < chunk.m_141937_()) {
				return Integer.MIN_VALUE;
			}
			int absoluteX = center.m_45604_() + localX;
			int absoluteZ = center.m_45605_() + localZ;
			BlockPos.MutableBlockPos supportPosition = mutable.m_122178_(absoluteX, y, absoluteZ);
			BlockState support = chunk.m_8055_(supportPosition);
			// A support must be in a support tag, hold no fluid, have no block entity and pass the
			// upward-face test. Roadside supports also need a foundation; a failing but
			// replaceable block lets the scan continue one lower.
			if (!validSupport(support, roadside) || !support.m_60819_().m_76178_()
					|| support.m_155947_()
					|| !support.m_60783_(region, supportPosition, Direction.UP)
					|| roadside && !roadsideFoundation(region, chunk, absoluteX, y, absoluteZ, mutable)) {
				if (replaceable(support)) {
					continue;
				}
				return Integer.MIN_VALUE;
			}
			// Everything between the chosen support and the heightmap surface must be replaceable.
			// For example, surface 70 over support 69 requires 70 to be replaceable.
			for (int aboveY = y + 1; aboveY <= surfaceY; aboveY++) {
				if (!replaceable(chunk.m_8055_(mutable.m_122178_(absoluteX, aboveY, absoluteZ)))) {
					return Integer.MIN_VALUE;
				}
			}
			return y;
		}
		return Integer.MIN_VALUE;
	}

	private static boolean roadsideFoundation(WorldGenRegion region, ChunkAccess chunk,
			int absoluteX, int anchorY, int absoluteZ, BlockPos.MutableBlockPos mutable) {
		for (int depth = 1; depth <= ROADSIDE_FOUNDATION_DEPTH; depth++) {
			int y = anchorY - depth;
			if (y < chunk.m_141937_()) {
				return false;
			}
			BlockPos.MutableBlockPos position = mutable.m_122178_(absoluteX, y, absoluteZ);
			BlockState state = chunk.m_8055_(position);
			// Each foundation block must hold no fluid, have no block entity and pass the
			// upward-face test.
			if (!state.m_60819_().m_76178_() || state.m_155947_()
					|| !state.m_60783_(region, position, Direction.UP)) {
				return false;
			}
		}
		return true;
	}

	private static boolean accessCorridorClear(ChunkAccess chunk, ChunkPos center, int localX, int localZ,
			int floorY, RoadsideContext road, BlockPos.MutableBlockPos mutable) {
		// The corridor runs away from the road, across a three-block width. For ROAD_EAST (1,0),
		// inward is (−1,0) and lateral (0,−1), covering x−1..x−4 and z−1..z+1.
		int inwardX = -road.towardRoadX();
		int inwardZ = -road.towardRoadZ();
		int lateralX = -inwardZ;
		int lateralZ = inwardX;
		for (int depth = 1; depth <= ACCESS_RESERVE_DEPTH; depth++) {
			for (int lateral = -1; lateral <= 1; lateral++) {
				int columnX = localX + inwardX * depth + lateralX * lateral;
				int columnZ = localZ + inwardZ * depth + lateralZ * lateral;
				// A corridor column outside the chunk fails the check instead of being clipped.
				if (columnX < 0 || columnX > 15 || columnZ < 0 || columnZ > 15) {
					return false;
				}
				for (int height = 0; height < CLEARANCE_HEIGHT; height++) {
					BlockState state = chunk.m_8055_(mutable.m_122178_(
							center.m_45604_() + columnX, floorY + height, center.m_45605_() + columnZ));
					if (!replaceable(state)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean validSupport(BlockState state, boolean roadside) {
		return state.m_204336_(DtcBlockTags.PHASE_FOUR_NATURAL_SUPPORT)
				|| roadside && state.m_204336_(DtcBlockTags.CITY_ROADSIDE_SUPPORT_V2);
	}

	private static boolean replaceable(BlockState state) {
		// Air, or a block without fluid that `m_247087_` accepts.
		return state.m_60795_() || state.m_60819_().m_76178_() && state.m_247087_();
	}

	private static boolean insideCenterChunk(ChunkPos chunk, int x, int z, int radius) {
		// The bounds are inclusive chunk block edges, so the footprint may touch but not cross
		// them.
		return x - radius >= chunk.m_45604_() && x + radius <= chunk.m_45608_()
				&& z - radius >= chunk.m_45605_() && z + radius <= chunk.m_45609_();
	}

	/**
	 * Whether the footprint centre lies within the spawn or a trader keep-out
	 * radius, each widened by the footprint radius.
	 */
	private static boolean reserved(ZoneLayoutSnapshot zone, int centerX, int centerZ, int footprintRadius) {
		if (zone == null) {
			return false;
		}
		// Example: footprint 1 and a centre offset 60,30 from the origin gives 3600+900=4500 >
		// 4225, so it is not reserved.
		if (squaredDistance(centerX, centerZ, zone.origin().x(),
				zone.origin().z()) <= square(SPAWN_RESERVE_RADIUS + footprintRadius)) {
			return true;
		}
		for (ZoneLayoutSnapshot.TraderAnchor trader : zone.traderAnchors()) {
			if (squaredDistance(centerX, centerZ, trader.x(), trader.z())
					<= square(TRADER_RESERVE_RADIUS + footprintRadius)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes and returns long so squared radii cannot overflow int.
	 */
	private static long square(long value) {
		return value * value;
	}

	private static long squaredDistance(int firstX, int firstZ, int secondX, int secondZ) {
		// Casting before subtracting keeps far-apart coordinates from overflowing int.
		long dx = (long) firstX - secondX;
		long dz = (long) firstZ - secondZ;
		return dx * dx + dz * dz;
	}

	private static void logOnce(String id, String reason) {
		if (MISSING_LOGGED.add(id + '|' + reason)) {
			LOGGER.warn("Skipping optional Phase-4 decor {} once: {}", id, reason);
		}
	}

	/**
	 * Unit vector from the candidate toward the road, or zero when there is no road.
	 */
	private record RoadsideContext(int towardRoadX, int towardRoadZ) {
		private RoadsideContext {
			// Rejects diagonals and magnitudes above 1, so only the five shared constants are
			// valid values.
			if (Math.abs(towardRoadX) + Math.abs(towardRoadZ) > 1) {
				throw new IllegalArgumentException("roadside direction must be cardinal or absent");
			}
		}

		boolean present() {
			return towardRoadX != 0 || towardRoadZ != 0;
		}
	}
}
