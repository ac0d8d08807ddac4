// Stand-in for net.minecraft.world.entity.monster.zombie.Zombie (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** The zombie as newer versions place it, in its own package. */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }
}
