// Stand-in for net.minecraft.world.level.NaturalSpawner (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The game's natural spawner: each tick, in each chunk near a player, one try per mob category that is below its
 * cap; a try picks a column and a height of the chunk and spawns up to three groups of a kind of mob the biome
 * spawns there, on the ground, 24 to 128 blocks from the nearest player and 24 away from the world spawn, where the
 * kind's spawn rules allow (SpawnPlacements), each mob finalized as NATURAL (structure spawns, spawn costs and the
 * mob's own position checks are not modelled).
 */
public final class NaturalSpawner {
    /** A player's spawning reach covers 17 x 17 chunks; caps are per that many chunks. */
    private static final int MAGIC_NUMBER = 289;
    private static final MobCategory[] SPAWNING_CATEGORIES = {MobCategory.MONSTER, MobCategory.CREATURE,
            MobCategory.AMBIENT, MobCategory.AXOLOTLS, MobCategory.UNDERGROUND_WATER_CREATURE,
            MobCategory.WATER_CREATURE, MobCategory.WATER_AMBIENT};

    private NaturalSpawner() {
    }

    /** The mobs per category of a level at the start of a tick, against the caps for its spawnable chunks. */
    public static final class SpawnState {
        private final int spawnableChunkCount;
        private final Map<MobCategory, Integer> mobCategoryCounts = new EnumMap<>(MobCategory.class);

        SpawnState(int spawnableChunkCount) {
            this.spawnableChunkCount = spawnableChunkCount;
        }

        boolean canSpawnForCategory(MobCategory category) {
            // Only the level-wide cap is checked here; for example, a cap of 70 over 289 chunks
            // allows 70 mobs. The game's check then also asks a per-player local cap calculator
            // about the chunk.
            return mobCategoryCounts.getOrDefault(category, 0) < category.m_21608_() * spawnableChunkCount / MAGIC_NUMBER;
        }

        void afterSpawn(Mob mob) {
            mobCategoryCounts.merge(mob.m_6095_().m_20674_(), 1, Integer::sum);
        }
    }

    /** createState: counts the mobs that may despawn (not persistent) by category */
    public static SpawnState m_186524_(int spawnableChunkCount, Iterable<Entity> entities) {
        SpawnState state = new SpawnState(spawnableChunkCount);
        for (Entity entity : entities) {
            if (entity instanceof Mob mob && !mob.m_21532_() && mob.m_6095_().m_20674_() != MobCategory.MISC) {
                state.afterSpawn(mob);
            }
        }
        return state;
    }

