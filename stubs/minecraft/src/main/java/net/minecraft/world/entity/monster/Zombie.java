// Stand-in for net.minecraft.world.entity.monster.Zombie (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Zombie extends Monster {
    private boolean baby;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6162_() {
        return baby;
    }

    /** setBaby */
    public void m_6863_(boolean baby) {
        this.baby = baby;
    }

    /** finalizeSpawn: the group data decides whether it is a baby */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData groupData, CompoundTag tag) {
        // Only the baby choice is made, unlike Minecraft's zombie, which may also get armour, a
        // weapon or a chicken to ride.
        if (groupData == null) {
            groupData = new ZombieGroupData(level.m_213780_().m_188501_() < 0.05F, false);
        }
        if (groupData instanceof ZombieGroupData zombieData) {
            m_6863_(zombieData.f_34325_);
        }
        return groupData;
    }

    public static class ZombieGroupData implements SpawnGroupData {
        /** isBaby */
        public final boolean f_34325_;
        /** canSpawnJockey */
        public final boolean f_34326_;

        public ZombieGroupData(boolean baby, boolean canSpawnJockey) {
            this.f_34325_ = baby;
            this.f_34326_ = canSpawnJockey;
        }
    }
}
