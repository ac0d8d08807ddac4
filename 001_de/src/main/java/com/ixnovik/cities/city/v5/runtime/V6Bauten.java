/*
 * Lays out one filler plot in its own frame and commits it into the town's shared block map. The
 * constructor derives the plot's size and seed from the filler, and lay() picks a layout by the
 * filler's kind. The layouts write through set, setIfFree, setFloor, tagAt, prop and the
 * reservation bits, and check free and usedAt so that later parts keep off earlier ones. commit()
 * maps every plot column to world x and z through the filler's facing and puts floor, cells,
 * reserved air and outside blocks into the sink. Every random choice comes from rnd on the plot
 * seed and a salt, so the same seed always lays the same plot.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The build buffer of one open filler of a V5 town: what stands on it (gardens, fields, parking,
 * garages, workshops, farmsteads, graves ...) is laid out in plot coordinates and then committed
 * to the town's block map. Plot coordinates: a across the front (0..A-1, a quarter turn clockwise
 * from the front direction), d into the depth from the front (0..D-1), y from -6 (cellar) to 29;
 * level 0 is the ground layer. Cells, marks and reservations lie level by level at index
 * ((y + 6) * D + d) * A + a; the floor holds one ground block per column.
 */
// Not final: mixins add interfaces to the buffer.
public class V6Bauten {
    static final int LOW = -6;
    static final int HIGH = 29;
    /**
     * Levels -6 to 29 inclusive, so 36 layers per column.
     */
    static final int LEVELS = HIGH - LOW + 1;
    /** Nanoseconds spent laying all plots. */
    static final AtomicLong NANOS = new AtomicLong();
    /** World directions clockwise from north. */
    static final String[] DIRS = {"north", "east", "south", "west"};

    /** Marks: 1 door, 2 path, 3 window, 4 furniture. */
    static final byte DOOR = 1;
    static final byte PATH = 2;
    static final byte WINDOW = 3;
    static final byte FURNITURE = 4;

    /** A block placed outside the plot (signs, awnings on the walk), in plot coordinates. */
    public record Out(int a, int d, int y, BlockState state) {
    }

    private final V5TownPlan.Filler filler;
    private final DtcBiomeRole role;
    private final long seed;
    final int A;
    final int D;
    /**
     * Level-major cell buffer; null means nothing to write.
     */
    private final BlockState[] cell;
    private final BlockState[] floor;
    private final byte[] tag;
    /**
     * Reserved cells must stay empty: free() refuses them, and commit writes air into those above
     * ground that hold nothing.
     */
    private final BitSet reserved;
    /**
     * Groups of blocks outside the plot; commit never lets them replace a block already in the
     * sink.
     */
    private final List<List<Out>> outside;
    private final Pal pal;
    private final int originX;
    private final int originZ;
    private final int groundY;
    private final Map<Long, BlockState> sink;
    private final V6Schilder.Town signs;

    /**
     * A buffer for the filler of a town whose local (0, 0) lies at (originX, originZ) with its
     * ground layer at groundY; commit writes into sink (keys from {@link #key}).
     */
    V6Bauten(V5TownPlan.Filler filler, DtcBiomeRole role, long seed, int originX, int originZ, int groundY,
             Map<Long, BlockState> sink, V6Schilder.Town signs) {
        this.filler = Objects.requireNonNull(filler, "filler");
        this.role = role == null ? DtcBiomeRole.PINE_FOREST : role;
        // Mixing the corner into the seed gives fillers of the same town different streams;
        // multiplication binds before xor.
        this.seed = seed ^ ((long) filler.x0() * 341873128712L + (long) filler.z0() * 132897987541L);
        // For north- and south-facing fillers, a runs along the width and d along the height. East
        // and west swap them, so a 10 by 20 filler facing east has A = 20 and D = 10.
        this.A = filler.facing().dz != 0 ? filler.w() : filler.h();
        this.D = filler.facing().dz != 0 ? filler.h() : filler.w();
        this.cell = new BlockState[LEVELS * D * A];
        this.floor = new BlockState[D * A];
        this.tag = new byte[LEVELS * D * A];
        this.reserved = new BitSet(LEVELS * D * A);
        this.outside = new ArrayList<>();
        this.originX = originX;
        this.originZ = originZ;
        this.groundY = groundY;
        this.sink = Objects.requireNonNull(sink, "sink");
        this.signs = signs;
        this.pal = Pal.of(this.role, this.seed);
    }

    // ------------------------------------------------------------------ palette

    /**
     * Building materials of one plot: 15 block ids (wall, accent, corner, plinth, floor, ceiling,
     * roof stairs, roof slab, ridge, window, door, inner wall, inner stairs, railing, yard), whether
     * the roof is flat, and the family name.
     */
    public static final class Pal {
        final String wall;
        final String accent;
        final String corner;
        final String plinth;
        final String floor;
        final String ceiling;
        final String roofStairs;
        final String roofSlab;
        final String ridge;
        final String window;
        final String door;
        final String innerWall;
        final String innerStairs;
        final String railing;
        final String yard;
        final boolean flat;
        final String family;

