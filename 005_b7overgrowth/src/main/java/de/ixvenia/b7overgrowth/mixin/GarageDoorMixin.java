/*
 * Replaces the garage door columns of V6Bauten with GarageDoors blocks and, once a garage layout
 * is finished, merges runs of matching columns into rolled GateBlocks doors. At the head of every
 * garageDoor call, b7$garage appends the column to two index-aligned per-instance lists and then
 * tries b7$place, cancelling the original call when placement succeeds. When garages, garageCourt
 * or workshop return, b7$roll sorts the recorded columns into runs and hands each run to
 * b7$rollRun. Both lists are emptied only in that return hook, so columns from garageDoor calls
 * outside those three methods stay queued until the next of them returns.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;

import de.ixvenia.b7overgrowth.gen.GarageDoors;
import de.ixvenia.b7overgrowth.gen.GateBlocks;
import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the garage door columns of V6Bauten with GarageDoors blocks and, once a garage
 * layout is finished, merges neighbouring columns of the same door into one rolled
 * GateBlocks door where a fitting size is available.
 */
@Pseudo @Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten", remap = false)
abstract class GarageDoorMixin {

    /**
     * Parallel lists: entry i of both lists describes one garageDoor call, with the int[] holding
     * {x, z, doorHeight, direction, open as 1 or 0}.
     */
    @Unique private final List<int[]> b7$cols = new ArrayList<>();
    @Unique private final List<String> b7$colours = new ArrayList<>();

    /**
     * Cancellable so that a successful b7$place suppresses the original door. When b7$place
     * returns false or throws, the original garageDoor still runs.
     */
    @Inject(method = "garageDoor(IIIIZLjava/lang/String;I)V", at = @At("HEAD"),
            cancellable = true, require = 0, remap = false)
    private void b7$garage(int x, int z, int doorHeight, int direction, boolean open,
                           String colour, int closeTick, CallbackInfo ci) {
        try {
            // The column is recorded before placement is attempted, so b7$roll sees every door of
            // the layout even where b7$place declines it.
            b7$cols.add(new int[]{x, z, doorHeight, direction, open ? 1 : 0});
            b7$colours.add(colour);
            if (b7$place((V6Bauten) (Object) this, x, z, doorHeight, direction, open,
                    colour)) {
                ci.cancel();
            }
        } catch (Throwable t) {
            // An exception is raised before ci.cancel(), so the original garageDoor runs after the
            // log line.
            ShopKinds.log("B7_GARAGE error " + t);
        }
    }

    /**
     * The finally block empties both lists even when rolling throws or is switched off, so the
     * next layout starts with no leftover columns.
     */
    @Inject(method = {"garages()V", "garageCourt()V", "workshop()V"}, at = @At("RETURN"),
            require = 0, remap = false)
    private void b7$rollers(CallbackInfo ci) {
        try {
            b7$roll((V6Bauten) (Object) this);
        } catch (Throwable t) {
            ShopKinds.log("B7_GARAGE_ROLL error " + t);
        } finally {
            b7$cols.clear();
            b7$colours.clear();
        }
    }

