/*
 * Turns an additional-city layout given in chunks into a V5SewerWriter that works in block cells.
 * The bounding box of the city's chunks becomes the town frame, and only the city's own chunks are
 * masked in. Straight street centre lines come from runs of street chunks in both directions, and
 * each building becomes a lot. The network is planned from these and handed to the writer, which
 * works out its blocks at once.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The sewer under an additional city: the city's frame of chunks becomes a town area (only its
 * own chunks may be dug), every run of street chunks along a row or column becomes a street whose
 * centre line the mains follow, and every placed building becomes a lot its house connection
 * starts from.
 */
public final class V5SettlementSewer {
    private V5SettlementSewer() {
    }

    public static V5SewerWriter of(NaturalSettlementLayout layout) {
        Objects.requireNonNull(layout, "additional-city layout");
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CityChunk chunk : layout.shape().chunks()) {
            minX = Math.min(minX, chunk.x());
            minZ = Math.min(minZ, chunk.z());
            maxX = Math.max(maxX, chunk.x());
            maxZ = Math.max(maxZ, chunk.z());
        }
        int width = (maxX - minX + 1) * 16;
        int height = (maxZ - minZ + 1) * 16;
        // The frame's world origin is the corner chunk (minX, minZ), which need not itself belong
        // to the city.
        int originX = layout.absoluteChunkX(new CityChunk(minX, minZ)) * 16;
        int originZ = layout.absoluteChunkZ(new CityChunk(minX, minZ)) * 16;
        // One entry per block cell at z * width + x, matching the writer's x + z * width. Cells of
        // chunks inside the box but outside the city stay false, so the writer never digs there.
        boolean[] mask = new boolean[width * height];
        for (CityChunk chunk : layout.shape().chunks()) {
            int localX = (chunk.x() - minX) * 16;
            int localZ = (chunk.z() - minZ) * 16;
            for (int z = localZ; z < localZ + 16; z++) {
                for (int x = localX; x < localX + 16; x++) {
                    mask[z * width + x] = true;
                }
            }
        }
        List<V5Street> streets = new ArrayList<>();
        // Sorting by z, then x puts each row's chunks side by side, which the run detection in
        // addRuns needs.
        Set<CityChunk> byRow = new TreeSet<>((a, b) -> a.z() != b.z() ? Integer.compare(a.z(), b.z())
                : Integer.compare(a.x(), b.x()));
        byRow.addAll(layout.streets());
        addRuns(streets, List.copyOf(byRow), true, minX, minZ);
        addRuns(streets, List.copyOf(new TreeSet<>(layout.streets())), false, minX, minZ);
        List<V5TownPlan.Lot> lots = new ArrayList<>();
        for (CityBuildingPlacement building : layout.buildings()) {
            // Building corners and sizes go from chunks to block cells relative to the frame, and
            // every lot gets side N.
            lots.add(new V5TownPlan.Lot(building.placementId(), building.buildingId(),
                    (building.topLeft().x() - minX) * 16, (building.topLeft().z() - minZ) * 16,
                    building.widthChunks() * 16, building.depthChunks() * 16, V5TownPlan.Side.N));
        }
        // Multiplication binds before xor, so this is worldSeed ^ (hash * constant); the same
        // world and city id always give the same network and brick pattern.
        long seed = layout.worldSeed() ^ layout.cityId().hashCode() * 0x9E3779B97F4A7C15L;
        V5Sewer.Network network = V5Sewer.plan(streets, null, List.of(), lots, null, seed);
        return new V5SewerWriter(layout.cityId(), originX, originZ, width, height, layout.cityGroundY(), seed,
                lots, network, mask, List.of());
    }

    /**
     * Adds one street per maximal run of neighbouring street chunks: along x for chunks ordered
     * by row, along z for chunks ordered by column; a run of one chunk is left to the crossing run.
     */
    private static void addRuns(List<V5Street> streets, List<CityChunk> ordered, boolean alongX, int minX, int minZ) {
        int start = 0;
        // Letting index reach size flushes the last run. With row chunks (3,5), (4,5), (5,5),
        // (7,5), the gap at index 3 closes the run of three, and index 4 closes the lone (7,5),
        // which is dropped.
        for (int index = 1; index <= ordered.size(); index++) {
            boolean continues = index < ordered.size() && (alongX
                    ? ordered.get(index).z() == ordered.get(index - 1).z()
                            && ordered.get(index).x() == ordered.get(index - 1).x() + 1
                    : ordered.get(index).x() == ordered.get(index - 1).x()
                            && ordered.get(index).z() == ordered.get(index - 1).z() + 1);
            if (continues) {
                continue;
            }
            if (index - start > 1) {
                CityChunk first = ordered.get(start);
                CityChunk last = ordered.get(index - 1);
                // Along x the line runs at the chunk's middle z (+8), from the first block centre
                // (+0.5) to the last (+15.5). With minX = 3 and minZ = 5, the run above yields
                // (0.5, 8) to (47.5, 8).
                V5Geometry.P from = new V5Geometry.P((first.x() - minX) * 16 + (alongX ? 0.5 : 8.0),
                        (first.z() - minZ) * 16 + (alongX ? 8.0 : 0.5));
                V5Geometry.P to = new V5Geometry.P((last.x() - minX) * 16 + (alongX ? 15.5 : 8.0),
                        (last.z() - minZ) * 16 + (alongX ? 8.0 : 15.5));
                // The suffix counts streets from both passes, so row and column ids never repeat.
                streets.add(new V5Street((alongX ? "row_" : "column_") + streets.size(), V5Street.Kind.STREET,
                        List.of(from, to)));
            }
            start = index;
        }
    }
}
