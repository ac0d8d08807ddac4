// Stand-in for de.ixvenia.dtccore.groundpackage.GroundPackageTargeting (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.groundpackage;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds the item lying on the ground that a player looks at, within reach. */
public final class GroundPackageTargeting {
    /** Reach in blocks. */
    public static final double REACH = 4.5;

    private GroundPackageTargeting() {}

    /** The nearest item entity whose (slightly grown) box the player's view ray hits. */
    public static Optional<ItemEntity> find(Player player) {
        if (player == null) return Optional.empty();
        Level level = player.m_9236_();
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(REACH));
        AABB area = new AABB(eye, end).m_82400_(1.0);
        List<ItemEntity> items = level.m_45976_(ItemEntity.class, area);
        ItemEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (ItemEntity item : items) {
            Optional<Vec3> hit = item.m_20191_().m_82400_(0.3).m_82371_(eye, end);
            if (hit.isEmpty()) continue;
            double distance = eye.m_82557_(hit.get());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = item;
            }
        }
        return Optional.ofNullable(best);
    }
}
