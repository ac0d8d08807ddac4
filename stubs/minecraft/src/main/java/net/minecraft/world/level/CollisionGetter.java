// Stand-in for net.minecraft.world.level.CollisionGetter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Answers whether a box collides with block shapes. */
public interface CollisionGetter extends BlockGetter {
    /** The block collision shapes (moved into place) that touch the box. */
    default Iterable<VoxelShape> getBlockCollisions(net.minecraft.world.entity.Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        // Only cells inside the box are checked; Minecraft also looks one cell further out, for
        // tall shapes such as fences.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1.0E-7, box.minY - 1.0E-7, box.minZ - 1.0E-7),
                BlockPos.containing(box.maxX + 1.0E-7, box.maxY + 1.0E-7, box.maxZ + 1.0E-7))) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, ctx);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB b : moved.toAabbs()) {
                if (b.intersects(box)) {
                    out.add(moved);
                    break;
                }
            }
        }
        return out;
    }
    default Iterable<VoxelShape> m_186434_(net.minecraft.world.entity.Entity entity, AABB box) { return getBlockCollisions(entity, box); }

    /**
     * Block shapes only; Minecraft's noCollision also counts colliding entities and, for a given
     * entity, the world border.
     */
    default boolean noCollision(AABB box) { return noBlockCollision(null, box); }
    default boolean m_45772_(AABB box) { return noCollision(box); }
    default boolean noCollision(net.minecraft.world.entity.Entity entity, AABB box) { return noBlockCollision(entity, box); }
    default boolean m_45756_(net.minecraft.world.entity.Entity entity, AABB box) { return noCollision(entity, box); }
    default boolean noCollision(net.minecraft.world.entity.Entity entity) { return noCollision(entity, entity.m_20191_()); }
    default boolean m_45786_(net.minecraft.world.entity.Entity entity) { return noCollision(entity); }
    default boolean noBlockCollision(net.minecraft.world.entity.Entity entity, AABB box) {
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }
}