        Pal(String wall, String accent, String corner, String plinth, String floor, String ceiling,
            String roofStairs, String roofSlab, String ridge, String window, String door, String innerWall,
            String innerStairs, String railing, String yard, boolean flat, String family) {
            this.wall = wall;
            this.accent = accent;
            this.corner = corner;
            this.plinth = plinth;
            this.floor = floor;
            this.ceiling = ceiling;
            this.roofStairs = roofStairs;
            this.roofSlab = roofSlab;
            this.ridge = ridge;
            this.window = window;
            this.door = door;
            this.innerWall = innerWall;
            this.innerStairs = innerStairs;
            this.railing = railing;
            this.yard = yard;
            this.flat = flat;
            this.family = family;
        }

        /** The palette for a plot in the biome role, varied by the seed. */
        static Pal of(DtcBiomeRole role, long seed) {
            long h = mix(seed);
            // pick in 0..2 chooses the main wall; only the default palette uses all three values,
            // and the others tell 0 from the rest.
            int pick = (int) Long.remainderUnsigned(h, 3);
            return switch (role) {
                case DESERT -> new Pal(pick == 0 ? "minecraft:sandstone" : "minecraft:smooth_sandstone",
                        "minecraft:cut_sandstone", "minecraft:chiseled_sandstone", "minecraft:sandstone",
                        "minecraft:birch_planks", "minecraft:smooth_sandstone", "minecraft:sandstone_stairs",
                        "minecraft:sandstone_slab", "minecraft:smooth_sandstone", "minecraft:glass_pane",
                        "minecraft:birch_door", "minecraft:smooth_sandstone", "minecraft:sandstone_stairs",
                        "minecraft:birch_fence", "minecraft:sand", true, "sand");
                case SNOW -> new Pal(pick == 0 ? "minecraft:spruce_planks" : "minecraft:stripped_spruce_log",
                        "minecraft:spruce_log", "minecraft:spruce_log", "minecraft:cobblestone",
                        "minecraft:spruce_planks", "minecraft:spruce_planks", "minecraft:spruce_stairs",
                        "minecraft:spruce_slab", "minecraft:spruce_planks", "minecraft:glass_pane",
                        "minecraft:spruce_door", "minecraft:spruce_planks", "minecraft:spruce_stairs",
                        "minecraft:spruce_fence", "minecraft:snow_block", false, "timber");
                case BURNT_FOREST -> new Pal(pick == 0 ? "minecraft:bricks" : "minecraft:cracked_stone_bricks",
                        "minecraft:blackstone", "minecraft:polished_blackstone", "minecraft:cobblestone",
                        "minecraft:dark_oak_planks", "minecraft:dark_oak_planks", "minecraft:dark_oak_stairs",
                        "minecraft:dark_oak_slab", "minecraft:dark_oak_planks", "minecraft:glass_pane",
                        "minecraft:dark_oak_door", "minecraft:gray_terracotta", "minecraft:dark_oak_stairs",
                        "minecraft:dark_oak_fence", "minecraft:coarse_dirt", false, "charred");
                case RADIOACTIVE_WASTELAND -> new Pal(pick == 0 ? "minecraft:gray_concrete" : "minecraft:light_gray_concrete",
                        "minecraft:polished_andesite", "minecraft:andesite", "minecraft:stone",
                        "minecraft:smooth_stone", "minecraft:smooth_stone", "minecraft:andesite_stairs",
                        "minecraft:andesite_slab", "minecraft:andesite", "minecraft:iron_bars",
                        "minecraft:iron_door", "minecraft:light_gray_concrete", "minecraft:andesite_stairs",
                        "minecraft:iron_bars", "minecraft:gravel", true, "concrete");
                // The default palette has a flat roof when bits 20 and 21 of the hash are both
                // zero, so on one plot in four.
                default -> new Pal(pick == 0 ? "minecraft:bricks" : pick == 1 ? "minecraft:stone_bricks" : "minecraft:spruce_planks",
                        "minecraft:white_terracotta", "minecraft:stone_bricks", "minecraft:cobblestone",
                        "minecraft:oak_planks", "minecraft:spruce_planks", "minecraft:dark_oak_stairs",
                        "minecraft:dark_oak_slab", "minecraft:dark_oak_planks", "minecraft:glass_pane",
                        "minecraft:spruce_door", "minecraft:white_terracotta", "minecraft:oak_stairs",
                        "minecraft:spruce_fence", "minecraft:podzol", ((h >>> 20) & 3) == 0, "brick");
            };
        }
    }

    // ------------------------------------------------------------------ build

    /** Lays out the plot, then commits it; returns whether anything was written. */
    boolean layTimed() {
        long start = System.nanoTime();
        try {
            lay();
            return commit();
        } finally {
            NANOS.addAndGet(System.nanoTime() - start);
        }
    }

    /** Lays out the plot after its kind. */
    void lay() {
        switch (filler.kind()) {
            case "parkplatz" -> {
                // Plots of at least 16 by 16 become a garage court one time in three, fixed by the
                // seed; smaller ones always get plain parking.
                if (D >= 16 && A >= 16 && rnd(3, 11L) == 0) garageCourt(); else parking();
            }
            case "garagen" -> garages();
            case "lager" -> workshop();
            case "schrott" -> scrapyard();
            case "garten_klein", "kleingarten" -> garden();
            case "acker" -> field();
            case "weide" -> pasture();
            case "wiese" -> meadow();
            case "spielplatz", "basketball" -> court();
            case "sportplatz" -> pitch();
            case "park" -> park();
            case "friedhof" -> cemetery();
            case "camp" -> camp();
            case "bauernhof" -> farmstead();
            // Any kind not listed falls back to wasteland.
            default -> wasteland();
        }
    }

