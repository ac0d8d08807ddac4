// Stand-in for net.minecraft.world.entity.AgeableMob (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    private boolean baby;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6162_() {
        return baby;
    }

    /** setBaby */
    public void m_6863_(boolean baby) {
        // Just a flag; Minecraft sets the age instead.
        this.baby = baby;
    }
}
