/*
 * Lets machine placement work on the plot being built through three hooks. b7$snapshot records a
 * room and its door columns in b7$room and b7$doors. b7$keepsWay tests a proposed footprint, and
 * b7$write sets the blocks and reserves the cells. b7$keepsWay reads only what the last snapshot
 * stored, so a snapshot of the same room and floor must come first. Reachability is a
 * breadth-first search over room cells from the doors in row z0.
 */
package de.ixvenia.b7overgrowth.mixin;

import de.ixvenia.b7overgrowth.gen.MachineBlocks;
import de.ixvenia.b7overgrowth.gen.Machines;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * The plot (V6Bauten) as the world of a machine placement: a room's snapshot from the build
 * buffer, the check that the room stays walkable from its doors, and the writing of a machine's
 * part blocks. Rooms are given in plot cells (a, d) with their floor level lo; doors are the
 * openings of the wall in front of the room's first row.
 */
@Pseudo @Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten", remap = false)
abstract class MachineEnvMixin implements Machines.Env {

    /**
     * tag holds one mark byte per idx position; snapshots read it, and b7$write stamps 4 there.
     * Bits in reserved make free report a cell as taken.
     */
    @Shadow @Final private byte[] tag;
    @Shadow @Final private BitSet reserved;

    /** The room of the last snapshot {x0, z0, x1, z1} and its doors. */
    @Unique private int[] b7$room;
    /**
     * The x columns of row z0 that count as doors; set only by b7$snapshot.
     */
    @Unique private int[] b7$doors;

    @Shadow public abstract BlockState get(int x, int y, int z);
    @Shadow public abstract void set(int x, int y, int z, BlockState state);
    @Shadow public abstract boolean in(int x, int z);
    @Shadow abstract boolean free(int a, int d, int y);
    @Shadow public abstract String dir(int r);
    /**
     * Mixin routes calls of these shadows to the target's own methods, so the throwing bodies are
     * never run.
     */
    @Shadow private int idx(int a, int y, int d) { throw new AssertionError(); }
    @Shadow private void tagAt(int a, int y, int d, byte mark) { throw new AssertionError(); }

    /**
     * Cells in ground count as taken. A cell is free where the buffer holds nothing and nothing is
     * reserved, open where it holds nothing, and carries the buffer's mark; a wall stands behind a cell where the neighbour
     * outside the room is a full block at floor level, a window where it is not full above.
     */
    @Override
    public Machines.Room b7$snapshot(int x0, int z0, int x1, int z1, int lo, List<int[]> ground) {
        b7$room = new int[] {x0, z0, x1, z1};
        // A door is a column whose wall cell in front (z0 - 1) is not solid at lo and at lo + 1;
        // for a room spanning x 3..6 with an opening at 5, doors is {5}.
        b7$doors = IntStream.rangeClosed(x0, x1)
                .filter(a -> !b7$solid(get(a, lo, z0 - 1)) && !b7$solid(get(a, lo + 1, z0 - 1))).toArray();
        Machines.Room room = new Machines.Room(x0, z0, x1, z1, b7$doors);
        // The loop also covers a one-cell ring around the room, so the room knows its
        // surroundings.
        for (int a = x0 - 1; a <= x1 + 1; a++) {
            for (int d = z0 - 1; d <= z1 + 1; d++) {
                boolean taken = b7$has(ground, a, d);
                boolean[] fr = new boolean[3];
                boolean[] op = new boolean[3];
                byte[] tg = new byte[3];
                for (int l = 0; l < 3; l++) {
                    fr[l] = !taken && free(a, d, lo + l);
                    op[l] = !taken && in(a, d) && get(a, lo + l, d) == null;
                    // Outside the plot no tag can be read, so 0 is recorded.
                    tg[l] = in(a, d) ? tag[idx(a, lo + l, d)] : 0;
                }
                boolean near = false;
                for (int door : b7$doors) {
                    // Only first-row cells in a door column are near a door.
                    near |= d == z0 && door == a;
                }
                room.cell(a, d, fr, op, tg, near);
                // Only cells inside the room get spots; each direction f steps back to the
                // neighbour behind the cell.
                for (int f = 0; f < 4 && room.in(a, d); f++) {
                    int ba = a - Machines.DA[f];
                    int bd = d - Machines.DD[f];
                    if (!room.in(ba, bd) && b7$solid(get(ba, lo, bd))) {
                        room.spot(a, d, f, !b7$solid(get(ba, lo + 1, bd)) || !b7$solid(get(ba, lo + 2, bd)));
                    }
                }
            }
        }
        return room;
    }

