/*
 * Maps a sewer machine part name to its height in levels and to the columns it covers around its
 * anchor, turning the north-facing offsets by quarter turns for the requested facing. Both lookups
 * fall back to a one-level, one-column footprint for unknown part names.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Footprints of the sewer machine parts: how many levels a part stands and which columns it
 * covers relative to its anchor block. Columns are given for a part facing north (x to the
 * machine's right, z to its back) and turned clockwise for the other facings. A part missing from
 * the table is a single cell.
 */
public final class V5Machines {
    /** Levels and north-facing columns {dx, dz}; (0, 0) is the anchor column. */
    private record Footprint(int levels, int[][] northColumns) {
    }

    private static final Footprint SINGLE = new Footprint(1, new int[][]{{0, 0}});

    private static final Map<String, Footprint> FOOTPRINTS = Map.of(
            "pump_unit", new Footprint(2, new int[][]{{0, 0}, {1, 0}}),
            "gate_valve", new Footprint(2, new int[][]{{0, 0}}),
            "bar_screen", new Footprint(2, new int[][]{{0, 0}, {1, 0}, {2, 0}}),
            "control_cabinet", new Footprint(2, new int[][]{{0, 0}, {1, 0}}),
            "fuse_box", new Footprint(2, new int[][]{{0, 0}}),
            "ruined_forge", new Footprint(1, new int[][]{{0, 0}, {1, 0}}),
            "ruined_chemistry_bench", new Footprint(1, new int[][]{{0, 0}, {1, 0}}));

    private V5Machines() {
    }

    /** How many block levels the part stands, at least 1. */
    public static int levels(String part) {
        return FOOTPRINTS.getOrDefault(part, SINGLE).levels();
    }

    /**
     * The columns {dx, dz} the part covers when facing the given direction ("north", "east",
     * "south" or "west"); the anchor column comes first.
     */
    public static List<int[]> cells(String part, String facing) {
        // An unknown facing throws even for a single-cell part, and a null facing fails in the
        // switch itself.
        int turns = switch (facing) {
            case "north" -> 0;
            case "east" -> 1;
            case "south" -> 2;
            case "west" -> 3;
            default -> throw new IllegalArgumentException("Machine facing must be horizontal: " + facing);
        };
        List<int[]> cells = new ArrayList<>();
        for (int[] column : FOOTPRINTS.getOrDefault(part, SINGLE).northColumns()) {
            int dx = column[0];
            int dz = column[1];
            // Each turn maps (dx, dz) to (-dz, dx). For bar_screen, {2, 0} becomes {0, 2} facing
            // east, {-2, 0} facing south and {0, -2} facing west; the anchor {0, 0} never moves.
            for (int turn = 0; turn < turns; turn++) {
                int turned = -dz;
                dz = dx;
                dx = turned;
            }
            // Each cell is a fresh array, so callers may change the result without touching the
            // shared table.
            cells.add(new int[]{dx, dz});
        }
        return cells;
    }
}
