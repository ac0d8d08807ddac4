/*
 * Plans and builds the houses of one plot. build walks across the plot's width and places front
 * houses with two free columns between them, then tries one rear house behind the first. plan
 * draws every attribute from g.rnd with a salt for each house, fits rejects a house that leaves
 * the plot or touches a used cell, and lay writes the blocks. lay keeps a fixed order: shell, door
 * and path, gable, cellar, stashes, then weather, which removes some of what the earlier steps
 * set. Shop houses get signs from V6Schilder only after all houses are laid, and only when
 * g.signs() is not null.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Houses on a plot of {@link V6Bauten}: a row of front houses behind a small front yard and, on
 * deep plots, rear houses (sheds, barns). Each house gets floors, a roof, a condition and a
 * story of what became of it, rooms with uses and hidden stashes.
 */
public final class V6Haus {
    /** What happened to a house. */
    public enum Story {
        /**
         * plan picks a story by its index in values(), so adding or reordering constants changes
         * which story each seeded house gets.
         */
        BEWOHNT,
        VERLASSEN,
        GEPLUENDERT,
        VERBARRIKADIERT,
        AUSGEBRANNT,
        QUARANTAENE
    }

    /** One house in plot coordinates (a0..a1 across, d0..d1 deep, both inclusive). */
    // Not final: mixins may give houses extra interfaces.
    public static class House {
        public final int a0;
        public final int a1;
        public final int d0;
        public final int d1;
        /**
         * One plus a draw from g.rnd(3) for front houses; always 1 on small plots and for rear
         * houses.
         */
        public final int floors;
        /** Roof kind: 0 flat, 1 gable across the front, 2 gable along the depth. */
        public final int roof;
        /** Condition: 0 intact, 1 worn, 2 damaged, 3 ruined. */
        public final int cond;
        /** Number of hidden stashes. */
        public final int hidden;
        /** Door column across the front. */
        public final int doorA;
        /**
         * Only front houses on a plot built with shops can be shops; build hangs their signs after
         * laying.
         */
        public final boolean shop;
        public final boolean office;
        public final boolean cellar;
        /**
         * Set for barricaded and quarantined stories; lay then uses iron bars instead of the
         * palette window.
         */
        public final boolean barred;
        /** True for a rear house. */
        public final boolean back;
        public final Story tale;
        /** Rooms as {a0, d0, a1, d1, y0, y1}. */
        public final List<int[]> roomBoxes = new ArrayList<>();
        /** Use of each room, in the order of roomBoxes. */
        public final List<String> roomUses = new ArrayList<>();
        /** Hidden stashes as {a, y, d}. */
        public final List<int[]> secrets = new ArrayList<>();

        /**
         * The room, use and stash lists start empty; plan fills them right after construction.
         */
        House(int a0, int a1, int d0, int d1, int floors, int roof, int cond, int hidden, int doorA, boolean shop,
              boolean office, boolean cellar, boolean barred, boolean back, Story tale) {
            this.a0 = a0;
            this.a1 = a1;
            this.d0 = d0;
            this.d1 = d1;
            this.floors = floors;
            this.roof = roof;
            this.cond = cond;
            this.hidden = hidden;
            this.doorA = doorA;
            this.shop = shop;
            this.office = office;
            this.cellar = cellar;
            this.barred = barred;
            this.back = back;
            this.tale = tale;
        }
    }

    /** Height of one storey in blocks. */
    static final int STOREY = 4;

    /**
     * Plot builder; every coordinate, block write and random draw in this class goes through it.
     */
    final V6Bauten g;
    private final List<House> houses = new ArrayList<>();
    private final List<House> rear = new ArrayList<>();
    /**
     * Decides whether plan may draw shop front houses.
     */
    private final boolean shops;
    /**
     * Small plots get one 5 by 4 shed with a two-row front yard, a single storey, no cellar and no
     * stashes.
     */
    private final boolean small;

    /**
     * Houses on the plot; with shops the front houses may be shops, small keeps to one-storey
     * sheds (gardens).
     */
    V6Haus(V6Bauten g, boolean shops, boolean small) {
        this.g = g;
        this.shops = shops;
        this.small = small;
    }