    private void ground(String id) {
        BlockState s = bOrNull(id);
        // An unknown ground block leaves the natural ground in place.
        if (s == null) return;
        // Only empty columns are filled, so floor blocks set before this call are kept.
        for (int i = 0; i < floor.length; i++) if (floor[i] == null) floor[i] = s;
    }

    private void fence(String id, boolean gate) {
        BlockState f = b(id);
        // The gate is three columns wide around A / 2. With A = 10 it leaves a = 4, 5 and 6 open
        // on the front row and marks them as path in the ground layer; the back row is always
        // closed.
        int gateA = A / 2;
        for (int a = 0; a < A; a++) {
            for (int d : new int[]{0, D - 1}) {
                if (gate && d == 0 && Math.abs(a - gateA) <= 1) {
                    tagAt(a, 0, d, PATH);
                    continue;
                }
                setIfFree(a, 1, d, f);
            }
        }
        // The side columns skip the corners, which the row loop above has already fenced.
        for (int d = 1; d < D - 1; d++) {
            setIfFree(0, 1, d, f);
            setIfFree(A - 1, 1, d, f);
        }
    }

    private void parking() {
        ground("minecraft:gray_concrete_powder");
        BlockState line = b("minecraft:white_concrete");
        // Bay lines run every third column from a = 2, in a front band up to d = 6 and a back band
        // from D - 7. With D = 20 that is d 2..6 and 13..17.
        for (int a = 2; a < A - 2; a += 3) {
            for (int d = 2; d < Math.min(D - 2, 7); d++) setFloor(a, d, line);
            for (int d = Math.max(2, D - 7); d < D - 2; d++) setFloor(a, d, line);
        }
        for (int a = 3; a < A - 3; a += 3) {
            // Each slot gets a wreck one time in four; back-row wrecks face the other way and need
            // a plot deeper than 12.
            if (rnd(4, 100L + a) == 0) prop(a, 1, 4, "b7_decor:car_wreck", 0);
            if (D > 12 && rnd(4, 200L + a) == 0) prop(a, 1, D - 5, "b7_decor:car_wreck", 2);
        }
    }

    /** A row of garages along the back, doors to the front. */
    void garages() {
        ground("minecraft:gravel");
        // The garage block takes up to 7 rows at the back; with D = 9 it takes 6, starting at d0 =
        // 3.
        int depth = Math.min(7, D - 3);
        int d0 = D - depth;
        BlockState wall = b("minecraft:bricks");
        BlockState roof = b("minecraft:smooth_stone_slab");
        for (int a = 0; a < A; a++) {
            for (int d = d0; d < D; d++) {
                // Walls stand on the sides, the back and every fifth column. In the front row d0
                // only those piers stand, which leaves openings for the doors.
                boolean edge = a == 0 || a == A - 1 || d == D - 1 || (a % 5 == 0);
                for (int y = 1; y <= 4; y++) if (edge && !(d == d0 && a % 5 != 0)) set(a, y, d, wall);
                set(a, 5, d, roof);
                setFloor(a, d, b("minecraft:smooth_stone"));
            }
        }
        String[] colours = {"white", "gray", "light_gray", "brown", "green", "blue"};
        // One bay per full five columns. With A = 17, bays start at 0, 5 and 10, and the last two
        // columns stay bare; each bay's four doors share colour, state and close tick.
        for (int g = 0; g + 5 <= A; g += 5) {
            String colour = colours[rnd(colours.length, 300L + g)];
            boolean open = rnd(3, 400L + g) == 0;
            for (int a = g + 1; a < g + 5 && a < A - 1; a++) garageDoor(a, d0, 3, 0, open, colour, rnd(24000, 500L + g));
        }
    }

    /** Garages around a court open to the front. */
    void garageCourt() {
        ground("minecraft:gray_concrete_powder");
        BlockState wall = b("minecraft:bricks");
        BlockState roof = b("minecraft:smooth_stone_slab");
        int depth = 6;
        String[] colours = {"white", "gray", "red", "brown"};
        // The outer walls run from d = 3 to the back, which leaves the three front rows as an open
        // entrance.
        for (int d = 3; d < D; d++) {
            for (int a : new int[]{0, A - 1}) {
                for (int y = 1; y <= 4; y++) set(a, y, d, wall);
            }
        }
        for (int side = 0; side < 2; side++) {
            // The inner wall of each garage row stands depth columns in from its side, at a = 6 on
            // the left and A - 7 on the right, with roof between it and the outer wall.
            int aWall = side == 0 ? depth : A - 1 - depth;
            for (int d = 3; d < D - 1; d++) {
                for (int a = side == 0 ? 1 : aWall + 1; a < (side == 0 ? aWall : A - 1); a++) set(a, 5, d, roof);
                // Inner wall piers stand every four rows from d = 3, and the spans between them
                // stay open.
                if ((d - 3) % 4 == 0) for (int y = 1; y <= 4; y++) set(aWall, y, d, wall);
            }
        }
        // Doors go into the left row's inner wall at a = depth, in groups of up to three rows,
        // each group with its own colour. With D = 20 the groups start at 4, 8, 12 and 16, and the
        // last covers rows 16 to 18.
        for (int d = 4; d < D - 2; d += 4) {
            String colour = colours[rnd(colours.length, 600L + d)];
            for (int k = 0; k < 3 && d + k < D - 1; k++) {
                garageDoor(depth, d + k, 3, 1, rnd(4, 700L + d) == 0, colour, rnd(24000, 800L + d));
            }
        }
    }