    /** spawnForChunk */
    public static void m_47029_(ServerLevel level, LevelChunk chunk, SpawnState state, boolean spawnFriendlies,
            boolean spawnEnemies, boolean spawnPersistent) {
        for (MobCategory category : SPAWNING_CATEGORIES) {
            if ((spawnFriendlies || !category.m_21609_()) && (spawnEnemies || category.m_21609_())
                    && (spawnPersistent || !category.m_21610_()) && state.canSpawnForCategory(category)) {
                int x = chunk.m_7697_().m_45604_() + level.f_46441_.m_188503_(16);
                int z = chunk.m_7697_().m_45605_() + level.f_46441_.m_188503_(16);
                int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15) + 1;
                int y = level.m_141937_() + level.f_46441_.m_188503_(top - level.m_141937_() + 1);
                if (y >= level.m_141937_() + 1) {
                    spawnCategoryForPosition(category, level, chunk, new BlockPos(x, y, z), state);
                }
            }
        }
    }

    private static void spawnCategoryForPosition(MobCategory category, ServerLevel level, LevelChunk chunk,
            BlockPos pos, SpawnState state) {
        if (chunk.m_8055_(pos).m_60796_(chunk, pos)) {
            return;
        }
        int spawned = 0;
        for (int group = 0; group < 3; group++) {
            int x = pos.m_123341_();
            int z = pos.m_123343_();
            MobSpawnSettings.SpawnerData kind = null;
            SpawnGroupData groupData = null;
            int tries = (int) Math.ceil(level.f_46441_.m_188501_() * 4.0F);
            for (int i = 0; i < tries; i++) {
                x += level.f_46441_.m_188503_(6) - level.f_46441_.m_188503_(6);
                z += level.f_46441_.m_188503_(6) - level.f_46441_.m_188503_(6);
                BlockPos at = new BlockPos(x, pos.m_123342_(), z);
                Player player = level.m_5788_(x + 0.5, at.m_123342_(), z + 0.5, -1.0, entity -> !entity.m_5833_());
                if (player == null) {
                    continue;
                }
                double distance = player.m_20275_(x + 0.5, at.m_123342_(), z + 0.5);
                if (!isRightDistanceToPlayerAndSpawnPoint(level, chunk, at, distance)) {
                    continue;
                }
                if (kind == null) {
                    kind = randomKind(level, category, at);
                    if (kind == null) {
                        break;
                    }
                    tries = kind.f_48405_ + level.f_46441_.m_188503_(1 + kind.f_48406_ - kind.f_48405_);
                }
                if (!isValidSpawnPositionForType(level, kind.f_48404_, at, distance)
                        || !state.canSpawnForCategory(category)) {
                    continue;
                }
                if (!(kind.f_48404_.m_20615_(level) instanceof Mob mob)) {
                    return;
                }
                mob.m_7678_(x + 0.5, at.m_123342_(), z + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
                groupData = GameplayHooks.get().finalizeSpawn(mob, level, level.m_6436_(mob.m_20183_()),
                        MobSpawnType.NATURAL, groupData, null);
                if (level.m_8860_(mob)) {
                    state.afterSpawn(mob);
                    // Only the cluster total across all groups ends the try here. The game also
                    // counts the mobs of the current group and moves on to the next group once the
                    // mob reports that its group is full.
                    if (++spawned >= mob.m_5792_()) {
                        return;
                    }
                }
            }
        }
    }

    /** More than 24 blocks from the player and from the world spawn, in this chunk or one where entities tick. */
    private static boolean isRightDistanceToPlayerAndSpawnPoint(ServerLevel level, LevelChunk chunk, BlockPos pos,
            double distance) {
        if (distance <= 576.0) {
            return false;
        }
        BlockPos spawn = level.m_220360_();
        double dx = spawn.m_123341_() + 0.5 - (pos.m_123341_() + 0.5);
        double dy = spawn.m_123342_() + 0.5 - pos.m_123342_();
        double dz = spawn.m_123343_() + 0.5 - (pos.m_123343_() + 0.5);
        if (dx * dx + dy * dy + dz * dz < 576.0) {
            return false;
        }
        return new ChunkPos(pos).equals(chunk.m_7697_()) || level.m_143340_(pos);
    }

    /** A kind of mob of the category the biome there spawns, picked by weight; null when it spawns none. */
    private static MobSpawnSettings.SpawnerData randomKind(ServerLevel level, MobCategory category, BlockPos pos) {
        List<MobSpawnSettings.SpawnerData> kinds = level.m_204166_(pos).m_203334_().m_47518_().m_151798_(category);
        int total = kinds.stream().mapToInt(MobSpawnSettings.SpawnerData::weight).sum();
        if (total <= 0) {
            return null;
        }
        int pick = level.f_46441_.m_188503_(total);
        for (MobSpawnSettings.SpawnerData kind : kinds) {
            pick -= kind.weight();
            if (pick < 0) {
                return kind;
            }
        }
        return null;
    }

    /**
     * Not a miscellaneous kind, within 128 blocks of the player, standing on the ground (a sturdy top below, room
     * for feet and head: no full collision block, no signal source, no fluid) and allowed by the kind's spawn rules.
     */
    private static boolean isValidSpawnPositionForType(ServerLevel level, EntityType<?> type, BlockPos pos,
            double distance) {
        MobCategory category = type.m_20674_();
        // Here every kind is refused past this distance. The game applies the distance limit only
        // to kinds that cannot spawn far from the player.
        if (category == MobCategory.MISC || distance > (double) category.m_21611_() * category.m_21611_()) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        // Every kind is held to this on-ground test here. The game picks the test by the kind's
        // spawn placement type (on ground, in water or in lava) and also needs the mob's box to
        // fit without collision.
        return level.m_8055_(below).m_60783_(level, below, net.minecraft.core.Direction.UP)
                && emptyForSpawn(level, pos) && emptyForSpawn(level, pos.m_7494_())
                && SpawnPlacements.m_217074_(type, level, MobSpawnType.NATURAL, pos, level.f_46441_);
    }

    private static boolean emptyForSpawn(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60838_(level, pos) && !state.m_60803_() && state.m_60819_().isEmpty();
    }
}
