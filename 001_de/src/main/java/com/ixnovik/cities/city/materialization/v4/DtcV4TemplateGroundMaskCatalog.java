/*
 * Turns a building's natural_ground metadata into immutable masks that say which template cells
 * are natural ground. Each part has at most one template layer, and each of its z rows holds
 * sorted, disjoint, inclusive x runs. The records check their own invariants when built: runs are
 * paired and ordered, rows need a layer, and parts follow their index. fromMetadata starts from a
 * mask with no ground for every part and replaces only the parts the JSON names. Cell counts are
 * summed with exact arithmetic up through Row, PartMask and BuildingMask. A separate check decides
 * whether a block name is plant cover allowed on such ground.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;

/**
 * The natural-ground manifest of catalog buildings: per template part, the template layer (local
 * y) and the x runs per z row whose cells are natural ground that adapts to the terrain around
 * the building, plus the vegetation that may stand on such ground.
 */
public final class DtcV4TemplateGroundMaskCatalog {
    /** Plant cover that may sit on natural template ground (full ids). */
    private static final Set<String> VEGETATION_COVER = Set.of(
            "minecraft:grass", "minecraft:short_grass", "minecraft:tall_grass", "minecraft:fern",
            "minecraft:large_fern", "minecraft:dead_bush", "minecraft:dandelion", "minecraft:poppy",
            "minecraft:blue_orchid", "minecraft:allium", "minecraft:azure_bluet", "minecraft:red_tulip",
            "minecraft:orange_tulip", "minecraft:white_tulip", "minecraft:pink_tulip", "minecraft:oxeye_daisy",
            "minecraft:cornflower", "minecraft:lily_of_the_valley", "minecraft:sweet_berry_bush",
            "minecraft:snow", "minecraft:brown_mushroom", "minecraft:red_mushroom");

    private DtcV4TemplateGroundMaskCatalog() {
    }

    public static boolean isPermittedVegetationCover(String blockName) {
        // A null name is refused. A name without ':' gets the "minecraft:" namespace, so "fern"
        // and "minecraft:fern" both match. The set holds only minecraft ids, so a name in any
        // other namespace never matches.
        return blockName != null && VEGETATION_COVER.contains(blockName.indexOf(':') < 0 ? "minecraft:" + blockName : blockName);
    }

    /** One z row of a part layer: inclusive x runs [start(i), end(i)]. */
    public record Row(int z, int[] starts, int[] ends) {
        /**
         * The checks run on the cloned arrays, so what was validated is exactly what is stored,
         * whatever the caller later does to its own arrays. A row with zero runs is allowed.
         */
        public Row {
            Objects.requireNonNull(starts, "starts");
            Objects.requireNonNull(ends, "ends");
            if (starts.length != ends.length) {
                throw new IllegalArgumentException("Natural-ground row runs are unpaired");
            }
            starts = starts.clone();
            ends = ends.clone();
            for (int i = 0; i < starts.length; i++) {
                // Each run must have start <= end and must begin after the previous run's end. For
                // example [0,3],[5,7] passes, [0,3],[3,5] fails because 3 <= 3, and [4,2] fails.
                if (starts[i] > ends[i] || (i > 0 && starts[i] <= ends[i - 1])) {
                    throw new IllegalArgumentException("Natural-ground row runs must be ordered and disjoint");
                }
            }
        }

        public int runCount() {
            return starts.length;
        }

        public int start(int run) {
            return starts[run];
        }

        public int end(int run) {
            return ends[run];
        }

        /**
         * Runs are inclusive, so [2,5] adds 4 cells. Math.addExact throws ArithmeticException
         * rather than wrapping when the total exceeds int range.
         */
        public int cellCount() {
            int count = 0;
            for (int i = 0; i < starts.length; i++) {
                count = Math.addExact(count, ends[i] - starts[i] + 1);
            }
            return count;
        }