    /** A hall with a wide door to the front and racks inside. */
    void workshop() {
        ground("minecraft:gravel");
        int a0 = 2;
        int a1 = A - 3;
        // The hall starts at most 4 rows back and ends one row before the back; with D = 12 it
        // spans d 3..10.
        int d0 = Math.min(4, D / 4);
        int d1 = D - 2;
        // A hall with fewer than six steps between its walls becomes a scrapyard instead: A = 10
        // gives a1 - a0 = 5.
        if (a1 - a0 < 6 || d1 - d0 < 6) {
            scrapyard();
            return;
        }
        // Only a palette whose wall id contains concrete lends its wall; all others build the hall
        // from light grey concrete.
        BlockState wall = b(pal.wall.contains("concrete") ? pal.wall : "minecraft:light_gray_concrete");
        BlockState roof = b("minecraft:smooth_stone_slab");
        for (int a = a0; a <= a1; a++) {
            for (int d = d0; d <= d1; d++) {
                boolean edge = a == a0 || a == a1 || d == d0 || d == d1;
                setFloor(a, d, b("minecraft:smooth_stone"));
                for (int y = 1; y <= 5; y++) if (edge) set(a, y, d, wall);
                set(a, 6, d, roof);
            }
        }
        int doorA = (a0 + a1) / 2;
        String colour = rnd(2, 901L) == 0 ? "gray" : "white";
        boolean open = rnd(3, 902L) == 0;
        // Five door columns, centred on the hall and four high, are cut into the front wall; open
        // doors carve and reserve the opening.
        for (int a = doorA - 2; a <= doorA + 2; a++) garageDoor(a, d0, 4, 0, open, colour, rnd(24000, 903L));
        for (int d = d0 + 2; d < d1 - 1; d += 2) {
            // Shelves stand two high along both side walls, every second row, facing into the
            // hall.
            prop(a0 + 1, 1, d, "b7_decor:shelf", 1);
            prop(a1 - 1, 1, d, "b7_decor:shelf", 3);
        }
    }

    private void scrapyard() {
        ground("minecraft:coarse_dirt");
        fence("minecraft:iron_bars", true);
        for (int d = 2; d < D - 2; d += 3) {
            for (int a = 2; a < A - 2; a += 3) {
                // On every third cell of a grid: a wreck, an iron block or a rubble pile of 1 to 6
                // layers, each one time in four, and nothing otherwise.
                int pile = rnd(4, (long) a * 31 + d);
                if (pile == 0) prop(a, 1, d, "b7_decor:car_wreck", rnd(4, d));
                else if (pile == 1) set(a, 1, d, b("minecraft:iron_block"));
                else if (pile == 2) set(a, 1, d, leisure("loose_pile", "material", "rubble", "layers", String.valueOf(1 + rnd(6, a))));
            }
        }
    }

    private void garden() {
        ground("minecraft:grass_block");
        fence(pal.railing, true);
        // The shed comes first, so that the beds keep off it and do not stop it fitting.
        if (A >= 12 && D >= 10) {
            V6Haus haus = new V6Haus(this, false, true);
            haus.build();
        }
        for (int d = 2; d < D - 2; d++) {
            for (int a = 2; a < A / 2; a++) {
                // Beds fill the lower half of a, with every third row kept as a walkway; columns
                // the shed occupies are skipped.
                if (d % 3 == 2 || usedAt(a, d)) continue;
                setFloor(a, d, b("minecraft:farmland"));
                if (rnd(3, (long) a * 7 + d) != 0) set(a, 1, d, b("minecraft:wheat", "age", String.valueOf(rnd(8, a + d))));
            }
        }
    }

    private void field() {
        ground("minecraft:farmland");
        String crop = switch (role) {
            case DESERT -> "minecraft:potatoes";
            case SNOW -> "minecraft:beetroots";
            default -> rnd(2, 77L) == 0 ? "minecraft:carrots" : "minecraft:wheat";
        };
        // Beetroots grow to age 3 and other crops to 7; ages are drawn from 0 up to that maximum.
        int maxAge = crop.contains("beetroot") ? 3 : 7;
        for (int d = 0; d < D; d++) {
            for (int a = 0; a < A; a++) {
                // Water in every ninth column from a = 4 keeps each farmland column within four
                // blocks of a channel: a = 0 and a = 8 both lie 4 from a = 4, and a = 9 lies 4
                // from a = 13.
                if (a % 9 == 4) {
                    setFloor(a, d, b("minecraft:water"));
                } else if (rnd(5, (long) a * 13 + d) != 0) {
                    set(a, 1, d, b(crop, "age", String.valueOf(rnd(maxAge + 1, (long) a * 3 + d * 5L))));
                }
            }
        }
    }

