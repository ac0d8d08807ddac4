/*
 * Hooks the end of V6Haus's house laying: for a shop house it hashes the door's world position
 * into a seed, has ShopKinds pick a kind, stores the kind on the house, and furnishes every room
 * whose use matches the kind's list. Product entries go first, then counter entries, each through
 * b7$entry, which tries the entry's ||-alternatives via b7$machine or b7$prop until one places.
 * Placed machines, and the free top cells they leave, are shared by all entries of one room, so a
 * counter item can stand on a machine placed for a product. One SplittableRandom per room drives
 * every draw, so a given seed always gives the same room.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;
import com.ixnovik.cities.city.v5.runtime.V6Haus;

import de.ixvenia.b7overgrowth.gen.MachineBlocks;
import de.ixvenia.b7overgrowth.gen.Machines;
import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.SplittableRandom;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once V6Haus has laid a shop house, decides its shop kind (before the house's sign is drawn)
 * and furnishes the rooms whose use leads the kind's product list in shops.json: each product
 * entry, then each counter entry, goes in as the first of its ||-alternatives that finds room;
 * an alternative is a machine spec (*m:, placed by Machines through the plot) or block ids
 * (|-separated, one drawn), placed as props along the walls, hung under the ceiling, or, for
 * table-top items, on a machine's top.
 */
@Pseudo @Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Haus", remap = false)
abstract class ShopRoomMixin {

    /**
     * Shadowed V6Bauten of the target; below it turns plot coordinates into world x and z and
     * hashes the seed, and it is cast to Machines.Env and PropInvoker, which throws
     * ClassCastException if its class lacks them.
     */
    @Shadow @Final V6Bauten g;

    @Inject(method = "lay", at = @At("TAIL"), require = 0, remap = false)
    private void b7$shop(V6Haus.House h, CallbackInfo ci) {
        // Houses that are not shops, or whose class does not carry the ShopKinds.Kind interface,
        // are left as laid.
        if (!h.shop || !(h instanceof ShopKinds.Kind k)) {
            return;
        }
        try {
            // The seed depends only on the door's world position and a fixed salt, so the same
            // house always gets the same kind and furnishing.
            long seed = g.h(g.worldX(h.doorA, h.d0), g.worldZ(h.doorA, h.d0), 5409L);
            String kind = ShopKinds.decide(seed);
            k.b7$shopKind(kind);
            // The kind is already stored when the catalogue has no list for it; such a shop just
            // gets no furniture.
            String[] list = ShopKinds.list(kind);
            if (list == null) {
                return;
            }
            // list[0] names the room use to furnish, and each matching room gets seed + i; with
            // uses [hall, shop, shop] and list[0] = shop, rooms 1 and 2 draw from seed + 1 and
            // seed + 2.
            for (int i = 0; i < h.roomUses.size(); i++) {
                if (h.roomUses.get(i).equals(list[0])) {
                    b7$furnish(kind, h.roomBoxes.get(i), h.cond, list, ShopKinds.counter(kind), seed + i);
                }
            }
        } catch (Throwable t) {
            // Any failure, including a failed cast in the helpers, is logged and swallowed, so the
            // house stays laid.
            ShopKinds.log("B7_SHOP error " + t);
        }
    }

    /** box is the room {a0, d0, a1, d1, y0, y1}; the worse the house's condition, the more machines are off. */
    @Unique
    private void b7$furnish(String kind, int[] box, int cond, String[] list, String[] counter, long seed) {
        // Reports the room's world corners and condition to ShopKinds before anything is placed.
        ShopKinds.room(kind, g.worldX(box[0], box[1]), g.worldZ(box[0], box[1]), g.worldX(box[2], box[3]),
                g.worldZ(box[2], box[3]), cond);
        SplittableRandom r = new SplittableRandom(seed);
        List<Machines.Placed> machines = new ArrayList<>();
        // Both lists outlive a single entry: machines gathers every machine placed in the room,
        // and tops holds the unused cells above them, which table-top props use up.
        List<int[]> tops = new ArrayList<>();
        for (int i = 1; i < list.length; i++) {
            // Entry 0 is the room use, so products start at index 1; curfew is the condition
            // divided by 3 (cond 2 gives 0.667) and only passes on to Machines.place.
            b7$entry(kind, list[i], box, cond / 3.0, machines, tops, r);
        }
        for (String entry : counter) {
            // Counter entries run after the products so they can take machine tops the products
            // left; only entries that place are counted.
            if (b7$entry(kind, entry, box, cond / 3.0, machines, tops, r)) {
                ShopKinds.COUNTER_ITEMS.incrementAndGet();
            }
        }
    }