    @Unique
    private void b7$roll(V6Bauten b) {
        if (!GarageDoors.ROLL || b7$cols.isEmpty()) {
            return;
        }
        int n = b7$cols.size();
        // The index array is sorted rather than the lists, so the two parallel lists stay aligned.
        // The sort order is z, direction, colour, height, open and finally x, which puts the
        // columns of one door row next to each other in rising x.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (ia, ib) -> {
            int[] a = b7$cols.get(ia);
            int[] c = b7$cols.get(ib);
            int r = Integer.compare(a[1], c[1]);
            if (r == 0) {
                r = Integer.compare(a[3], c[3]);
            }
            if (r == 0) {
                r = b7$colours.get(ia).compareTo(b7$colours.get(ib));
            }
            if (r == 0) {
                r = Integer.compare(a[2], c[2]);
            }
            if (r == 0) {
                r = Integer.compare(a[4], c[4]);
            }
            if (r == 0) {
                r = Integer.compare(a[0], c[0]);
            }
            return r;
        });
        // A run grows while the next column matches the head in z, direction, height, open and
        // colour, and its x is exactly one more than the previous column's x. For example, columns
        // at x = 4, 5, 6 and 8 give runs (4, width 3) and (8, width 1). A repeated x also ends the
        // run.
        int i = 0;
        while (i < n) {
            int[] head = b7$cols.get(order[i]);
            String colour = b7$colours.get(order[i]);
            int j = i + 1;
            while (j < n) {
                int[] c = b7$cols.get(order[j]);
                int[] p = b7$cols.get(order[j - 1]);
                if (c[1] != head[1] || c[3] != head[3] || c[2] != head[2] || c[4] != head[4]
                        || c[0] != p[0] + 1 || !b7$colours.get(order[j]).equals(colour)) {
                    break;
                }
                j++;
            }
            // Every run, including runs of width 1, is offered for rolling. When it is refused,
            // GARAGE_KEPT is counted and the blocks already written for those columns stay.
            if (!b7$rollRun(b, head[0], j - i, head[1], head[2], head[3], head[4] == 1,
                    colour)) {
                ShopKinds.GARAGE_KEPT.incrementAndGet();
            }
            i = j;
        }
    }

    @Unique
    private static boolean b7$rollRun(
            V6Bauten b, int x0, int width, int z, int doorHeight, int direction, boolean lift,
            String colour) {
        // An open (lift) door of height 4 or more becomes a roller one block lower, so 5 gives 4
        // while an open 3 stays 3. A height below 2, or no GateBlocks size for this colour, width
        // and height, keeps the old door.
        int height = lift && doorHeight >= 4 ? doorHeight - 1 : doorHeight;
        if (height < 2 || !GateBlocks.hasGarage(colour, width, height)) {
            ShopKinds.log("B7_GARAGE_ROLL kept old door: " + colour + " " + width + "x" + height
                    + " not available");
            return false;
        }
        // The inside row is z - 1 for direction 2 and z + 1 for any other direction. The first
        // column, its inside cell and the last column must all be in the grid.
        int inX = direction == 2 ? z - 1 : z + 1;
        if (!b.in(x0, z) || !b.in(x0, inX) || !b.in(x0 + width - 1, z)) {
            return false;
        }
        // The local step from the door row to the inside row is turned into a world direction
        // along its dominant axis. The local +1 step in x gives the run axis the same way. If both
        // lie on one axis, the door cannot be laid flat, so the run is refused.
        int ix = b.worldX(x0, inX) - b.worldX(x0, z);
        int iz = b.worldZ(x0, inX) - b.worldZ(x0, z);
        Direction inward = Math.abs(ix) >= Math.abs(iz)
                ? (ix > 0 ? Direction.EAST : Direction.WEST)
                : (iz > 0 ? Direction.SOUTH : Direction.NORTH);
        int ax = b.worldX(x0 + 1, z) - b.worldX(x0, z);
        int az = b.worldZ(x0 + 1, z) - b.worldZ(x0, z);
        Direction axis = Math.abs(ax) >= Math.abs(az)
                ? (ax > 0 ? Direction.EAST : Direction.WEST)
                : (az > 0 ? Direction.SOUTH : Direction.NORTH);
        if (axis.getAxis() == inward.getAxis()) {
            return false;
        }
        // mirror holds when the run axis is the clockwise turn of inward. It decides whether slice
        // 0 lands at x0 or at x0 + width - 1.
        boolean mirror = inward.getClockWise() == axis;
        for (int i = 0; i < width; i++) {
            // Every column of the run must be in the grid, and the top y of 1 + height must not
            // exceed 28.
            if (!b.in(x0 + i, z) || 1 + height > 28) {
                return false;
            }
        }
        // Every state is checked before any write, so a missing one never leaves a half-built
        // door. There are height + 1 parts by width slices, with state index slice + width * part;
        // for example width 3, part 2, slice 1 gives index 7.
        String dir = inward.getSerializedName();
        for (int part = 0; part <= height; part++) {
            for (int slice = 0; slice < width; slice++) {
                if (GateBlocks.garageState(colour, width, height, slice + width * part, dir)
                        == null) {
                    return false;
                }
            }
        }
        // Part 0 is written at y = 1, so the door spans y = 1 to 1 + height.
        for (int part = 0; part <= height; part++) {
            for (int slice = 0; slice < width; slice++) {
                int cx = mirror ? x0 + slice : x0 + width - 1 - slice;
                b.set(cx, 1 + part, z,
                        GateBlocks.garageState(colour, width, height, slice + width * part, dir));
            }
        }
        // rx is the column that holds slice 0, and its world position is what ShopKinds.garageRoll
        // is told.
        int rx = mirror ? x0 : x0 + width - 1;
        ShopKinds.garageRoll(colour, dir, b.worldX(rx, z), b.worldZ(rx, z), width, height);
        return true;
    }

    /**
     * True only when (x, z) is in the grid and the block at y is the given block facing the given
     * direction. A cell outside the grid counts as no match.
     */
    @Unique
    private static boolean b7$same(V6Bauten b, Block block, Direction direction, int x, int y,
            int z) {
        if (!b.in(x, z)) {
            return false;
        }
        BlockState state = b.get(x, y, z);
        return state != null && state.getBlock() == block
                && GarageDoors.get(state, "facing").equals(direction.getSerializedName());
    }

    @Unique
    private static boolean b7$place(
            V6Bauten b, int x, int z, int doorHeight, int direction, boolean open, String colour) {
        // Returning false here and in the checks below leaves the original garageDoor to place its
        // own door.
        if (!GarageDoors.ON || doorHeight < 1) {
            return false;
        }
        Block block = GarageDoors.block(colour);
        if (block == null) {
            return false;
        }
        // b.dir(direction + 1) is looked up in GarageDoors.LEGACY to get a facing name. A
        // direction with no entry falls back to the original door.
        String legacy = GarageDoors.LEGACY.get(b.dir(direction + 1));
        if (legacy == null) {
            return false;
        }
        Direction facing = Direction.valueOf(legacy.toUpperCase(Locale.ROOT));
        int ax = b.worldX(x + 1, z) - b.worldX(x, z);
        int az = b.worldZ(x + 1, z) - b.worldZ(x, z);
        Direction axis = Math.abs(ax) >= Math.abs(az)
                ? (ax > 0 ? Direction.EAST : Direction.WEST)
                : (az > 0 ? Direction.SOUTH : Direction.NORTH);
        // A facing parallel to the run axis cannot form a door face across the columns.
        if (axis.getAxis() == facing.getAxis()) {
            return false;
        }
        GarageDoors.Decision decision;
        // When the column to the left already has a matching door at the top height, this column
        // copies it instead of deciding anew. It counts matching blocks down from the top and
        // takes open and damage from the top block. For example, doorHeight 4 with a neighbour
        // matching at y 4, 3 and 2 gives height 3 and lifted 1.
        if (b7$same(b, block, facing, x - 1, doorHeight, z)) {
            BlockState above = b.get(x - 1, doorHeight, z);
            int height = 0;
            while (height < doorHeight
                    && b7$same(b, block, facing, x - 1, doorHeight - height, z)) {
                height++;
            }
            boolean keptOpen = "true".equals(GarageDoors.get(above, "open"));
            int dent = switch (GarageDoors.get(above, "damage")) {
                case "light" -> 1;
                case "medium" -> 2;
                case "heavy" -> 3;
                default -> 0;
            };
            decision = new GarageDoors.Decision(keptOpen,
                    keptOpen ? 0 : doorHeight - height, dent);
        } else {
            // A fresh decision uses three position hashes salted 7701, 7702 and 7703 and scaled by
            // GarageDoors.unit, plus a progress value of b.rnd(30, 900L) / 29.0. Only fresh
            // decisions are reported through ShopKinds.garage.
            int wx = b.worldX(x, z);
            int wz = b.worldZ(x, z);
            double progress = b.rnd(30, 900L) / 29.0;
            decision = GarageDoors.decide(doorHeight, open,
                    GarageDoors.unit(b.h(wx, wz, 7701L)),
                    GarageDoors.unit(b.h(wx, wz, 7702L)),
                    GarageDoors.unit(b.h(wx, wz, 7703L)), progress);
            ShopKinds.garage(colour, decision.name(), facing.getSerializedName(), wx, wz,
                    doorHeight);
        }
        String dent = switch (decision.dent()) {
            case 1 -> "light";
            case 2 -> "medium";
            case 3 -> "heavy";
            default -> "intact";
        };
        BlockState base = GarageDoors.with(block.defaultBlockState(), "facing",
                facing.getSerializedName());
        base = GarageDoors.with(base, "powered", "false");
        // An open door fills only the top block. A closed door fills from 1 + lifted up to
        // doorHeight, so doorHeight 4 with lifted 1 writes parts 2 to 4, with bottom set at 2 and
        // top at 4. Open doors are always written as intact.
        int low = decision.open() ? doorHeight : 1 + decision.lifted();
        for (int part = low; part <= doorHeight; part++) {
            BlockState state = base;
            state = GarageDoors.with(state, "open", decision.open() ? "true" : "false");
            state = GarageDoors.with(state, "part", part == doorHeight ? "top" : "middle");
            state = GarageDoors.with(state, "bottom", part == low ? "true" : "false");
            state = GarageDoors.with(state, "damage", decision.open() ? "intact" : dent);
            state = GarageDoors.with(state, "column", "single");
            b.set(x, part, z, state);
        }
        // After writing, the column property of this column and of its left neighbour is
        // recomputed from the matching door blocks on either side at the same height. mirror swaps
        // which side counts as left; both sides give middle, the left side only gives right, the
        // right side only gives left, and neither gives single. Column x + 1 is not revisited
        // here.
        boolean mirror = facing.getClockWise() == axis;
        for (int column : new int[]{x - 1, x}) {
            if (!b.in(column, z)) {
                continue;
            }
            for (int part = 1; part <= doorHeight; part++) {
                BlockState state = b.get(column, part, z);
                if (state == null || state.getBlock() != block || !GarageDoors.get(state,
                        "facing").equals(facing.getSerializedName())) {
                    continue;
                }
                boolean before = b7$same(b, block, facing, column - 1, part, z);
                boolean after = b7$same(b, block, facing, column + 1, part, z);
                boolean left = mirror ? after : before;
                boolean right = mirror ? before : after;
                String placement = left && right ? "middle" : left ? "right" : right ? "left"
                        : "single";
                b.set(column, part, z, GarageDoors.with(state, "column", placement));
            }
        }
        // true makes b7$garage cancel the original garageDoor.
        return true;
    }
}