    private void pasture() {
        ground("minecraft:grass_block");
        fence(pal.railing, true);
        // One bale per 200 cells, and at least one, so a 20 by 30 pasture gets 3; they are placed
        // at least two columns in from each edge.
        for (int k = 0; k < Math.max(1, A * D / 200); k++) {
            int a = 2 + rnd(Math.max(1, A - 4), 1000L + k);
            int d = 2 + rnd(Math.max(1, D - 4), 2000L + k);
            setIfFree(a, 1, d, b("minecraft:hay_block", "axis", "y"));
        }
    }

    private void meadow() {
        ground("minecraft:grass_block");
        // grass appears twice, so it is drawn twice as often as each flower.
        String[] plants = {"minecraft:grass", "minecraft:dandelion", "minecraft:poppy", "minecraft:grass", "minecraft:fern"};
        for (int d = 0; d < D; d++)
            for (int a = 0; a < A; a++)
                if (rnd(3, (long) a * 17 + d * 23L) == 0) set(a, 1, d, b(plants[rnd(plants.length, (long) a + d * 7L)]));
    }

    private void court() {
        boolean basket = filler.kind().equals("basketball");
        ground(basket ? "minecraft:gray_concrete" : "minecraft:sand");
        fence(basket ? "minecraft:iron_bars" : pal.railing, true);
        if (basket) {
            for (int a = 1; a < A - 1; a++) setFloor(a, D / 2, b("minecraft:white_concrete"));
            // The hoops face each other from both ends; their box is two blocks high, so prop
            // reserves the level above.
            prop(A / 2, 1, 1, "b7_decor:basketball_hoop", 2);
            prop(A / 2, 1, D - 2, "b7_decor:basketball_hoop", 0);
        } else {
            prop(A / 3, 1, D / 2, "b7_decor:swing", 0);
            prop(2 * A / 3, 1, D / 2, "b7_decor:slide", 1);
        }
    }

    private void pitch() {
        ground("minecraft:grass_block");
        BlockState line = b("minecraft:white_concrete");
        // Touchlines on d = 1 and D - 2, the halfway line at D / 2 and side lines at a = 1 and A -
        // 2, all in the ground layer.
        for (int a = 1; a < A - 1; a++) {
            setFloor(a, 1, line);
            setFloor(a, D - 2, line);
            setFloor(a, D / 2, line);
        }
        for (int d = 1; d < D - 1; d++) {
            setFloor(1, d, line);
            setFloor(A - 2, d, line);
        }
        BlockState post = b("minecraft:white_concrete_powder");
        // A goal at each end, two rows in: posts 6 columns apart and two high, under a crossbar at
        // level 3.
        for (int d : new int[]{2, D - 3}) {
            for (int a = A / 2 - 3; a <= A / 2 + 3; a++) set(a, 3, d, post);
            for (int y = 1; y <= 2; y++) {
                set(A / 2 - 3, y, d, post);
                set(A / 2 + 3, y, d, post);
            }
        }
    }

    private void park() {
        ground("minecraft:grass_block");
        BlockState path = b("minecraft:dirt_path");
        // Two paths cross at the plot centre and are marked as path in the ground layer.
        for (int d = 0; d < D; d++) {
            setFloor(A / 2, d, path);
            tagAt(A / 2, 0, d, PATH);
        }
        for (int a = 0; a < A; a++) {
            setFloor(a, D / 2, path);
            tagAt(a, 0, D / 2, PATH);
        }
        for (int d = 3; d < D - 3; d += 7) {
            for (int a = 3; a < A - 3; a += 7) {
                // Trees stand on a grid of 7 from (3, 3), skipping spots within two columns of
                // either path so that their crowns stay off it.
                if (Math.abs(a - A / 2) < 3 || Math.abs(d - D / 2) < 3) continue;
                tree(a, d);
            }
        }
        prop(A / 2 + 2, 1, D / 2 + 2, "b7_decor:bench", 0);
    }

    private void tree(int a, int d) {
        String wood = role == DtcBiomeRole.BURNT_FOREST ? "minecraft:stripped_dark_oak_log"
                : role == DtcBiomeRole.SNOW || role == DtcBiomeRole.PINE_FOREST ? "minecraft:spruce_log" : "minecraft:oak_log";
        // Trunks are 4 to 6 blocks high.
        int height = 4 + rnd(3, (long) a * 11 + d);
        for (int y = 1; y <= height; y++) set(a, y, d, b(wood, "axis", "y"));
        // Burnt and radioactive plots get bare trunks.
        if (role == DtcBiomeRole.BURNT_FOREST || role == DtcBiomeRole.RADIOACTIVE_WASTELAND) return;
        BlockState leaves = b(wood.contains("spruce") ? "minecraft:spruce_leaves" : "minecraft:oak_leaves", "persistent", "true");
        // Leaves form three layers around the top: a diamond of radius 3 clipped to 5 by 5 on the
        // lower two, and radius 1 on top. setIfFree keeps them off the trunk.
        for (int y = height - 1; y <= height + 1; y++)
            for (int da = -2; da <= 2; da++)
                for (int dd = -2; dd <= 2; dd++)
                    if (Math.abs(da) + Math.abs(dd) <= (y == height + 1 ? 1 : 3)) setIfFree(a + da, y, d + dd, leaves);
    }

