// Stand-in for net.minecraft.world.entity.projectile.ProjectileUtil (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Rays through the level that can hit blocks and entities. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * getEntityHitResult: the nearest entity the filter accepts whose box (grown by its pick
     * radius) the segment crosses, within the squared distance; null when none.
     */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 start, Vec3 end, AABB searchBox,
            Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hitEntity = null;
        Vec3 hitPos = null;
        for (Entity candidate : shooter.m_9236_().m_6249_(shooter, searchBox, filter)) {
            AABB box = candidate.m_20191_().m_82400_(candidate.m_6143_());
            Optional<Vec3> crossing = box.m_82371_(start, end);
            if (box.m_82390_(start)) {
                if (best >= 0.0) {
                    hitEntity = candidate;
                    hitPos = crossing.orElse(start);
                    best = 0.0;
                }
            } else if (crossing.isPresent()) {
                double distance = start.m_82557_(crossing.get());
                // Minecraft also treats a candidate riding the same root vehicle as the shooter
                // apart, taking it only at a zero limit; this stub has no such vehicle check.
                if (distance < best || best == 0.0 && hitEntity == null) {
                    hitEntity = candidate;
                    hitPos = crossing.get();
                    best = distance;
                }
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitPos);
    }

    /**
     * getHitResultOnViewVector: along the entity's view, the first block hit, or an accepted
     * entity in front of it.
     */
    public static HitResult m_278180_(Entity entity, Predicate<Entity> filter, double distance) {
        Vec3 view = entity.m_20252_(1.0F).m_82490_(distance);
        Vec3 start = entity.m_146892_();
        Vec3 end = start.m_82549_(view);
        HitResult hit = entity.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            end = hit.m_82450_();
        }
        EntityHitResult entityHit = m_37287_(entity, start, end, entity.m_20191_().m_82369_(view).m_82400_(1.0),
                filter, start.m_82557_(end));
        return entityHit != null ? entityHit : hit;
    }
}