    /** Plans the houses and builds them into the plot. */
    void build() {
        // Rows kept free in front of the houses; lay runs a path across them to each door.
        int frontYard = small ? 2 : 3;
        int a = 2;
        int n = 0;
        // With A 30 and a drawn width of 9, the first house covers columns 2..10 and the next
        // starts at 13; the loop stops once a reaches 23, because 29 is not below 29.
        while (a + 6 < g.A - 1) {
            int width = small ? 5 : 7 + g.rnd(6, 10L + n);
            // Capped so a house ends at least two columns before the plot edge; a house narrower
            // than 5 columns ends the row.
            int a1 = Math.min(g.A - 3, a + width - 1);
            if (a1 - a < 4) break;
            // The clamp ends every front house at row D-4 or earlier, which leaves three rows
            // behind it.
            int depth = small ? 4 : Math.min(g.D - frontYard - 3, 7 + g.rnd(5, 20L + n));
            if (depth < 4) break;
            House h = plan(a, a1, frontYard, frontYard + depth - 1, false, n);
            // The first house that does not fit ends the whole row, even if a later one would fit.
            if (!fits(h)) break;
            houses.add(h);
            lay(h);
            a = a1 + 3;
            n++;
            if (small) break;
        }
        // Uses only the first front house's depth: with a front yard of 3 and a depth of 10, the
        // rear house starts at row 17 and is built only when D is at least 26.
        int rearD0 = frontYard + (houses.isEmpty() ? 0 : houses.get(0).d1 - houses.get(0).d0 + 1) + 4;
        if (!small && g.D - rearD0 >= 9) {
            // Centred across the plot: with A 30 and width 12, a0 is 9 and the house spans 9..20;
            // its depth is at most 8 rows.
            int width = Math.min(g.A - 6, 9 + g.rnd(6, 30L));
            int a0 = (g.A - width) / 2;
            House h = plan(a0, a0 + width - 1, rearD0, Math.min(g.D - 3, rearD0 + 7), true, 99);
            if (fits(h)) {
                rear.add(h);
                lay(h);
            }
        }
        for (House h : houses) {
            if (h.shop && g.signs() != null) {
                V6Schilder.shop(h, g, g.signs());
                V6Schilder.kiosk(h, g, g.signs());
            }
        }
    }

    private House plan(int a0, int a1, int d0, int d1, boolean back, int n) {
        // Each attribute below adds its own offset to this salt, so the draws differ from each
        // other. Front house 0 uses salt 1000; the rear house, passed n 99, uses 100007.
        long salt = 1000L * (n + 1) + (back ? 7 : 0);
        int floors = small || back ? 1 : 1 + g.rnd(3, salt);
        int roof = g.pal().flat ? 0 : 1 + g.rnd(2, salt + 1);
        int cond = g.rnd(4, salt + 2);
        Story[] stories = Story.values();
        Story tale = stories[g.rnd(stories.length, salt + 3)];
        boolean shop = shops && !back && g.rnd(3, salt + 4) == 0;
        boolean office = !shop && !back && floors >= 2 && g.rnd(4, salt + 5) == 0;
        boolean cellar = !small && g.rnd(3, salt + 6) == 0;
        // Barred follows from the story alone, not from a separate draw.
        boolean barred = tale == Story.VERBARRIKADIERT || tale == Story.QUARANTAENE;
        int hidden = small ? 0 : g.rnd(3, salt + 7);
        // Door in the middle column, rounded down: a house on columns 2..10 gets its door at 6.
        int doorA = (a0 + a1) / 2;
        House h = new House(a0, a1, d0, d1, floors, roof, cond, hidden, doorA, shop, office, cellar, barred, back, tale);
        for (int f = 0; f < floors; f++) {
            // One room per storey inside the walls; storey f spans levels f*4+1 to f*4+3, so the
            // second storey covers levels 5..7.
            h.roomBoxes.add(new int[]{a0 + 1, d0 + 1, a1 - 1, d1 - 1, f * STOREY + 1, f * STOREY + STOREY - 1});
            // The ground floor use comes from the flags in order: shop, office, rear, else living.
            // The second storey is for sleeping and any higher one is the attic.
            h.roomUses.add(f == 0 ? (shop ? "laden" : office ? "buero" : back ? "lager" : "wohnen")
                    : f == 1 ? "schlafen" : "dachboden");
        }
        if (cellar) {
            // The cellar room spans the four levels below the ground floor.
            h.roomBoxes.add(new int[]{a0 + 1, d0 + 1, a1 - 1, d1 - 1, -4, -1});
            h.roomUses.add("keller");
        }
        for (int k = 0; k < hidden; k++) {
            // With a cellar, the first stash goes to level -4. Every other stash goes to the
            // lowest level of a randomly drawn storey, 1 + 4f.
            int y = cellar && k == 0 ? -4 : 1 + STOREY * g.rnd(floors, salt + 10 + k);
            // Offsets are drawn over the a1-a0-1 interior columns and d1-d0-1 interior rows; the
            // max(1, …) keeps the bound positive for very thin houses.
            h.secrets.add(new int[]{a0 + 1 + g.rnd(Math.max(1, a1 - a0 - 1), salt + 20 + k), y,
                    d0 + 1 + g.rnd(Math.max(1, d1 - d0 - 1), salt + 30 + k)});
        }
        return h;
    }