    private void cemetery() {
        ground("minecraft:grass_block");
        fence("minecraft:cobblestone_wall", true);
        for (int d = 3; d < D - 2; d += 3) {
            for (int a = 2; a < A - 2; a += 2) {
                // The central aisle, three columns wide, stays free for the gravel path.
                if (Math.abs(a - A / 2) <= 1) continue;
                set(a, 1, d, b(rnd(3, (long) a * 5 + d) == 0 ? "minecraft:mossy_cobblestone" : "minecraft:stone_bricks"));
                // Each stone stands at d, with a coarse dirt plot one row deeper.
                setFloor(a, d + 1, b("minecraft:coarse_dirt"));
            }
        }
        for (int d = 0; d < D; d++) {
            setFloor(A / 2, d, b("minecraft:gravel"));
            tagAt(A / 2, 0, d, PATH);
        }
    }

    private void camp() {
        ground("minecraft:coarse_dirt");
        String[] cloth = {"minecraft:green_wool", "minecraft:brown_wool", "minecraft:white_wool"};
        // A tent every seven columns where it fits: a five-column ridge with heights 1, 2, 3, 2, 1
        // along a, five rows deep around D / 2.
        for (int k = 0; k + 6 <= A; k += 7) {
            BlockState c = b(cloth[rnd(cloth.length, 50L + k)]);
            for (int d = D / 2 - 2; d <= D / 2 + 2; d++) {
                set(k + 1, 1, d, c);
                set(k + 2, 2, d, c);
                set(k + 3, 3, d, c);
                set(k + 4, 2, d, c);
                set(k + 5, 1, d, c);
            }
        }
        set(A / 2, 1, D - 3, b("minecraft:campfire", "lit", "false"));
    }

    private void farmstead() {
        ground("minecraft:grass_block");
        fence(pal.railing, true);
        V6Haus haus = new V6Haus(this, false, false);
        haus.build();
        for (int d = D / 2; d < D - 2; d++) {
            for (int a = 2; a < A - 2; a++) {
                // Fields fill the back half around the house, skipping cells it took at level 1
                // and any column it built on.
                if (!free(a, d, 1) || usedAt(a, d)) continue;
                setFloor(a, d, b("minecraft:farmland"));
                if (rnd(2, (long) a * 3 + d) == 0) set(a, 1, d, b("minecraft:wheat", "age", "7"));
            }
        }
    }

    private void wasteland() {
        ground(role == DtcBiomeRole.DESERT ? "minecraft:sand" : "minecraft:coarse_dirt");
        // The houses come first, so that the scatter keeps off them and does not stop them fitting.
        if (A >= 14 && D >= 14 && rnd(3, 4242L) == 0) {
            // Built on plots of at least 14 by 14, one time in three, fixed by the seed.
            V6Haus haus = new V6Haus(this, true, false);
            haus.build();
        }
        for (int d = 0; d < D; d++) {
            for (int a = 0; a < A; a++) {
                if (usedAt(a, d)) continue;
                // r in 0..11 gives a gravel floor, a rubble pile of 1 to 4 layers, or a dead bush
                // or grass, so a quarter of the free columns get scatter.
                int r = rnd(12, (long) a * 7 + d * 13L);
                if (r == 0) setFloor(a, d, b("minecraft:gravel"));
                else if (r == 1) set(a, 1, d, leisure("loose_pile", "material", "rubble", "layers", String.valueOf(1 + rnd(4, a + d))));
                else if (r == 2) set(a, 1, d, b(role == DtcBiomeRole.DESERT ? "minecraft:dead_bush" : "minecraft:grass"));
            }
        }
    }

    /**
     * A garage door column at (x, z) facing plot direction direction: closed doors fill levels 1
     * to doorHeight with the colour's concrete (a long-closed door sags one level), open ones leave
     * the opening free.
     */
    void garageDoor(int x, int z, int doorHeight, int direction, boolean open, String colour, int closeTick) {
        if (!in(x, z)) return;
        // The ground layer under a door is marked DOOR; x and z here are plot a and d.
        tagAt(x, 0, z, DOOR);
        for (int y = 1; y <= doorHeight; y++) {
            // An open door empties and reserves its cells, so commit writes air through any wall
            // there and later props keep out. A sagged slot is only emptied, not reserved, so
            // commit leaves that position untouched. Callers pass rnd(24000), so about one closed
            // door in six sags.
            if (open) {
                set(x, y, z, null);
                reserved.set(idx(x, y, z));
                continue;
            }
            // Doors shut for more than a day of ticks have sagged off their lowest slat.
            boolean sagged = closeTick > 20000 && y == 1;
            set(x, y, z, sagged ? null : b("minecraft:" + colour + "_concrete"));
        }
        set(x, doorHeight + 1, z, b("minecraft:smooth_stone"));
    }

