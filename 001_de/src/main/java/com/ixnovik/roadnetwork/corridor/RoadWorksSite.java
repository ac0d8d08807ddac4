package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.roadsign.RoadSignContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.core.Direction;

/**
 * The road-works scene laid out at the end of a corridor: cones, a barrier line with a warning sign,
 * and a yard of props behind it. {@link #layout} derives every position from the corridor's last
 * samples and a seeded random, so the same corridor always gets the same scene.
 */
public final class RoadWorksSite {
    public static final double RADIUS = 30.0;
    public static final String DOOMSDAY = "doomsday_decoration:";
    /** Loot table of the road-works barrel. */
    public static final String LOOT_TABLE = "b7_roads:chests/road_works";

    /** The warning sign's lines, each a German/English pair. */
    static final String[] MESSAGE = {
            RoadSignContent.pair("NICHT WEITER!", "TURN BACK!"),
            RoadSignContent.pair("Sie kamen", "They came"),
            RoadSignContent.pair("in der Nacht.", "in the night."),
            RoadSignContent.pair("- Kolonne 3", "- Crew 3"),
    };

    /** A prop's position, block and facing; {@code text} is non-null only for signs. */
    public record Prop(int x, int z, int lift, String block, String fallback,
                       Direction facing, Ground ground, String loot, String[] text,
                       int rotation) {}

    public record Site(String corridorId, double endX, double endZ, double endY,
                       List<int[]> bed, List<Prop> props) {
    }

    private RoadWorksSite() {
    }