    private boolean fits(House h) {
        // Checking the two opposite corners is enough to keep the whole rectangle inside the plot;
        // each cell is then checked against g.usedAt.
        if (!g.in(h.a0, h.d0) || !g.in(h.a1, h.d1)) return false;
        for (int d = h.d0; d <= h.d1; d++)
            for (int a = h.a0; a <= h.a1; a++)
                if (g.usedAt(a, d)) return false;
        return true;
    }

    /** Builds walls, floors, windows, door, roof, cellar and stashes of one house. */
    private void lay(House h) {
        V6Bauten.Pal p = g.pal();
        BlockState wall = V6Bauten.b(p.wall);
        BlockState corner = V6Bauten.b(p.corner);
        BlockState plinth = V6Bauten.b(p.plinth);
        BlockState floor = V6Bauten.b(p.floor);
        BlockState ceiling = V6Bauten.b(p.ceiling);
        BlockState window = V6Bauten.b(h.barred ? "minecraft:iron_bars" : p.window);
        // Two floors give top 8: walls fill levels 1..7, inner cells get a ceiling at level 4, and
        // level 8 is the roof row.
        int top = h.floors * STOREY;
        for (int d = h.d0; d <= h.d1; d++) {
            for (int a = h.a0; a <= h.a1; a++) {
                boolean edgeA = a == h.a0 || a == h.a1;
                boolean edgeD = d == h.d0 || d == h.d1;
                g.set(a, 0, d, edgeA || edgeD ? plinth : floor);
                for (int y = 1; y < top; y++) {
                    if (!(edgeA || edgeD)) {
                        // Inner cells only get ceilings between storeys; their other levels are
                        // left as they were.
                        if (y % STOREY == 0) g.set(a, y, d, ceiling);
                        continue;
                    }
                    BlockState s = edgeA && edgeD ? corner : wall;
                    int level = (y - 1) % STOREY;
                    boolean windowRow = level == 1 || level == 2;
                    int along = edgeD ? a - h.a0 : d - h.d0;
                    // In the front wall, along is a - a0, so windows sit at a0+1, a0+4, a0+7… on
                    // levels 2 and 3 of each storey. Corners never get windows.
                    if (windowRow && !(edgeA && edgeD) && along % 3 == 1) s = window;
                    g.set(a, y, d, s);
                }
                // The roof row covers walls too: flat roofs get the palette slab, and gabled
                // houses get a ceiling layer for the gable to rest on.
                g.set(a, top, d, h.roof == 0 ? V6Bauten.b(p.roofSlab) : ceiling);
            }
        }
        // The door faces the front of the plot.
        g.set(h.doorA, 1, h.d0, V6Bauten.b(p.door, "half", "lower", "facing", g.dir(0)));
        // The two door halves replace the wall or window blocks already set at levels 1 and 2.
        g.set(h.doorA, 2, h.d0, V6Bauten.b(p.door, "half", "upper", "facing", g.dir(0)));
        // The path runs along the door column from row 0 to the row just before the front wall.
        for (int d = 0; d < h.d0; d++) g.set(h.doorA, 0, d, V6Bauten.b("minecraft:dirt_path"));
        if (h.roof > 0) gable(h, top);
        if (h.cellar) {
            BlockState air = V6Bauten.b("minecraft:air");
            for (int y = -4; y <= -1; y++)
                for (int d = h.d0; d <= h.d1; d++)
                    for (int a = h.a0; a <= h.a1; a++) {
                        // Shell and floor of the cellar are plinth, and its inside is air; this
                        // runs after the ground floor is laid, so only levels below 0 change.
                        boolean edge = a == h.a0 || a == h.a1 || d == h.d0 || d == h.d1 || y == -4;
                        g.set(a, y, d, edge ? V6Bauten.b(p.plinth) : air);
                    }
            // The hatch sits in the back inner corner of the ground floor, above the ladder.
            g.set(h.a0 + 1, 0, h.d1 - 1, V6Bauten.b("minecraft:oak_trapdoor", "half", "top"));
            for (int y = -4; y <= -1; y++) g.set(h.a0 + 1, y, h.d1 - 1, V6Bauten.b("minecraft:ladder", "facing", g.dir(0)));
        }
        for (int[] s : h.secrets) g.set(s[0], s[1], s[2], V6Bauten.b("minecraft:chest", "facing", g.dir(0)));
        // Weather runs last, so it can also remove stashes and gable blocks at level 1 and above.
        // Cellar stashes lie below its range.
        weather(h, top);
    }

