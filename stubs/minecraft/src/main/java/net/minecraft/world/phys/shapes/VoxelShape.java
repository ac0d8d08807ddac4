// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block-local shape: the union of a list of boxes. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
    }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public boolean m_83281_() { return isEmpty(); }

    /**
     * Returns the shape's own unmodifiable list, so adding to it throws. Minecraft builds a new
     * mutable list on each call.
     */
    public List<AABB> toAabbs() { return boxes; }
    public List<AABB> m_83299_() { return toAabbs(); }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB box : boxes) b = b.minmax(box);
        return b;
    }
    public AABB m_83215_() { return bounds(); }

    public double min(Direction.Axis axis) {
        double v = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) v = Math.min(v, box.min(axis));
        return v;
    }
    public double max(Direction.Axis axis) {
        double v = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) v = Math.max(v, box.max(axis));
        return v;
    }
    public double m_83288_(Direction.Axis axis) { return min(axis); }
    public double m_83297_(Direction.Axis axis) { return max(axis); }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.move(dx, dy, dz));
        return new VoxelShape(moved);
    }
    public VoxelShape m_83216_(double dx, double dy, double dz) { return move(dx, dy, dz); }

    /** The same space with touching boxes merged where they line up. */
    public VoxelShape optimize() { return Shapes.join(this, Shapes.empty(), BooleanOp.OR); }
    public VoxelShape m_83296_() { return optimize(); }

    /**
     * Yields the stored boxes as they were built, with no merging. Minecraft derives its boxes
     * from the shape's voxel grid.
     */
    public void forAllBoxes(DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
    public void m_83286_(DoubleLineConsumer consumer) { forAllBoxes(consumer); }

    /** The first hit of the segment from a to b with this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 a, Vec3 b, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 probe = a.add(d.scale(0.001));
        for (AABB box : boxes) {
            if (box.move(pos).contains(probe)) {
                return new BlockHitResult(probe, Direction.getNearest(d.x, d.y, d.z).getOpposite(), pos.immutable(), true);
            }
        }
        return AABB.clip(boxes, a, b, pos);
    }
    public BlockHitResult m_83220_(Vec3 a, Vec3 b, BlockPos pos) { return clip(a, b, pos); }

    @Override
    public String toString() { return "VoxelShape" + boxes; }

    /** Receives one box as six numbers. */
    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
