// Stand-in for net.minecraft.world.phys.shapes.Shapes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

/** Builds and combines shapes. Combination works on the grid of all box edges, so it is exact for unions of boxes. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final VoxelShape INFINITY = new VoxelShape(List.of(new AABB(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape m_83040_() { return empty(); }
    public static VoxelShape m_83144_() { return block(); }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (!(x0 <= x1 && y0 <= y1 && z0 <= z1)) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x0, y0, z0, x1, y1, z1);
    }
    public static VoxelShape m_83048_(double x0, double y0, double z0, double x1, double y1, double z1) { return box(x0, y0, z0, x1, y1, z1); }

    public static VoxelShape create(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x1 - x0 < 1.0E-7 || y1 - y0 < 1.0E-7 || z1 - z0 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }
    public static VoxelShape create(AABB b) { return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
    public static VoxelShape m_83064_(AABB b) { return create(b); }

    public static VoxelShape or(VoxelShape a, VoxelShape b) { return join(a, b, BooleanOp.OR); }
    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        VoxelShape s = first;
        for (VoxelShape r : rest) s = or(s, r);
        return s;
    }
    public static VoxelShape m_83110_(VoxelShape a, VoxelShape b) { return or(a, b); }
    public static VoxelShape m_83124_(VoxelShape first, VoxelShape... rest) { return or(first, rest); }

    /** Cells of the common edge grid where op holds, merged into boxes along x. */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("Cannot join an infinite shape");
        Grid g = new Grid(a, b);
        List<AABB> out = new ArrayList<>();
        for (int k = 0; k + 1 < g.zs.length; k++) {
            for (int j = 0; j + 1 < g.ys.length; j++) {
                int start = -1;
                for (int i = 0; i + 1 <= g.xs.length; i++) {
                    boolean in = i + 1 < g.xs.length && g.cell(op, i, j, k);
                    if (in && start < 0) start = i;
                    if (!in && start >= 0) {
                        // Result cells are merged only along x within one y and z row. In
                        // Minecraft the boxes come from the shape's voxel grid, so the box list
                        // can differ here while the space covered is the same.
                        out.add(new AABB(g.xs[start], g.ys[j], g.zs[k], g.xs[i], g.ys[j + 1], g.zs[k + 1]));
                        start = -1;
                    }
                }
            }
        }
        return out.isEmpty() ? EMPTY : new VoxelShape(out);
    }
    public static VoxelShape m_83113_(VoxelShape a, VoxelShape b, BooleanOp op) { return join(a, b, op); }
    /**
     * Here this is the same as join. In Minecraft, join optimizes the combined shape afterwards
     * and joinUnoptimized skips that step.
     */
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) { return join(a, b, op); }
    public static VoxelShape m_83148_(VoxelShape a, VoxelShape b, BooleanOp op) { return join(a, b, op); }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("Cannot join an infinite shape");
        Grid g = new Grid(a, b);
        for (int k = 0; k + 1 < g.zs.length; k++)
            for (int j = 0; j + 1 < g.ys.length; j++)
                for (int i = 0; i + 1 < g.xs.length; i++)
                    if (g.cell(op, i, j, k)) return true;
        return false;
    }
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) { return joinIsNotEmpty(a, b, op); }

    private static final class Grid {
        final double[] xs;
        final double[] ys;
        final double[] zs;
        final VoxelShape a;
        final VoxelShape b;

        Grid(VoxelShape a, VoxelShape b) {
            this.a = a;
            this.b = b;
            TreeSet<Double> x = new TreeSet<>(), y = new TreeSet<>(), z = new TreeSet<>();
            for (VoxelShape s : new VoxelShape[] { a, b }) {
                for (AABB box : s.toAabbs()) {
                    x.add(box.minX); x.add(box.maxX);
                    y.add(box.minY); y.add(box.maxY);
                    z.add(box.minZ); z.add(box.maxZ);
                }
            }
            xs = x.stream().mapToDouble(Double::doubleValue).toArray();
            ys = y.stream().mapToDouble(Double::doubleValue).toArray();
            zs = z.stream().mapToDouble(Double::doubleValue).toArray();
        }

        boolean cell(BooleanOp op, int i, int j, int k) {
            double cx = (xs[i] + xs[i + 1]) / 2, cy = (ys[j] + ys[j + 1]) / 2, cz = (zs[k] + zs[k + 1]) / 2;
            return op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
        }

        private static boolean inside(VoxelShape s, double x, double y, double z) {
            for (AABB box : s.toAabbs()) {
                if (box.contains(x, y, z)) return true;
            }
            return false;
        }
    }
}