    /**
     * Lays out the scene at the corridor's last sample, oriented along the road's final heading.
     * The bed lists the yard's cells, each with a random 0/1 variant.
     */
    public static Site layout(CorridorNetwork.Corridor corridor, long worldSeed) {
        var samples = corridor.samples();
        // samples must be non-empty, or endIndex is -1 and get throws.
        int endIndex = samples.size() - 1;
        var end = samples.get(endIndex);
        // Heading from three samples back.
        var pre = samples.get(Math.max(0, endIndex - 3));
        double len = Math.hypot(end.x() - pre.x(), end.z() - pre.z());
        double tx = len < 1.0E-6 ? 1.0 : (end.x() - pre.x()) / len;
        double tz = len < 1.0E-6 ? 0.0 : (end.z() - pre.z()) / len;

        var frame = new Frame(end.x(), end.z(), tx, tz);
        // Same world seed and corridor id give the same sequence, and the scene depends on the
        // order of rng calls: adding one earlier shifts every later random choice.
        var rng = new Random(worldSeed * -7046029254386353131L ^ corridor.id().hashCode());
        var props = new ArrayList<Prop>();
        var bed = new ArrayList<int[]>();

        // A line of cones on the road, one of them swapped for a random variant.
        String[] cones = {"trafficcone", "trafficcone", "trafficcone_3", "trafficcone"};
        // 0 to 4, so exactly one of the five cones becomes the variant.
        int spareAt = rng.nextInt(5);
        for (int c = 0; c < 5; c++) {
            // Cones sit at -28, -23, -18, -13 and -8 along the road; c % 4 sends the fifth back to
            // cones[0].
            props.add(frame.prop(-28 + 5 * c, 0, 0,
                    DOOMSDAY + (c == spareAt ? "trafficcone_2" : cones[c % cones.length]), "", Turn.ALONG, Ground.ROAD));
        }
        // A barrier across the road, alternating two barrier variants.
        for (int c = -5; c <= 5; c++) {
            // floorMod keeps the pattern regular through negative offsets: c = -5 gives 1, so both
            // ends use isolationbarrier_3.
            props.add(frame.prop(-3, c, 0,
                    DOOMSDAY + (Math.floorMod(c, 2) == 0 ? "isolationbarrier_1" : "isolationbarrier_3"),
                    "minecraft:iron_bars", Turn.ALONG, Ground.ROAD));
        }

        // Crash cushions at both barrier ends, the warning sign and props before the barrier.
        props.add(frame.prop(-3, -6, 0, DOOMSDAY + "anticollisionbucket", "minecraft:orange_concrete",
                Turn.ALONG, Ground.ROAD));
        props.add(frame.prop(-3, 6, 0, DOOMSDAY + "anticollisionbucket",
                "minecraft:orange_concrete", Turn.ALONG, Ground.ROAD));
        props.add(frame.sign(-6, 2, MESSAGE));
        props.add(frame.prop(-7, -2, 0, DOOMSDAY + "blood", "", Turn.ALONG, Ground.ROAD));
        props.add(frame.prop(-8, -4, 0, DOOMSDAY + "knapsack", "", Turn.RIGHT, Ground.ROAD));

        // The yard bed; about 70% of the cells get variant 0.
        for (int x = 1; x <= 18; x++) {
            for (int z = -6; z <= 6; z++) {
                int[] cell = frame.column(x, z);
                // 18 by 13 cells, 234 in all, each drawing one rng value in this fixed order.
                bed.add(new int[]{cell[0], cell[1], rng.nextInt(10) < 7 ? 0 : 1});
            }
        }

        // Fence posts beyond the yard on both sides.
        for (int x : new int[]{21, 26}) {
            for (int z : new int[]{-8, 8}) {
                props.add(frame.prop(x, z, 0, "minecraft:oak_fence", "", Turn.ALONG, Ground.TERRAIN));
            }
        }

        // Floodlight, generator, toolbox and the loot barrel.
        props.add(frame.prop(2, -6, 0, DOOMSDAY + "floodlight_3", "minecraft:lantern", Turn.AGAINST, Ground.TERRAIN));
        props.add(frame.prop(2, 6, 0, DOOMSDAY + "trailergenerator", "minecraft:blast_furnace",
                Turn.AGAINST, Ground.TERRAIN));
        props.add(frame.prop(4, -2, 0, DOOMSDAY + "toolbox", "", Turn.RIGHT, Ground.TERRAIN));
        Prop barrel = frame.prop(3, -4, 0, "minecraft:barrel", "", Turn.ALONG, Ground.TERRAIN);
        // Rebuilt from the barrel prop to face UP and carry the loot table.
        props.add(new Prop(barrel.x(), barrel.z(), 0, barrel.block(), "", Direction.UP, Ground.TERRAIN,
                LOOT_TABLE, null, 0));

        // Pallets with cement bags stacked one block up.
        for (int x : new int[]{6, 9}) {
            props.add(frame.prop(x, -5, 0, DOOMSDAY + "woodenpallets", "minecraft:oak_planks", Turn.ALONG, Ground.TERRAIN));
            // Lift 1 stacks the bags on the pallet in the same column.
            props.add(frame.prop(x, -5, 1, "b7_roads:construction_cement_bags", "", Turn.values()[rng.nextInt(4)], Ground.TERRAIN));
        }
        // Forklift, pipes, oil drums and a sandbag line.
        props.add(frame.prop(7, 4, 0, DOOMSDAY + "forklifttruck", "", Turn.AGAINST, Ground.TERRAIN));
        for (int z = -6; z <= -4; z++) {
            props.add(frame.prop(12, z, 0, DOOMSDAY + "steelpipe", "", Turn.ALONG, Ground.TERRAIN));
        }
        props.add(frame.prop(15, 7, 0, DOOMSDAY + "oildrum", "minecraft:cauldron", Turn.ALONG, Ground.TERRAIN));
        props.add(frame.prop(16, 7, 0, DOOMSDAY + "oildrum", "minecraft:cauldron", Turn.RIGHT, Ground.TERRAIN));
        for (int z = -6; z <= 6; z += 2) {
            props.add(frame.prop(17, z, 0, DOOMSDAY + (z == 0 ? "sandbag_3" : "sandbag"), "minecraft:sandstone_slab", Turn.ALONG, Ground.TERRAIN));
        }
        props.add(frame.prop(17, -8, 0, DOOMSDAY + "sandbag_2", "minecraft:sandstone_slab", Turn.ALONG, Ground.TERRAIN));
        props.add(frame.prop(17, 8, 0, DOOMSDAY + "sandbag_2", "minecraft:sandstone_slab", Turn.ALONG, Ground.TERRAIN));
        props.add(frame.prop(15, -2, 0, DOOMSDAY + "ammunitionbox", "", Turn.RIGHT, Ground.TERRAIN));

        // Remains, body bags and blood scattered through the yard.
        props.add(frame.prop(10, 0, 0, DOOMSDAY + "remains_2", "", Turn.values()[rng.nextInt(4)], Ground.TERRAIN));
        props.add(frame.prop(13, 3, 0, DOOMSDAY + "bodybag", "", Turn.ALONG, Ground.TERRAIN));
        props.add(frame.prop(13, 5, 0, DOOMSDAY + "bodybag", "", Turn.ALONG, Ground.TERRAIN));
        for (int[] p : new int[][]{{6, 1}, {11, 2}, {13, -1}, {16, 0}, {19, 0}, {21, -2}}) {
            props.add(frame.prop(p[0], p[1], 0, DOOMSDAY + "blood", "", Turn.values()[rng.nextInt(4)], Ground.TERRAIN));
        }
        props.add(frame.prop(20, 1, 0, DOOMSDAY + "remains_3", "", Turn.values()[rng.nextInt(4)], Ground.TERRAIN));
        props.add(frame.prop(22, -4, 0, DOOMSDAY + "remains_5", "", Turn.values()[rng.nextInt(4)], Ground.TERRAIN));

        return new Site(corridor.id(), end.x(), end.z(), end.halfY() / 2.0,
                List.copyOf(bed), List.copyOf(props));
    }

