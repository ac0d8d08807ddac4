// Stand-in for me.jellysquid.mods.lithium.common.entity.movement.ChunkAwareBlockCollisionSweeper (outside code that cannot be had here): the optimisation mod's block collision sweep, reduced to its plain boundary rule, which the pack's edge mixin patches.
package me.jellysquid.mods.lithium.common.entity.movement;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Sweeps the blocks of a box grown by one block on every side and collects the collision shapes that meet the box.
 * For each block the boundary axes of the sweep are flagged (1 = x, 2 = y, 4 = z) and counted: a block on a face
 * (one axis) is checked only when its shape reaches out of its cell, one on an edge or a corner never.
 */
public final class ChunkAwareBlockCollisionSweeper {
    private final BlockGetter world;
    private final AABB box;

    public ChunkAwareBlockCollisionSweeper(BlockGetter world, AABB box) {
        this.world = world;
        this.box = box;
    }

    /** The placed collision shapes of the swept blocks that meet the box, in sweep order. */
    public List<VoxelShape> collisions() {
        int minX = Mth.m_14107_(box.minX - 1.0E-7) - 1;
        int maxX = Mth.m_14107_(box.maxX + 1.0E-7) + 1;
        int minY = Mth.m_14107_(box.minY - 1.0E-7) - 1;
        int maxY = Mth.m_14107_(box.maxY + 1.0E-7) + 1;
        int minZ = Mth.m_14107_(box.minZ - 1.0E-7) - 1;
        int maxZ = Mth.m_14107_(box.maxZ + 1.0E-7) + 1;
        List<VoxelShape> hits = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    int axisFlags = (x == minX || x == maxX ? 1 : 0) | (y == minY || y == maxY ? 2 : 0)
                            | (z == minZ || z == maxZ ? 4 : 0);
                    int boundaryAxes = Integer.bitCount(axisFlags);
                    // Every edge block is skipped in this stub, while the game's own sweep, which
                    // the optimisation mod follows, still checks an edge block that holds a moving
                    // piston and skips only corners.
                    if (boundaryAxes >= 2) {
                        continue;
                    }
                    VoxelShape shape = world.m_8055_(pos.m_122178_(x, y, z)).m_60812_(world, pos);
                    if (boundaryAxes == 1 && !large(shape)) {
                        continue;
                    }
                    VoxelShape placed = shape.m_83216_(x, y, z);
                    if (placed.m_83299_().stream().anyMatch(part -> part.m_82381_(box))) {
                        hits.add(placed);
                    }
                }
            }
        }
        return hits;
    }

    /** Whether a shape reaches out of its block's cell. */
    private static boolean large(VoxelShape shape) {
        if (shape.m_83281_()) {
            return false;
        }
        AABB bounds = shape.m_83215_();
        return bounds.minX < 0 || bounds.minY < 0 || bounds.minZ < 0
                || bounds.maxX > 1 || bounds.maxY > 1 || bounds.maxZ > 1;
    }
}
