// Stand-in for net.minecraft.world.entity.vehicle.DismountHelper (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Where a rider may get off. */
public final class DismountHelper {
    private DismountHelper() {
    }

    /**
     * findSafeDismountLocation: standing on the floor of the block at the position, when the
     * floor is walkable and the type's box fits there; null otherwise.
     */
    public static Vec3 m_38441_(EntityType<?> type, CollisionGetter level, BlockPos pos, boolean checkDangerous) {
        // The checkDangerous flag is ignored in this stub, while in Minecraft, when it is set, a
        // spot on or over a block dangerous to the type is refused.
        double floor = level.m_45573_(pos);
        if (Double.isInfinite(floor) || floor >= 1.0) {
            return null;
        }
        Vec3 feet = Vec3.m_82514_(pos, floor);
        double half = type.m_20678_() / 2.0;
        AABB box = new AABB(feet.f_82479_ - half, feet.f_82480_, feet.f_82481_ - half, feet.f_82479_ + half,
                feet.f_82480_ + type.m_20680_(), feet.f_82481_ + half);
        return level.m_45772_(box) ? feet : null;
    }
}