    /**
     * The first prop in each column decides its level, and baseYAtColumn runs once per column;
     * later props sharing the column, such as the stacked cement bags, reuse it.
     */
    public static Map<Long, Integer> standLevels(List<Prop> props, Function<Prop, Integer> baseYAtColumn) {
        Map<Long, Integer> columns = new HashMap<>();
        for (Prop prop : props) {
            long key = column(prop.x(), prop.z());
            if (!columns.containsKey(key)) {
                columns.put(key, baseYAtColumn.apply(prop));
            }
        }
        return columns;
    }

    public static long column(int x, int z) {
        // x fills the high 32 bits and z the low 32; the mask stops a negative z from
        // sign-extending over x. Example: x 1, z -1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public enum Ground {
        ROAD,
        TERRAIN
    }

    public enum Turn {
        ALONG,
        AGAINST,
        RIGHT,
        LEFT
    }

    /** Converts offsets along and across the road heading from the end point into world columns. */
    private record Frame(double x, double z, double tx, double tz) {
        int[] column(double south, double east) {
            // The across axis is the heading turned a quarter: heading (1, 0) gives (0, 1).
            // Example: end (100, 50), column(-3, 2) gives (97, 52).
            double ex = -tz;
            double ez = tx;
            return new int[]{(int) Math.round(x + tx * south + ex * east),
                    (int) Math.round(z + tz * south + ez * east)};
        }

        Direction along() {
            // Diagonal ties resolve to east or west.
            if (Math.abs(tx) >= Math.abs(tz)) return tx > 0 ? Direction.EAST : Direction.WEST;
            return tz > 0 ? Direction.SOUTH : Direction.NORTH;
        }

        Direction turned(Turn turn) {
            Direction along = along();
            return switch (turn) {
                case ALONG -> along;
                case AGAINST -> along.m_122424_();
                case RIGHT -> along.m_122427_();
                case LEFT -> along.m_122428_();
            };
        }

        Prop prop(int south, int east, int lift, String block, String fallback, Turn turn, Ground ground) {
            int[] cell = column(south, east);
            return new Prop(cell[0], cell[1], lift, block, fallback, turned(turn), ground, "", null, 0);
        }

        /** A sign facing against the direction of travel. */
        Prop sign(int south, int east, String[] text) {
            int[] cell = column(south, east);
            // Sign rotation in 16 steps of 22.5 degrees, derived from the road heading.
            double heading = Math.toDegrees(Math.atan2(tx, -tz));
            int rotation = Math.floorMod((int) Math.round(heading / 22.5), 16);
            // The facing is the reverse of along(), independent of the finer rotation.
            return new Prop(cell[0], cell[1], 0, "minecraft:spruce_sign", "", along().m_122424_(),
                    Ground.ROAD, "", text, rotation);
        }

    }
}
