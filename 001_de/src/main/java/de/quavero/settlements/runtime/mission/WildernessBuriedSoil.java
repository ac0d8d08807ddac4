/*
 * Finds a roughly circular patch of natural top soil around a chosen block, checks that it still
 * matches world generation, and records each of its blocks as an origin owned by one
 * buried-supplies mission run, stored in chunk attachments. survey reads up to 81 three-block
 * columns through readColumn and keeps the inner-ring targets that leave enough soil around them.
 * claim rechecks the player, mission and run, re-reads every column through stillMatches, merges
 * the new origins with those already in each chunk, and writes only once every chunk has merged.
 * release later removes the run's origins from the chunks covering the same radius.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.world.port201.AttachmentType;
import de.calsator.world.port201.Attachments;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Surveys natural soil around a wilderness site and records claimed soil origins in chunk attachments. */
public final class WildernessBuriedSoil {
    /**
     * RADIUS bounds a disk of 81 columns (x²+z² ≤ 25), so at most 243 soil blocks; MINIMUM_SOIL of
     * 40 needs at least 14 full columns, since 13 give only 39.
     */
    private static final int RADIUS = 5, SOIL_DEPTH = 3, MINIMUM_SOIL = 40, MAX_ORIGINS_PER_CHUNK = 4_096;
    /**
     * Id of the attachment type checked by unplaced for recorded stone placements.
     */
    private static final ResourceLocation RUNTIME_STONE = new ResourceLocation("b7_core", "runtime_stone");

    private WildernessBuriedSoil() {
    }

    /**
     * Returns null when the footprint fails validFootprint or when the soil survey finds no usable
     * site.
     */
    public static BuriedSearchSite survey(ServerLevel level, BlockPos north) {
        return validFootprint(level, north) ? survey(north, position -> readColumn(level, position)) : null;
    }

    /**
     * Requires the server thread, both north ±2 blocks inside build height, both disk corners
     * inside the world border and every overlapping chunk already loaded.
     */
    private static boolean validFootprint(ServerLevel level, BlockPos north) {
        return level.m_7654_().m_18695_()
                && !level.m_151570_(north.m_6625_(2))
                && !level.m_151570_(north.m_6630_(2))
                && level.m_6857_().m_61937_(north.m_7918_(-RADIUS, 0, -RADIUS))
                && level.m_6857_().m_61937_(north.m_7918_(RADIUS, 0, RADIUS))
                && footprintLoaded(level, north);
    }