    /** Tries the ||-alternatives of an entry in order; a later one that places counts as a fallback. */
    @Unique
    private boolean b7$entry(String kind, String entry, int[] box, double curfew, List<Machines.Placed> machines,
                             List<int[]> tops, SplittableRandom r) {
        // Alternatives split on a literal || and ids on a single |, so *m:a||x:b|x:c gives two
        // alternatives, the second drawing x:b or x:c with equal odds.
        String[] alts = entry.split("\\|\\|");
        for (int k = 0; k < alts.length; k++) {
            String[] ids = alts[k].split("\\|");
            // A *m: alternative goes to Machines; the id draw is evaluated only on the prop
            // branch, so a machine spec takes no value from r here.
            boolean placed = alts[k].startsWith("*m:")
                    ? b7$machine(kind, alts[k], box, curfew, machines, tops, r)
                    : b7$prop(ids[r.nextInt(ids.length)], box, tops, r);
            if (placed) {
                // Placing with any alternative but the first counts as a fallback.
                if (k > 0) {
                    ShopKinds.FALLBACKS.incrementAndGet();
                }
                return true;
            }
        }
        // Every alternative failed, so the entry is recorded as missing and the caller goes on to
        // the next entry.
        ShopKinds.miss(kind, entry);
        return false;
    }

    /** A machine placed keeps its top cells for table-top items, a till's first. */
    @Unique
    private boolean b7$machine(String kind, String spec, int[] box, double curfew, List<Machines.Placed> machines,
                               List<int[]> tops, SplittableRandom r) {
        // Remembers the list size so that only the machines this spec adds are reported and give
        // tops.
        int before = machines.size();
        if (!Machines.place((Machines.Env) g, spec, box[0], box[1], box[2], box[3], box[4], List.of(), r.nextLong(),
                curfew, machines, MachineBlocks::def)) {
            ShopKinds.MACHINE_MISS.incrementAndGet();
            ShopKinds.log("B7_MACH_MISS kind=" + kind + " spec=" + spec + " " + Machines.why());
            return false;
        }
        for (Machines.Placed p : machines.subList(before, machines.size())) {
            ShopKinds.machinePlaced(p.def.id);
            ShopKinds.mach(kind, p.def.id, g.dir(p.f), g.worldX(p.aa, p.ad), g.worldZ(p.aa, p.ad), p.mode, p.state);
            for (int[] c : p.cells) {
                // Cells in the machine's top layer (y offset sy - 1) give a spot one above it at
                // absolute y0 + sy; sy 2 on floor 1 gives y 3. A till's spots go to the front of
                // tops, so table-top items land on it first.
                if (c[1] == p.def.sy - 1) {
                    tops.add("till".equals(p.mode) ? 0 : tops.size(), new int[] {c[0], box[4] + p.def.sy, c[2]});
                }
            }
        }
        return true;
    }

    /**
     * Table-top items go on the first machine top with room; hanging items under the ceiling, the
     * rest on the floor; both against a wall, facing into the room, off the doors and only where
     * the room stays walkable.
     */
    @Unique
    private boolean b7$prop(String id, int[] box, List<int[]> tops, SplittableRandom r) {
        PropInvoker plot = (PropInvoker) g;
        if (ShopKinds.TABLETOP.contains(id)) {
            for (int i = 0; i < tops.size(); i++) {
                int[] t = tops.get(i);
                // A top above the ceiling y1 is skipped, and the first top that takes the item is
                // removed, so each top holds one item; with no such top the entry's next
                // alternative is tried.
                if (t[1] <= box[5] && plot.b7$prop(t[0], t[1], t[2], id, 0)) {
                    tops.remove(i);
                    return true;
                }
            }
            return false;
        }
        // Hanging is looked up on the id without its namespace; an id without a colon is looked up
        // whole, because indexOf gives -1 and substring(0) keeps everything.
        boolean hung = ShopKinds.hung(id.substring(id.indexOf(':') + 1));
        int y = hung ? box[5] : box[4];
        Machines.Env env = (Machines.Env) g;
        // A fresh snapshot for each prop, so props placed earlier in the room already count as
        // occupied.
        Machines.Room room = env.b7$snapshot(box[0], box[1], box[2], box[3], box[4], List.of());
        List<int[]> spots = new ArrayList<>();
        for (int a = box[0]; a <= box[2]; a++) {
            for (int d = box[1]; d <= box[3]; d++) {
                // Only border cells get a rotation, tested in the order back wall d1 (0), side a0
                // (1), side a1 (3), front d0 (2), so a corner takes the first match: in a box a
                // 3..7, d 4..8, (3,8) gets 0, (3,4) gets 1, (5,4) gets 2 and (5,6) none.
                int rot = d == box[3] ? 0 : a == box[0] ? 1 : a == box[2] ? 3 : d == box[1] ? 2 : -1;
                boolean door = false;
                for (int x : room.doors) {
                    // A door at x blocks columns x-1..x+1 in the front two rows, so door 5 keeps a
                    // 4..6 by d d0..d0+1 free.
                    door |= Math.abs(a - x) <= 1 && d <= box[1] + 1;
                }
                if (rot >= 0 && !door && (hung || room.free(0, a, d))) {
                    spots.add(new int[] {a, d, rot});
                }
            }
        }
        // Shuffled with a Random seeded from the room's stream, so the spot order looks random yet
        // can be reproduced.
        Collections.shuffle(spots, new Random(r.nextLong()));
        for (int[] s : spots) {
            // A floor prop also needs the room to stay passable with that one cell taken, while
            // hanging props skip both checks; the first spot the plot accepts wins.
            if ((hung || env.b7$keepsWay(box[4], List.of(new int[] {s[0], s[1]}))) && plot.b7$prop(s[0], y, s[1], id, s[2])) {
                return true;
            }
        }
        return false;
    }
}