    /**
     * With the cells of ground taken, every cell of the last snapshot's room that could be walked
     * to from a door (floor and head height empty) still can, and no door is blocked.
     */
    @Override
    public boolean b7$keepsWay(int lo, List<int[]> ground) {
        // before is reachability with nothing taken; a null after means a door is blocked and ends
        // the check.
        BitSet before = b7$reach(lo, List.of());
        BitSet after = b7$reach(lo, ground);
        if (after == null) {
            return false;
        }
        int w = b7$room[2] - b7$room[0] + 1;
        for (int[] c : ground) {
            int a = c[0] - b7$room[0];
            int d = c[1] - b7$room[1];
            // Ground cells inside the room are taken on purpose, so they are removed from before.
            if (a >= 0 && d >= 0 && a < w && c[1] <= b7$room[3]) {
                before.clear(d * w + a);
            }
        }
        // Anything reachable before but not after has been cut off.
        before.andNot(after);
        return before.isEmpty();
    }

    /** Sets each part block with the machine's facing and state and keeps the cells it needs clear. */
    @Override
    public void b7$write(int lo, Machines.Placed p) {
        String facing = dir(p.f);
        for (int[] c : p.cells) {
            set(c[0], lo + c[1], c[2], MachineBlocks.state(p.def.id, c[3], facing, p.state));
            tagAt(c[0], lo + c[1], c[2], (byte) 4);
        }
        for (int[] k : p.keep) {
            // Keep cells are reserved at floor and head height, only inside the plot.
            for (int l = 0; l < 2; l++) {
                if (in(k[0], k[1])) {
                    reserved.set(idx(k[0], lo + l, k[1]));
                }
            }
        }
    }

    /** The room cells reachable from its doors with ground taken; null when a door is blocked. */
    @Unique
    private BitSet b7$reach(int lo, List<int[]> ground) {
        int x0 = b7$room[0];
        int z0 = b7$room[1];
        int w = b7$room[2] - x0 + 1;
        int h = b7$room[3] - z0 + 1;
        BitSet seen = new BitSet(w * h);
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        for (int door : b7$doors) {
            if (!b7$walk(door, z0, lo, ground)) {
                return null;
            }
            // Doors lie in row 0 of the room, so their bit is door - x0.
            seen.set(door - x0);
            todo.add(new int[] {door, z0});
        }
        while (!todo.isEmpty()) {
            int[] c = todo.poll();
            for (int f = 0; f < 4; f++) {
                int a = c[0] + Machines.DA[f];
                int d = c[1] + Machines.DD[f];
                int i = (d - z0) * w + a - x0;
                // The bounds are tested before seen.get, so an index computed from a neighbour
                // outside the room is never read.
                if (a >= x0 && d >= z0 && a - x0 < w && d - z0 < h && !seen.get(i) && b7$walk(a, d, lo, ground)) {
                    seen.set(i);
                    todo.add(new int[] {a, d});
                }
            }
        }
        return seen;
    }

    @Unique
    private boolean b7$walk(int a, int d, int lo, List<int[]> ground) {
        return get(a, lo, d) == null && get(a, lo + 1, d) == null && !b7$has(ground, a, d);
    }

    @Unique
    private static boolean b7$has(List<int[]> cells, int a, int d) {
        for (int[] c : cells) {
            if (c[0] == a && c[1] == d) {
                return true;
            }
        }
        return false;
    }

    @Unique
    private static boolean b7$solid(BlockState state) {
        // True only for a non-null state whose m_60815_ holds; empty cells count as not solid.
        return state != null && state.m_60815_();
    }
}
