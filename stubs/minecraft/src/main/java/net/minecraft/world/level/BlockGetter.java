// Stand-in for net.minecraft.world.level.BlockGetter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Reads block states, fluid states and block entities by position. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity m_7702_(BlockPos pos);
    BlockState m_8055_(BlockPos pos);

    default FluidState m_6425_(BlockPos pos) { return m_8055_(pos).getFluidState(); }
    default BlockEntity getBlockEntity(BlockPos pos) { return m_7702_(pos); }
    default BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }
    default FluidState getFluidState(BlockPos pos) { return m_6425_(pos); }

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }
    default <T extends BlockEntity> Optional<T> m_141902_(BlockPos pos, BlockEntityType<T> type) { return getBlockEntity(pos, type); }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }
    default int m_7146_(BlockPos pos) { return getLightEmission(pos); }
    default int getMaxLightLevel() { return 15; }
    default int m_7469_() { return getMaxLightLevel(); }

    default Stream<BlockState> getBlockStates(AABB box) {
        return BlockPos.betweenClosedStream(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7)).map(this::getBlockState);
    }
    default Stream<BlockState> m_45556_(AABB box) { return getBlockStates(box); }

    /** The first block or fluid shape the ray hits, or a miss at its end. */
    default BlockHitResult clip(ClipContext ctx) {
        // The block shape is clipped directly here, while Minecraft's clip passes it through
        // clipWithInteractionOverride, so a nearer interaction shape never changes the hit face in
        // this stub.
        return traverseBlocks(ctx.getFrom(), ctx.getTo(), ctx, (c, pos) -> {
            BlockState state = getBlockState(pos);
            FluidState fluid = getFluidState(pos);
            Vec3 a = c.getFrom(), b = c.getTo();
            BlockHitResult blockHit = c.getBlockShape(state, this, pos).clip(a, b, pos);
            BlockHitResult fluidHit = c.getFluidShape(fluid, this, pos).clip(a, b, pos);
            double db = blockHit == null ? Double.MAX_VALUE : a.distanceToSqr(blockHit.getLocation());
            double df = fluidHit == null ? Double.MAX_VALUE : a.distanceToSqr(fluidHit.getLocation());
            return db <= df ? blockHit : fluidHit;
        }, c -> {
            Vec3 d = c.getFrom().subtract(c.getTo());
            return BlockHitResult.miss(c.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(c.getTo()));
        });
    }
    default BlockHitResult m_45547_(ClipContext ctx) { return clip(ctx); }

    default BlockHitResult clipWithInteractionOverride(Vec3 a, Vec3 b, BlockPos pos, VoxelShape shape, BlockState state) {
        BlockHitResult hit = shape.clip(a, b, pos);
        if (hit != null) {
            BlockHitResult inner = state.getInteractionShape(this, pos).clip(a, b, pos);
            if (inner != null && inner.getLocation().subtract(a).lengthSqr() < hit.getLocation().subtract(a).lengthSqr()) {
                return hit.withDirection(inner.getDirection());
            }
        }
        return hit;
    }
    default BlockHitResult m_45558_(Vec3 a, Vec3 b, BlockPos pos, VoxelShape shape, BlockState state) {
        return clipWithInteractionOverride(a, b, pos, shape, state);
    }

    /** The top of the collision shape at pos (or of the block below if pos has none), relative to pos. */
    default double getBlockFloorHeight(BlockPos pos) {
        VoxelShape here = getBlockState(pos).getCollisionShape(this, pos);
        if (!here.isEmpty()) return here.max(Direction.Axis.Y);
        BlockPos below = pos.below();
        VoxelShape under = getBlockState(below).getCollisionShape(this, below);
        // Any non-empty shape below gives its top minus 1 here, so a half slab below gives -0.5;
        // Minecraft returns negative infinity unless the shape below reaches a full 1.0.
        return under.isEmpty() ? Double.NEGATIVE_INFINITY : under.max(Direction.Axis.Y) - 1.0;
    }
    default double m_45573_(BlockPos pos) { return getBlockFloorHeight(pos); }

    /** Walks the cells the segment passes, in order, until the visitor returns non-null. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C ctx, BiFunction<C, BlockPos, T> visit, Function<C, T> onMiss) {
        if (from.equals(to)) return onMiss.apply(ctx);
        // Both ends are pulled inward by a fixed 1.0E-7 per axis; Minecraft instead lerps by
        // -1.0E-7, which moves both ends slightly outward by a share of the segment's length, so
        // cells at the very ends can differ.
        double x1 = to.x + (to.x > from.x ? -1.0E-7 : 1.0E-7), y1 = to.y + (to.y > from.y ? -1.0E-7 : 1.0E-7),
                z1 = to.z + (to.z > from.z ? -1.0E-7 : 1.0E-7);
        double x0 = from.x + (to.x > from.x ? 1.0E-7 : -1.0E-7), y0 = from.y + (to.y > from.y ? 1.0E-7 : -1.0E-7),
                z0 = from.z + (to.z > from.z ? 1.0E-7 : -1.0E-7);
        int cx = (int) Math.floor(x0), cy = (int) Math.floor(y0), cz = (int) Math.floor(z0);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(cx, cy, cz);
        T first = visit.apply(ctx, cursor);
        if (first != null) return first;
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double stepX = sx == 0 ? Double.MAX_VALUE : sx / dx, stepY = sy == 0 ? Double.MAX_VALUE : sy / dy,
                stepZ = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = stepX * (sx > 0 ? 1.0 - frac(x0) : frac(x0));
        double ty = stepY * (sy > 0 ? 1.0 - frac(y0) : frac(y0));
        double tz = stepZ * (sz > 0 ? 1.0 - frac(z0) : frac(z0));
        while (tx <= 1.0 || ty <= 1.0 || tz <= 1.0) {
            if (tx < ty) {
                if (tx < tz) { cx += sx; tx += stepX; } else { cz += sz; tz += stepZ; }
            } else if (ty < tz) {
                cy += sy; ty += stepY;
            } else {
                cz += sz; tz += stepZ;
            }
            T r = visit.apply(ctx, cursor.set(cx, cy, cz));
            if (r != null) return r;
        }
        return onMiss.apply(ctx);
    }
    static <T, C> T m_151361_(Vec3 from, Vec3 to, C ctx, BiFunction<C, BlockPos, T> visit, Function<C, T> onMiss) {
        return traverseBlocks(from, to, ctx, visit, onMiss);
    }

    private static double frac(double v) { return v - Math.floor(v); }
}
