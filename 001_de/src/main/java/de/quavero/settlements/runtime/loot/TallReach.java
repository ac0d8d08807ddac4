package de.quavero.settlements.runtime.loot;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block ray-trace that also reaches {@code b7_ruins} blocks whose shapes extend beyond their own
 * cell. Vanilla's trace runs first; the reach step may then replace its result with a nearer hit on
 * such a ruin block. Finally the result is passed through the optional
 * {@code com.ixnovik.immersiveloot.MachineLoot.extend} seam when that class is present.
 */
public final class TallReach {
        // Cached lookup of the optional MachineLoot.extend seam; lootLooked marks it as absent.
        private static volatile MethodHandle lootExtend;
        /**
         * Both fields are volatile so a handle or an absence published by one thread is seen by
         * others. Two first calls at once may each run the lookup.
         */
        private static volatile boolean lootLooked;

        private TallReach() {
        }

        /** Vanilla's trace, then the reach step, then the optional loot extension. */
        public static BlockHitResult clip(final ServerLevel level, final ClipContext context) {
                final BlockHitResult result = level.m_45547_(context);
                final BlockHitResult base = result;
                BlockHitResult chosen;
                try {
                        chosen = reach(level, context.m_45702_(), context.m_45693_(), result);
                } catch (final RuntimeException | LinkageError e) {
                        chosen = result; // the fix must never add a crash mode.
                }
                // The loot rule runs on whichever result was chosen, including vanilla's when the
                // reach step threw, so the extension always sees exactly one result.
                return lootRule(level, context.m_45702_(), context.m_45693_(), chosen);
        }

        /**
         * Passes the result through {@code MachineLoot.extend(getter, start, end, result)} if that
         * method can be found; any failure keeps the given result.
         */
        static BlockHitResult lootRule(final BlockGetter getter, final Vec3 start, final Vec3 end, final BlockHitResult result) {
                MethodHandle extend = lootExtend;
                if (extend == null) {
                        // After one failed lookup, later calls return at once instead of repeating
                        // the class search.
                        if (lootLooked) return result; // seam absent on this runtime
                        try {
                                final Class<?> loot = Class.forName("com.ixnovik.immersiveloot.MachineLoot");
                                // Only a public static method with exactly this signature is
                                // accepted. Any other shape counts as absent.
                                extend = MethodHandles.publicLookup().findStatic(loot, "extend",
                                                MethodType.methodType(BlockHitResult.class,
                                                                BlockGetter.class, Vec3.class, Vec3.class, BlockHitResult.class));
                                lootExtend = extend;
                        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                                lootLooked = true;
                                return result; // the seam is not available
                        }
                }
                try {
                        final BlockHitResult extended = (BlockHitResult) extend.invoke(getter, start, end, result);
                        // A null from the extension keeps the incoming result, so callers never
                        // receive null from this path.
                        return extended != null ? extended : result;
                } catch (final Throwable e) {
                        return result; // an extension must never break the trace it hosts
                }
        }

        /**
         * Walks the cells along the ray up to vanilla's hit (or the end on a miss) and tests the
         * {@code b7_ruins} blocks around each cell whose shapes reach beyond their own cell. The
         * nearest such hit closer than vanilla's answer replaces it; otherwise vanilla's result stays.
         */
        static BlockHitResult reach(final BlockGetter getter, final Vec3 start, final Vec3 end, final BlockHitResult result) {
                // On a hit, the walk stops at vanilla's hit point, since a cell beyond it cannot
                // hold a nearer hit. On a miss, it runs to the ray end.
                final Vec3 problem = result.m_6662_() == HitResult.Type.MISS ? end : result.m_82450_();
                // Squared distances keep the same order as real distances, so no square root is
                // needed. One-element arrays let the lambda update state.
                final double[] best = {start.m_82557_(problem)};
                final BlockHitResult[] found = {null};
                // This is null on a miss, and cell.equals(null) is false, so no block is skipped
                // then.
                final BlockPos strip = result.m_6662_() == HitResult.Type.BLOCK ? result.m_82425_() : null;
                // Each cell on the ray is the centre of a 5x3x5 search for oversized ruin shapes.
                final LongOpenHashSet seen = new LongOpenHashSet();
                final BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
                // The visitor returns null for every cell, so the walk never stops early. The miss
                // case also yields null, and the answer comes from found.
                BlockGetter.m_151361_(start, problem, null, (ignored, at) -> {
                        // Only blocks within two cells horizontally and one vertically of a ray
                        // cell are tested. A shape reaching the ray from farther away is not
                        // found.
                        for (int dx = -2; dx <= 2; dx++) {
                                for (int dy = -1; dy <= 1; dy++) {
                                        for (int dz = -2; dz <= 2; dz++) {
                                                cell.m_122154_(at, dx, dy, dz);
                                                if (!seen.add(cell.m_121878_())) continue; // each block is tested once.
                                                if (cell.equals(strip)) continue; // vanilla already hit this block.
                                                final BlockState state = getter.m_8055_(cell);
                                                if (state.m_60795_()) continue; // nothing to grant here.
                                                final ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
                                                if (!"b7_ruins".equals(id.m_135827_())) continue; // ruins only.
                                                final VoxelShape shape = state.m_60808_(getter, cell);
                                                if (shape.m_83281_() || insideCell(shape.m_83215_())) continue; // empty or within its own cell: vanilla covers it.
                                                // The shape is tested against the whole start-to-end
                                                // segment, so hits beyond vanilla's point are
                                                // dropped only by the distance check below.
                                                final BlockHitResult hit = shape.m_83220_(start, end, cell.m_7949_());
                                                if (hit == null || hit.m_6662_() != HitResult.Type.BLOCK) continue;
                                                final double distance = hit.m_82450_().m_82557_(start);
                                                // This comparison is strict. A tie with vanilla
                                                // keeps vanilla's result, and among equal ruin hits
                                                // the first one found stays.
                                                if (distance < best[0]) {
                                                        best[0] = distance;
                                                        found[0] = hit;
                                                }
                                        }
                                }
                        }
                        return null; // keep walking: accumulate every cell, keep the best.
                }, ignored -> null);
                return found[0] != null ? found[0] : result;
        }

        /** Whether the shape's bounds stay within its own unit cell, allowing a small tolerance. */
        private static boolean insideCell(final AABB s) {
                // The tolerance lets bounds with rounding error at 0 or 1 still count as inside
                // the cell.
                final double e = 1.0e-4;
                return s.f_82288_ >= -e && s.f_82289_ >= -e && s.f_82290_ >= -e
                                && s.f_82291_ <= 1 + e && s.f_82292_ <= 1 + e && s.f_82293_ <= 1 + e;
        }
}
