// Stand-in for net.minecraft.world.entity.PathfinderMob (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
