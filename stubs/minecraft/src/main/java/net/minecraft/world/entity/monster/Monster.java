// Stand-in for net.minecraft.world.entity.monster.Monster (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * isDarkEnoughToSpawn: sky light beats a roll of 0..31, no block light at all, and the place's light (the sky's
     * as darkened by the time of day, stronger under thunder) at most a roll of 0..7 (the overworld's monster spawn
     * light test).
     */
    public static boolean m_219009_(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        // Uses the overworld's limits in every dimension, unlike Minecraft, which reads both
        // limits from the level's dimension type.
        if (level.m_45517_(LightLayer.SKY, pos) > random.m_188503_(32) || level.m_45517_(LightLayer.BLOCK, pos) > 0) {
            return false;
        }
        int light = level.m_6018_().m_46470_() ? level.m_45524_(pos, 10) : level.m_46803_(pos);
        return light <= random.m_188503_(8);
    }

    /** checkMonsterSpawnRules: dark enough and on a block a mob may spawn on (difficulty is not modelled: normal) */
    public static boolean m_219013_(EntityType<? extends Monster> type, ServerLevelAccessor level, MobSpawnType reason,
            BlockPos pos, RandomSource random) {
        return m_219009_(level, pos, random) && Mob.m_217057_(type, level, reason, pos, random);
    }
}
