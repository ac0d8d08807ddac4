/*
 * Adds a stored shop kind to each house, plus a gate step run on the built plot. b7$gates acts
 * only for shops whose door hash passes the percentage and for which GateBlocks offers the part.
 * It ranks what already stands in front of the door to choose an outside grille, an inside one or
 * none. A key switch goes beside the door when a door grille is placed, and each qualifying front
 * window is grilled too. Every placement is counted in ShopKinds counters and reported through
 * ShopKinds.gate.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;

import de.ixvenia.b7overgrowth.gen.GateBlocks;
import de.ixvenia.b7overgrowth.gen.ShopKinds;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives V6Haus's houses the shop kind that ShopRoomMixin decides for a shop, and lets a shop
 * close its front with roller grilles once its plot is built: one over the door, outside unless
 * a sign hangs there (then behind the door), one outside each ground-floor window of the front,
 * and a key switch beside the door.
 */
@Pseudo @Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Haus$House", remap = false)
abstract class ShopKindMixin implements ShopKinds.Kind, ShopKinds.Gates {

    @Shadow @Final public int a0;
    @Shadow @Final public int a1;
    @Shadow @Final public int d0;
    @Shadow @Final public int doorA;
    @Shadow @Final public boolean shop;

    /**
     * Stays null until a kind is set through b7$shopKind(String).
     */
    @Unique private String b7$kind;

    @Override
    public String b7$shopKind() {
        return b7$kind;
    }

    @Override
    public void b7$shopKind(String kind) {
        b7$kind = kind;
    }

    /** level is the plot's V6Bauten. Only shops get gates, GATE_PERCENT of them. */
    @Override
    public void b7$gates(Object level) {
        if (!shop) {
            return;
        }
        V6Bauten g = (V6Bauten) level;
        ShopKinds.GATE_CAND.incrementAndGet();
        // floorMod keeps negative hashes in 0..99; for example, with GATE_PERCENT 40 a value of 37
        // gets gates and 40 does not.
        if (Math.floorMod(g.h(g.worldX(doorA, d0), g.worldZ(doorA, d0), 5501L), 100) >= ShopKinds.GATE_PERCENT
                || !GateBlocks.has(1, 2)) {
            ShopKinds.GATE_SKIPPED.incrementAndGet();
            return;
        }
        ShopKinds.Grid grid = (ShopKinds.Grid) level;
        // The grilles roll down facing into the house; the switch faces the street.
        String in = g.dir(2);
        // The door is one wide and two high: its grille stands on y 1..3, the roller box on top.
        int out = b7$rank(g, grid, doorA, 1, d0 - 1);
        // An outside rank of 0 or 1 (nothing or an awning) puts the grille in front. A rank of 2
        // (a sign) moves it behind the door when GATE_BEHIND_SIGN allows. Otherwise MIN_VALUE
        // means no door grille.
        int d = out <= 1 ? d0 - 1 : out == 2 && ShopKinds.GATE_BEHIND_SIGN ? d0 + 1 : Integer.MIN_VALUE;
        // The inside spot must be entirely empty.
        if (d == d0 + 1 && b7$rank(g, grid, doorA, 1, d) != 0) {
            d = Integer.MIN_VALUE;
        }
        if (d != Integer.MIN_VALUE) {
            b7$grille(g, grid, doorA, 1, d, in);
            (d < d0 ? ShopKinds.GATE_DOOR_OUT : ShopKinds.GATE_DOOR_IN).incrementAndGet();
            ShopKinds.gate(b7$kind, d < d0 ? "door_out" : "door_in", in, g.worldX(doorA, d), g.worldZ(doorA, d), 1, 2);
            BlockState key = GateBlocks.keySwitch(g.dir(0));
            // The right side is tried before the left, and the first fitting cell strictly between
            // a0 and a1 wins.
            for (int a : new int[] {doorA + 1, doorA - 1}) {
                if (key != null && a > a0 && a < a1 && b7$rank(g, grid, a, 2, d0 - 1) == 0 && g.get(a, 2, d0 - 1) == null) {
                    g.set(a, 2, d0 - 1, key);
                    ShopKinds.GATE_SWITCHES.incrementAndGet();
                    ShopKinds.gate(b7$kind, "switch", g.dir(0), g.worldX(a, d0 - 1), g.worldZ(a, d0 - 1), 1, 1);
                    break;
                }
            }
        }
        // Ground-floor windows of the front: a wall below, glass (or a broken pane) on y 2 and 3.
        for (int a = a0 + 1; a < a1; a++) {
            // The door column is skipped; a window needs a solid block at y 1, non-solid cells at
            // y 2 and 3, and at most an awning outside.
            if (a == doorA || !b7$solid(g.get(a, 1, d0)) || b7$solid(g.get(a, 2, d0)) || b7$solid(g.get(a, 3, d0))
                    || b7$rank(g, grid, a, 2, d0 - 1) > 1) {
                continue;
            }
            b7$grille(g, grid, a, 2, d0 - 1, in);
            ShopKinds.GATE_WINDOWS.incrementAndGet();
            ShopKinds.gate(b7$kind, "window", in, g.worldX(a, d0 - 1), g.worldZ(a, d0 - 1), 1, 2);
        }
    }

    /**
     * What stands in the three cells of a grille from y up at (a, d): the highest of the outside
     * ranks (1 awning, 2 sign, 3 anything else), 3 for a block of the plot itself.
     */
    @Unique
    private static int b7$rank(V6Bauten g, ShopKinds.Grid grid, int a, int y, int d) {
        int rank = 0;
        for (int k = 0; k < 3; k++) {
            // A block of the plot itself ranks 3; otherwise the grid's outside rank counts.
            rank = Math.max(rank, g.get(a, y + k, d) != null ? 3 : grid.b7$outside(a, y + k, d));
        }
        return rank;
    }

    /** A grille one wide and two high, parts 0..2 from y up; an awning in the way is dropped. */
    @Unique
    private static void b7$grille(V6Bauten g, ShopKinds.Grid grid, int a, int y, int d, String facing) {
        for (int k = 0; k < 3; k++) {
            // The awning is dropped before each part is set, so the part replaces it.
            grid.b7$dropAwning(a, y + k, d);
            g.set(a, y + k, d, GateBlocks.state(1, 2, k, facing));
        }
    }

    @Unique
    private static boolean b7$solid(BlockState state) {
        return state != null && state.m_60815_();
    }
}