    /**
     * Column reader is passed in so the geometry can run without a level; readColumn returns an
     * empty list for a rejected column, which the size check below skips.
     */
    static BuriedSearchSite survey(BlockPos north, Function<BlockPos, List<String>> columns) {
        Map<BlockPos, String> soil = new LinkedHashMap<>();
        List<BlockPos> centers = new ArrayList<>();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                int distance = x * x + z * z;
                // Corner points outside the circle, such as (4,4) with 32 > 25, are skipped.
                if (distance > RADIUS * RADIUS) continue;
                BlockPos position = north.m_7918_(x, 0, z);
                List<String> column = columns.apply(position);
                // Only complete three-block natural columns enter the soil map; each depth is
                // stored under its own block position.
                if (column.size() != SOIL_DEPTH || !column.stream().allMatch(BuriedSearchSite::naturalSoilBlock)) continue;
                for (int depth = 0; depth < SOIL_DEPTH; depth++) soil.put(position.m_6625_(depth), column.get(depth));
                // Candidate targets lie in the inner ring, at the bottom of the soil column.
                if (distance >= 1 && distance <= 9) centers.add(position.m_6625_(2));
            }
        }
        // The centre column itself must be soil, otherwise there is no site even with plenty of
        // soil elsewhere.
        if (soil.size() < MINIMUM_SOIL || !soil.containsKey(north)) return null;
        // Sorting by packed position keeps the target order independent of map iteration; of the
        // 28 inner-ring columns only those passing enoughSoil remain.
        var viable = centers.stream().filter(center -> enoughSoil(north, center, soil))
                .sorted(Comparator.comparingLong(BlockPos::m_121878_)).toList();
        return viable.isEmpty() ? null : new BuriedSearchSite(north, viable, soil, true);
    }

    /**
     * Returns the three block ids from this position downward, or an empty list to reject the
     * column.
     */
    private static List<String> readColumn(ServerLevel level, BlockPos position) {
        LevelChunk chunk = level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
        // The position must be the heightmap top for its column (leaves ignored), with the two
        // blocks above free of fluid and collision shape.
        if (chunk == null || chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                position.m_123341_() & 15, position.m_123343_() & 15) != position.m_123342_()
                || !open(chunk, position.m_7494_()) || !open(chunk, position.m_6630_(2))) return List.of();
        List<String> column = new ArrayList<>(SOIL_DEPTH);
        boolean retainsWorldgen = false;
        for (int depth = 0; depth < SOIL_DEPTH; depth++) {
            BlockPos soil = position.m_6625_(depth);
            BlockState state = chunk.m_8055_(soil);
            String id = BuriedSoilOrigins.block(state);
            // Each block must be a natural soil id and hold no fluid.
            if (!BuriedSearchSite.naturalSoilBlock(id) || !state.m_60819_().m_76178_()) return List.of();
            // Hard layers count only if the biome ground materials keep this exact state, or a
            // lower block carries the tag, and no stone placement is recorded at that position.
            if (hardLayer(id)) {
                boolean exactBiome = DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(
                        level.m_204166_(soil), state) == state;
                boolean grassFloor = depth > 0 && state.m_204336_(BlockTags.f_13061_);
                // Any failing hard layer rejects the whole column.
                if ((!exactBiome && !grassFloor) || !unplaced(chunk, soil)) return List.of();
                retainsWorldgen = true;
            }
            column.add(id);
        }
        // When a hard layer was accepted, the chunk must come from the custom generator, two chunk
        // collections must be empty, and the generator's ocean-floor height must sit exactly one
        // above the top block, so terrain still matches generation.
        if (retainsWorldgen) {
            ServerChunkCache cache = level.m_7726_();
            if (!(cache.m_8481_() instanceof DtcV4ChunkGenerator generator)
                    || !chunk.m_6633_().isEmpty() || !chunk.m_62769_().isEmpty()
                    || generator.m_214096_(position.m_123341_(), position.m_123343_(),
                            Heightmap.Types.OCEAN_FLOOR_WG, level, cache.m_214994_())
                    != position.m_123342_() + 1) return List.of();
        }
        return column;
    }

    /**
     * A block is open only when it has no fluid and an empty collision shape.
     */
    private static boolean open(LevelChunk chunk, BlockPos position) {
        BlockState state = chunk.m_8055_(position);
        return state.m_60819_().m_76178_() && state.m_60812_(chunk, position).m_83281_();
    }

    private static boolean hardLayer(String id) {
        return switch (id) {
            case "minecraft:stone", "minecraft:sandstone", "minecraft:red_sandstone",
                    "minecraft:tuff", "minecraft:deepslate", "minecraft:basalt",
                    "minecraft:blackstone", "minecraft:terracotta", "minecraft:gray_terracotta",
                    "minecraft:brown_terracotta", "minecraft:orange_terracotta",
                    "minecraft:packed_ice" -> true;
            default -> false;
        };
    }

    /**
     * An unknown attachment type or data that is not a map rejects; no data, no entry for the
     * packed position, or a non-negative Integer entry counts as unplaced.
     */
    private static boolean unplaced(LevelChunk chunk, BlockPos position) {
        AttachmentType<?> type = AttachmentType.byId(RUNTIME_STONE);
        if (type == null) return false;
        Object placements = Attachments.getExistingDataOrNull(chunk, type);
        if (placements == null) return true;
        if (!(placements instanceof Map<?, ?> map)) return false;
        Object state = map.get(Long.toString(position.m_121878_()));
        return state == null || state instanceof Integer value && value >= 0;
    }

    /**
     * Re-reads every top-layer column of the site and compares each depth with the stored id.
     */
    private static boolean stillMatches(ServerLevel level, BuriedSearchSite site) {
        BlockPos north = site.center();
        if (!site.wilderness() || !validFootprint(level, north) || !site.soil().containsKey(north)) return false;
        int verified = 0;
        for (BlockPos position : site.soil().keySet()) {
            // All soil columns start at north's height, so this visits each column once through
            // its top block.
            if (position.m_123342_() != north.m_123342_()) continue;
            List<String> current = readColumn(level, position);
            if (current.size() != SOIL_DEPTH) return false;
            for (int depth = 0; depth < SOIL_DEPTH; depth++) {
                if (!current.get(depth).equals(site.soil().get(position.m_6625_(depth)))) return false;
                verified++;
            }
        }
        // Counting compared blocks ensures every stored soil entry was rechecked, not just the
        // columns found.
        return verified == site.soil().size();
    }

    /**
     * For four steps the ring slides from origin toward the target and shrinks; the target block
     * itself is excluded from the count.
     */
    private static boolean enoughSoil(BlockPos origin, BlockPos center, Map<BlockPos, String> soil) {
        // Progress 0, 0.25, 0.5, 0.75 gives radii 5, 4, 3, 2 with required counts 4, 3, 2 and 1
        // times digsPerReduction(0).
        for (int level = 0; level < 4; level++) {
            double progress = level / 4.0D;
            double x = origin.m_123341_() + 0.5D + (center.m_123341_() - origin.m_123341_()) * progress;
            double z = origin.m_123343_() + 0.5D + (center.m_123343_() - origin.m_123343_()) * progress;
            BuriedSupplySearch.Ring ring = new BuriedSupplySearch.Ring(x, z,
                    RADIUS - 4D * progress);
            long available = soil.keySet().stream().filter(position -> !position.equals(center)
                    && ring.contains(position.m_123341_() + 0.5D, position.m_123343_() + 0.5D)).count();
            // Each soil block counts, so one qualifying column adds three.
            if (available < (4 - level) * BuriedMissionRun.digsPerReduction(0)) return false;
        }
        return true;
    }

    /**
     * Returns true only after every chunk's origin list has been written; any failed check returns
     * false before the first write.
     */
    public static boolean claim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                                BuriedSearchSite site, BooleanSupplier validStart) {
        ServerLevel level = player.m_284548_();
        if (!level.m_7654_().m_18695_()) return false;
        TraderMissionSavedData saved = TraderMissionSavedData.get(level.m_7654_());
        BuriedMissionRun run = saved.buriedSearch(mission.missionUuid());
        // The mission check runs again after validStart and the full re-survey so that a change
        // during those calls is still caught.
        if (!current(player, mission, run, site) || !validStart.getAsBoolean()
                || !stillMatches(level, site) || !current(player, mission, run, site)) return false;
        AttachmentType<BuriedSoilChunkData> type = RuntimeAttachments.BURIED_SOIL.get();
        Map<LevelChunk, List<BuriedSoilChunkData.Origin>> additions = new LinkedHashMap<>();
        for (var entry : site.soil().entrySet()) {
            BlockPos position = entry.getKey();
            LevelChunk chunk = level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4);
            // An unloaded chunk aborts before anything is merged or written.
            if (chunk == null) return false;
            additions.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(new BuriedSoilChunkData.Origin(
                    run.missionId(), run.ownerId(), position.m_121878_(), entry.getValue()));
        }
        // All chunks are merged first so that one conflict or overflow leaves every chunk
        // untouched.
        Map<LevelChunk, BuriedSoilChunkData> merged = new LinkedHashMap<>();
        for (var entry : additions.entrySet()) {
            LevelChunk chunk = entry.getKey();
            BuriedSoilChunkData current = Attachments.hasData(chunk, type)
                    ? Attachments.getData(chunk, type) : BuriedSoilChunkData.empty();
            BuriedSoilChunkData next = merge(current, entry.getValue(), origin ->
                    saved.buriedSearch(origin.missionId()) != null || hasLiveMission(saved, origin));
            if (next == null) return false;
            merged.put(chunk, next);
        }
        // Final check just before writing; the chunks are then marked as needing save.
        if (!current(player, mission, run, site)) return false;
        merged.forEach((chunk, data) -> {
            Attachments.setData(chunk, type, data);
            chunk.m_8092_(true);
        });
        return true;
    }

    /**
     * Returns null on a conflict with a live owner or when the chunk would exceed 4096 origins;
     * otherwise origins sorted by position.
     */
    static BuriedSoilChunkData merge(BuriedSoilChunkData current, List<BuriedSoilChunkData.Origin> added,
                                     Predicate<BuriedSoilChunkData.Origin> liveOwner) {
        Map<Long, BuriedSoilChunkData.Origin> origins = new HashMap<>();
        for (var origin : current.origins()) origins.put(origin.position(), origin);
        for (var origin : added) {
            var previous = origins.get(origin.position());
            // An identical origin or one held by a dead owner is simply replaced.
            if (previous != null && !previous.equals(origin) && liveOwner.test(previous)) return null;
            origins.put(origin.position(), origin);
        }
        // Size is checked after merging, so overwritten positions do not count twice.
        if (origins.size() > MAX_ORIGINS_PER_CHUNK) return null;
        return new BuriedSoilChunkData(current.schema(), origins.values().stream()
                .sorted(Comparator.comparingLong(BuriedSoilChunkData.Origin::position)).toList());
    }

    /**
     * Live means the owner's active mission has this mission id and a non-terminal phase.
     */
    private static boolean hasLiveMission(TraderMissionSavedData saved, BuriedSoilChunkData.Origin origin) {
        var mission = saved.active(origin.ownerId());
        return mission != null && mission.missionUuid().equals(origin.missionId()) && !mission.phase().terminal();
    }

    /**
     * Returns false when any chunk in the range is unloaded, yet still clears the loaded ones.
     */
    public static boolean release(ServerLevel level, BuriedMissionRun run) {
        if (!level.m_7654_().m_18695_() || !dimension(level).equals(run.dimension())) return false;
        BlockPos center = pos(run.center());
        AttachmentType<BuriedSoilChunkData> type = RuntimeAttachments.BURIED_SOIL.get();
        boolean verified = true;
        for (int chunkX = (center.m_123341_() - RADIUS) >> 4; chunkX <= (center.m_123341_() + RADIUS) >> 4; chunkX++) {
            for (int chunkZ = (center.m_123343_() - RADIUS) >> 4; chunkZ <= (center.m_123343_() + RADIUS) >> 4; chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                // An unloaded chunk keeps its origins, and the caller learns through the false
                // result.
                if (chunk == null) {
                    verified = false;
                    continue;
                }
                if (!Attachments.hasData(chunk, type)) continue;
                BuriedSoilChunkData current = Attachments.getData(chunk, type);
                BuriedSoilChunkData next = withoutRun(current, run);
                // withoutRun returns the same instance when nothing was removed, so untouched
                // chunks are neither rewritten nor marked for save.
                if (next == current) continue;
                if (next.origins().isEmpty()) Attachments.removeData(chunk, type);
                else Attachments.setData(chunk, type, next);
                chunk.m_8092_(true);
            }
        }
        return verified;
    }

    /**
     * Drops only origins whose mission id and owner id both match the run.
     */
    static BuriedSoilChunkData withoutRun(BuriedSoilChunkData current, BuriedMissionRun run) {
        List<BuriedSoilChunkData.Origin> retained = current.origins().stream()
                .filter(origin -> !origin.missionId().equals(run.missionId())
                        || !origin.ownerId().equals(run.ownerId())).toList();
        return retained.size() == current.origins().size() ? current
                : new BuriedSoilChunkData(current.schema(), retained);
    }

    /**
     * Chunk range follows the disk's x and z extent, e.g. x 14 covers blocks 9..19, chunks 0 and
     * 1.
     */
    private static boolean footprintLoaded(ServerLevel level, BlockPos north) {
        for (int chunkX = (north.m_123341_() - RADIUS) >> 4; chunkX <= (north.m_123341_() + RADIUS) >> 4; chunkX++) {
            for (int chunkZ = (north.m_123343_() - RADIUS) >> 4; chunkZ <= (north.m_123343_() + RADIUS) >> 4; chunkZ++) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    /**
     * Checks that the player, mission, run and site still describe the same unstarted claim.
     */
    private static boolean current(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                                   BuriedMissionRun run, BuriedSearchSite site) {
        ServerLevel level = player.m_284548_();
        // The run must not have started: accepted and stageEnds are empty, and the player-list
        // lookup must return this exact player object.
        if (run == null || !player.m_6084_() || player.m_213877_() || player.m_9232_()
                || player.m_5833_() || player.m_150110_().f_35937_ || !"BURIED_SUPPLIES".equals(mission.type())
                || mission.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                || mission.legacyContract() || !run.ownerId().equals(player.m_20148_())
                || !run.poiId().equals(mission.poiUuid()) || !run.missionId().equals(mission.missionUuid())
                || !dimension(level).equals(run.dimension())
                || !run.dimension().equals(mission.targetDimension()) || !site.center().equals(pos(run.center()))
                || !site.targets().contains(pos(run.target())) || !run.accepted().isEmpty()
                || !run.stageEnds().isEmpty() || level.m_7654_().m_6846_()
                .m_11259_(player.m_20148_()) != player) return false;
        TraderMissionSavedData saved = TraderMissionSavedData.get(level.m_7654_());
        // Identity comparisons require the saved data to still hold these very instances, plus the
        // settlement objective lease for this mission.
        return saved.active(player.m_20148_()) == mission
                && saved.buriedSearch(run.missionId()) == run
                && SettlementIndexSavedData.get(level.m_7654_())
                .ownsObjectiveLease(mission.poiUuid(), mission.missionUuid());
    }

    private static BlockPos pos(BuriedSupplySearch.Cell cell) {
        return new BlockPos(cell.x(), cell.y(), cell.z());
    }

    private static String dimension(ServerLevel level) {
        return level.m_46472_().m_135782_().toString();
    }
}