        /**
         * The record's default equals would compare the arrays by reference, so this compares
         * their contents. hashCode below is built from the same three values to stay consistent
         * with it.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Row row && z == row.z && Arrays.equals(starts, row.starts) && Arrays.equals(ends, row.ends);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * z + Arrays.hashCode(starts)) + Arrays.hashCode(ends);
        }
    }

    /** One part's natural ground: none when localY is empty. */
    public record PartMask(int index, OptionalInt localY, List<Row> rows) {
        /**
         * List.copyOf rejects a null list or null rows. A layer with no rows is allowed, but rows
         * without a layer are not.
         */
        public PartMask {
            Objects.requireNonNull(localY, "localY");
            rows = List.copyOf(rows);
            if (localY.isEmpty() && !rows.isEmpty()) {
                throw new IllegalArgumentException("Natural-ground rows need a template layer");
            }
        }

        public int naturalCellCount() {
            int count = 0;
            for (Row row : rows) {
                count = Math.addExact(count, row.cellCount());
            }
            return count;
        }
    }

    /** A building's natural ground, one mask per part in part order. */
    public record BuildingMask(List<PartMask> parts) {
        /**
         * Requiring index == position means the parts run 0..n-1 with no gaps or duplicates. An
         * empty list is accepted.
         */
        public BuildingMask {
            parts = List.copyOf(parts);
            for (int i = 0; i < parts.size(); i++) {
                if (parts.get(i).index() != i) {
                    throw new IllegalArgumentException("Natural-ground part masks must be in part order");
                }
            }
        }

        /** A building whose parts have no natural ground. */
        public static BuildingMask none(int partCount) {
            // A partCount of zero gives a building with no parts. A negative count makes the
            // ArrayList constructor throw.
            List<PartMask> parts = new ArrayList<>(partCount);
            for (int i = 0; i < partCount; i++) {
                parts.add(new PartMask(i, OptionalInt.empty(), List.of()));
            }
            return new BuildingMask(parts);
        }

        public int naturalCellCount() {
            int count = 0;
            for (PartMask part : parts) {
                count = Math.addExact(count, part.naturalCellCount());
            }
            return count;
        }
    }

    /**
     * Reads the "natural_ground" array of a building's catalog metadata:
     * [{"part": i, "local_y": y, "rows": [{"z": z, "runs": [[start, end], ...]}]}]. A building
     * without the field has no natural ground.
     */
    public static BuildingMask fromMetadata(JsonObject metadata, int partCount) {
        // A missing field or JSON null both mean the building has no natural ground.
        JsonElement field = metadata.get("natural_ground");
        if (field == null || field.isJsonNull()) {
            return BuildingMask.none(partCount);
        }
        // The list starts with an empty mask for every part, so parts the JSON leaves out keep no
        // natural ground. A part listed twice is replaced by its later entry.
        List<PartMask> parts = new ArrayList<>(BuildingMask.none(partCount).parts());
        for (JsonElement element : field.getAsJsonArray()) {
            JsonObject part = element.getAsJsonObject();
            int index = part.get("part").getAsInt();
            if (index < 0 || index >= partCount) {
                throw new IllegalArgumentException("Natural-ground part index out of range: " + index);
            }
            List<Row> rows = new ArrayList<>();
            // Each row entry carries its z and a list of [start, end] pairs. The Row constructor
            // then rejects unordered or overlapping runs.
            for (JsonElement rowElement : part.getAsJsonArray("rows")) {
                JsonObject row = rowElement.getAsJsonObject();
                JsonArray runs = row.getAsJsonArray("runs");
                int[] starts = new int[runs.size()];
                int[] ends = new int[runs.size()];
                for (int i = 0; i < runs.size(); i++) {
                    // Only the first two elements of each pair are read, and any further elements
                    // are ignored.
                    starts[i] = runs.get(i).getAsJsonArray().get(0).getAsInt();
                    ends[i] = runs.get(i).getAsJsonArray().get(1).getAsInt();
                }
                rows.add(new Row(row.get("z").getAsInt(), starts, ends));
            }
            // Every part that is listed must have local_y, even if it has no rows.
            parts.set(index, new PartMask(index, OptionalInt.of(part.get("local_y").getAsInt()), rows));
        }
        return new BuildingMask(parts);
    }
}