    /**
     * Places a decoration block (its id, turned to plot direction rot) with its box standing on
     * (a, y, d); false when the block is unknown or the space is not free.
     */
    boolean prop(int a, int y, int d, String id, int rot) {
        double[] box = box(id);
        // The box height in pixels is rounded up to whole blocks: 16 gives 1, and a wreck's 24 or
        // a shelf's 32 give 2.
        int height = Math.max(1, (int) Math.ceil(box[4] / 16));
        // Every level the prop needs must be free before anything is placed.
        for (int k = 0; k < height; k++) if (!free(a, d, y + k)) return false;
        BlockState state = bOrNull(id, "facing", dir(rot));
        // An unregistered id fails only after the space check, and it leaves the plot unchanged.
        if (state == null) return false;
        set(a, y, d, state);
        tagAt(a, y, d, FURNITURE);
        // The levels above the base are reserved, so commit clears them to air.
        for (int k = 1; k < height; k++) reserved.set(idx(a, y + k, d));
        return true;
    }

    /**
     * The box of a prop in pixels of its block {x0, z0, x1, z1, height}; shelves and cabinets stand
     * two high.
     */
    static double[] box(String id) {
        // Without a colon, indexOf gives -1 and the whole id is matched.
        String path = id.substring(id.indexOf(':') + 1);
        if (path.contains("shelf") || path.contains("cabinet") || path.contains("fridge") || path.contains("hoop")) {
            return new double[]{0, 0, 16, 16, 32};
        }
        if (path.contains("car_wreck")) return new double[]{0, 0, 16, 16, 24};
        return new double[]{0, 0, 16, 16, 16};
    }

    // ------------------------------------------------------------------ commit

    /** Writes floor, cells and outside blocks into the town's block map; true when anything was written. */
    boolean commit() {
        boolean wrote = false;
        for (int d = 0; d < D; d++) {
            for (int a = 0; a < A; a++) {
                BlockState f = floor[d * A + a];
                // The floor and the level-0 cell share world y groundY, so a block at level 0
                // replaces the ground block.
                if (f != null && cellAt(a, 0, d) == null) {
                    sink.put(key(worldX(a, d), groundY, worldZ(a, d)), f);
                    wrote = true;
                }
                for (int y = LOW; y <= HIGH; y++) {
                    BlockState s = cellAt(a, y, d);
                    if (s != null) {
                        sink.put(key(worldX(a, d), groundY + y, worldZ(a, d)), s);
                        wrote = true;
                    } else if (y > 0 && reserved.get(idx(a, y, d))) {
                        sink.put(key(worldX(a, d), groundY + y, worldZ(a, d)), b("minecraft:air"));
                    }
                }
            }
        }
        for (List<Out> group : outside) {
            for (Out o : group) {
                long k = key(worldX(o.a(), o.d()), groundY + o.y(), worldZ(o.a(), o.d()));
                // Outside blocks never replace a key already in the town map, whether it came from
                // this plot's cells or from an earlier plot; cells use put and do replace blocks
                // of earlier plots.
                if (sink.putIfAbsent(k, o.state()) == null) wrote = true;
            }
        }
        return wrote;
    }

    /** Packs a world position into a map key (x and z 26 bits, y 12 bits). */
    static long key(int x, int y, int z) {
        // x sits in bits 38..63, z in 12..37 and y in 0..11, each in two's complement. x and z
        // range over -33554432..33554431 and y over -2048..2047; other values wrap into those
        // ranges.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    static int keyX(long key) {
        // The arithmetic shift sign-extends, so key(-1, 64, 5) gives back x = -1.
        return (int) (key >> 38);
    }

    static int keyZ(long key) {
        // Shifting z to the top first lets the arithmetic shift restore its sign.
        return (int) (key << 26 >> 38);
    }

    static int keyY(long key) {
        return (int) (key << 52 >> 52);
    }

    // ------------------------------------------------------------------ access

    private int idx(int a, int y, int d) {
        // Level-major: one level holds D * A cells, and each row of d holds A.
        return ((y - LOW) * D + d) * A + a;
    }

    private BlockState cellAt(int a, int y, int d) {
        return cell[idx(a, y, d)];
    }

    private void setIfFree(int a, int y, int d, BlockState s) {
        if (free(a, d, y)) set(a, y, d, s);
    }

    private void setFloor(int a, int d, BlockState s) {
        // Air (an unknown block) never replaces the ground layer.
        if (in(a, d) && !s.m_60795_()) floor[d * A + a] = s;
    }

    private void tagAt(int a, int y, int d, byte mark) {
        if (in(a, d) && y >= LOW && y <= HIGH) tag[idx(a, y, d)] = mark;
    }

    /** True when the column lies in the plot. */
    public boolean in(int x, int z) {
        return x >= 0 && z >= 0 && x < A && z < D;
    }

    /** The block at a cell, null when empty or outside. */
    public BlockState get(int x, int y, int z) {
        return in(x, z) && y >= LOW && y <= HIGH ? cellAt(x, y, z) : null;
    }

    /** Sets a cell; outside the plot nothing happens. */
    public void set(int x, int y, int z, BlockState state) {
        if (in(x, z) && y >= LOW && y <= HIGH) cell[idx(x, y, z)] = state;
    }

    /** True when the cell lies in the plot, holds nothing and is not reserved. */
    boolean free(int a, int d, int y) {
        return in(a, d) && y >= LOW && y <= HIGH && cellAt(a, y, d) == null && !reserved.get(idx(a, y, d));
    }

    /** True when anything stands in the column at level 1 or above. */
    boolean usedAt(int la, int ld) {
        if (!in(la, ld)) return false;
        // Only levels 1 and up count; floor blocks, level 0 and reserved but empty cells do not.
        for (int y = 1; y <= HIGH; y++) if (cellAt(la, y, ld) != null) return true;
        return false;
    }

