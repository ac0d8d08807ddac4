// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

/** Walks its mob straight toward the goal at the requested speed; no path finding. */
public class PathNavigation {
    private final Mob mob;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speed;
    private boolean moving;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** moveTo(x, y, z, speed) */
    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speed = speed;
        this.moving = true;
        // Always true in this stub, unlike Minecraft, which answers false when no path is found.
        return true;
    }

    /** stop */
    public void m_26573_() {
        moving = false;
    }


    /** tick: one step of at most speed * 0.25 blocks toward the goal */
    public void m_7638_() {
        if (!moving) {
            return;
        }
        double dx = targetX - mob.m_20185_();
        double dy = targetY - mob.m_20186_();
        double dz = targetZ - mob.m_20189_();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = speed * 0.25;
        if (distance <= step) {
            mob.m_6034_(targetX, targetY, targetZ);
            moving = false;
        } else {
            // Moves straight through blocks, unlike Minecraft, which follows a computed path.
            mob.m_6034_(mob.m_20185_() + dx / distance * step, mob.m_20186_() + dy / distance * step,
                    mob.m_20189_() + dz / distance * step);
        }
    }
}
