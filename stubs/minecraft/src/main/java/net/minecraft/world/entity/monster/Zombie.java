// Stand-in for net.minecraft.world.entity.monster.Zombie (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;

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