    /** True when an outside block is already planned at (a, d, y). */
    boolean outsideTaken(int a, int d, int y) {
        for (List<Out> group : outside)
            for (Out o : group)
                if (o.a() == a && o.d() == d && o.y() == y) return true;
        return false;
    }

    /** Adds a group of outside blocks. */
    void outside(List<Out> group) {
        // The group is copied, so the caller's list can change afterwards.
        outside.add(new ArrayList<>(group));
    }

    /** World direction name of plot direction r (0 front, 1 along +a, 2 back, 3 along -a). */
    public String dir(int r) {
        int front = switch (filler.facing()) {
            case N -> 0;
            case E -> 1;
            case S -> 2;
            case W -> 3;
        };
        // front is the facing's index in DIRS, and floorMod keeps a negative r in range: facing E,
        // r = 2 gives west and r = -1 gives north.
        return DIRS[Math.floorMod(front + r, 4)];
    }

    /** World x of plot column (a, d); columns outside the plot extend the same mapping. */
    public int worldX(int x, int z) {
        // North keeps a along x and d along z, and south mirrors both. West takes x from d and z
        // from a counted back from the far edge, and east does the reverse. Facing N at x0 = 4, a
        // = 2 lands on local x 6.
        int localX = switch (filler.facing()) {
            case N -> filler.x0() + x;
            case S -> filler.x0() + filler.w() - 1 - x;
            case W -> filler.x0() + z;
            case E -> filler.x0() + filler.w() - 1 - z;
        };
        return originX + localX;
    }

    public int worldZ(int x, int z) {
        int localZ = switch (filler.facing()) {
            case N -> filler.z0() + z;
            case S -> filler.z0() + filler.h() - 1 - z;
            case W -> filler.z0() + filler.h() - 1 - x;
            case E -> filler.z0() + x;
        };
        return originZ + localZ;
    }

    /** A number in 0..n-1 fixed by the plot seed and the salt. */
    public int rnd(int n, long salt) {
        // The salt is multiplied before the xor, and remainderUnsigned keeps the result in 0..n-1
        // for any hash; an n below 1 always gives 0.
        return (int) Long.remainderUnsigned(mix(seed ^ salt * 0x9E3779B97F4A7C15L), Math.max(1, n));
    }

    /** A hash of a world column and salt, fixed by the plot seed. */
    public long h(int wx, int wz, long salt) {
        // The plot seed enters the hash too, so the same world column hashes differently in
        // different plots.
        return mix(seed ^ wx * 0x632BE59BD9B4E019L ^ wz * 0x85157AF5L ^ salt * 0xC2B2AE3D27D4EB4FL);
    }

    String roleName() {
        return role.name();
    }

    V5TownPlan.Filler filler() {
        return filler;
    }

    Pal pal() {
        return pal;
    }

    V6Schilder.Town signs() {
        return signs;
    }

    // ------------------------------------------------------------------ blocks

    /** The block state of an id with properties given as name, value pairs; air when unknown. */
    static BlockState b(String block, String... p) {
        BlockState s = bOrNull(block, p);
        // Unknown ids fall back to air, which setFloor then refuses.
        return s != null ? s : air();
    }

    private static BlockState air() {
        Block air = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse("minecraft:air"));
        return air.m_49966_();
    }

    /** The block state of an id, or null when no such block is registered; unknown properties are skipped. */
    static BlockState bOrNull(String block, String... p) {
        ResourceLocation id = ResourceLocation.parse(block);
        // The registry is checked first, so unknown ids return null.
        if (!BuiltInRegistries.f_256975_.m_7804_(id)) return null;
        BlockState s = BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
        // Properties come in name, value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < p.length; i += 2) s = with(s, p[i], p[i + 1]);
        return s;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState s, String name, String value) {
        Property prop = s.m_60734_().m_49965_().m_61081_(name);
        // A property the block lacks, or a value it cannot parse, leaves the state as it was.
        if (prop == null) return s;
        Optional v = prop.m_6215_(value);
        return v.isPresent() ? (BlockState) s.m_61124_(prop, (Comparable) v.get()) : s;
    }

    /** A block of the b7_leisure namespace, falling back to gravel when it is not registered. */
    static BlockState leisure(String weg, String... p) {
        BlockState s = bOrNull("b7_leisure:" + weg, p);
        return s != null ? s : b("minecraft:gravel");
    }

    /** The registry id of a block state. */
    public static String idOf(BlockState zustand) {
        // A null state reads as air.
        if (zustand == null) return "minecraft:air";
        return BuiltInRegistries.f_256975_.m_7981_(zustand.m_60734_()).toString();
    }

    /** True for a full solid block (one that hides its neighbours' faces). */
    static boolean solidFull(BlockState zustand) {
        return !zustand.m_60795_() && zustand.m_60815_();
    }

    static long mix(long x) {
        // Three xor-shift and multiply rounds spread every input bit over the whole result; rnd,
        // h, seedOf and the palette all draw from it.
        x = (x ^ (x >>> 33)) * 0xFF51AFD7ED558CCDL;
        x = (x ^ (x >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return x ^ (x >>> 33);
    }
}