    /** A gable of roof stairs over the house, rising to a ridge. */
    private void gable(House h, int top) {
        V6Bauten.Pal p = g.pal();
        boolean acrossFront = h.roof == 1;
        // Roof kind 1 slopes along the depth, so the ridge runs across the front; kind 2 slopes
        // across the width.
        int span = acrossFront ? h.d1 - h.d0 : h.a1 - h.a0;
        // For d0 3 and d1 12, span is 9: steps k 0..4 climb from top+1 to top+5 and move one row
        // inward from each eave, and the ridge ends up on rows 7 and 8.
        for (int k = 0; k <= span / 2; k++) {
            int y = top + 1 + k;
            boolean ridge = k == span / 2;
            if (acrossFront) {
                for (int a = h.a0; a <= h.a1; a++) {
                    g.set(a, y, h.d0 + k, ridge ? V6Bauten.b(p.ridge) : V6Bauten.b(p.roofStairs, "facing", g.dir(2)));
                    g.set(a, y, h.d1 - k, ridge ? V6Bauten.b(p.ridge) : V6Bauten.b(p.roofStairs, "facing", g.dir(0)));
                }
            } else {
                for (int d = h.d0; d <= h.d1; d++) {
                    g.set(h.a0 + k, y, d, ridge ? V6Bauten.b(p.ridge) : V6Bauten.b(p.roofStairs, "facing", g.dir(1)));
                    g.set(h.a1 - k, y, d, ridge ? V6Bauten.b(p.ridge) : V6Bauten.b(p.roofStairs, "facing", g.dir(3)));
                }
            }
        }
    }

    /** Wear after the condition: worn houses lose some window panes, damaged ones wall blocks, ruins their upper floors. */
    private void weather(House h, int top) {
        // Intact houses are left exactly as laid.
        if (h.cond == 0) return;
        for (int d = h.d0; d <= h.d1; d++) {
            for (int a = h.a0; a <= h.a1; a++) {
                // Top+8 reaches above the highest gable row this class builds.
                for (int y = 1; y <= top + 8; y++) {
                    BlockState s = g.get(a, y, d);
                    if (s == null) continue;
                    String id = V6Bauten.idOf(s);
                    // Seeded from the position only, so the same house at the same plot cells
                    // always weathers the same way.
                    int r = g.rnd(100, (long) a * 131 + d * 17L + y * 7919L);
                    boolean gone = switch (h.cond) {
                        case 1 -> id.contains("glass") && r < 30;
                        case 2 -> (id.contains("glass") && r < 60) || r < 8;
                        // Ruins lose most blocks above level 5 and a smaller share of the ground
                        // storey.
                        default -> y > STOREY + 1 ? r < 70 : r < 15;
                    };
                    if (gone) g.set(a, y, d, null);
                }
            }
        }
    }
}
