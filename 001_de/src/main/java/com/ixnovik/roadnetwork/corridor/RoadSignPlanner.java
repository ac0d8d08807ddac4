/*
 * Turns a corridor sample and a travel direction into a sign Footprint, and holds per-network sign
 * Plans keyed by corridor and piece ordinal. footprint() takes the heading from the neighbouring
 * samples and places the anchor to the right, past the band edge. It then picks the cardinal
 * facing nearest to the oncoming traffic and keeps the remainder as a yaw clamped to ±45°. The
 * Footprint methods list the block columns taken by the face, the board and the posts, leaving the
 * angle maths to RoadSignGeometry. names() builds sign text from a settlement lookup, with
 * CorridorSignage as the fallback.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.ixnovik.roadnetwork.roadsign.RoadSignGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.Direction;

/**
 * Road sign plans and sign geometry beside a corridor. A sign stands at a sample, on the right of
 * the traffic it serves ({@code forward} = in sample order), facing that traffic.
 */
final class RoadSignPlanner {
    /** Gap between the band edge and the sign's first cell, in blocks. */
    static final double SIDE_GAP = 2.0;
    /** Board bottom above the road level, in blocks. */
    static final int BASE_ABOVE_ROAD = 3;
    /** Post extent in the sign's depth axis, as the renderer draws it. */
    private static final double POST_BACK = -0.225;
    /**
     * POST_BACK to POST_FRONT is the post's depth span and ±POST_HALF its width around a face
     * column, and poleColumns samples the four corners.
     */
    private static final double POST_FRONT = -0.0375;
    private static final double POST_HALF = 0.094;

    private RoadSignPlanner() {
    }

    /** A sign at sample {@code index} of the corridor. */
    record Sign(int index, boolean forward, RoadSignContent content) {
        Sign {
            Objects.requireNonNull(content, "content");
        }
    }

    /** Display names of the cities on a network; empty for ids that are no settlement. */
    interface Names {
        Optional<String> name(String cityId);
    }

    /** Signs of one network, keyed by corridor id and the piece ordinal whose chunk writes them. */
    static final class Plan {
        /**
         * Shared instance that put() rejects, and Map.of() keeps it empty.
         */
        static final Plan EMPTY = new Plan(Map.of());

        /**
         * Mutable and not synchronized, and at() hands out read-only views that reflect later
         * puts.
         */
        private final Map<String, Map<Integer, List<Sign>>> signs;

        private Plan(Map<String, Map<Integer, List<Sign>>> signs) {
            this.signs = signs;
        }

        Plan() {
            this(new HashMap<>());
        }

        void put(String corridorId, int ordinal, Sign sign) {
            if (this == EMPTY) {
                throw new UnsupportedOperationException("the empty plan takes no signs");
            }
            // Several signs may share one corridor and ordinal, and they keep insertion order.
            signs.computeIfAbsent(corridorId, k -> new HashMap<>())
                    .computeIfAbsent(ordinal, k -> new ArrayList<>()).add(sign);
        }

        List<Sign> at(String corridorId, int ordinal) {
            Map<Integer, List<Sign>> byOrdinal = signs.get(corridorId);
            if (byOrdinal == null) {
                return List.of();
            }
            List<Sign> found = byOrdinal.get(ordinal);
            // An unknown corridor or ordinal gives an empty list, never null.
            return found == null ? List.of() : Collections.unmodifiableList(found);
        }

        int count() {
            int count = 0;
            for (Map<Integer, List<Sign>> byOrdinal : signs.values()) {
                for (List<Sign> list : byOrdinal.values()) {
                    count += list.size();
                }
            }
            return count;
        }
    }

    /** Where a sign's cells go. {@code anchorX/Z} is the master cell. */
    record Footprint(int anchorX, int anchorZ, int baseY, Direction facing, float yaw) {
        Footprint {
            Objects.requireNonNull(facing, "facing");
        }

        boolean angled() {
            return RoadSignGeometry.angled(yaw);
        }

        /** Face cell {@code i}, counted from the master cell away from the road. */
        int[] cell(int i) {
            return RoadSignGeometry.cell(anchorX, anchorZ, facing, yaw, i);
        }

        /**
         * Further cells an angled board passes through besides its face cells; none for a square
         * board.
         */
        List<int[]> boardColumns(int width) {
            if (!angled()) {
                return List.of();
            }
            // Cells are packed into longs so the sets compare them by value, and LinkedHashSet
            // keeps first-seen order.
            Set<Long> faces = new LinkedHashSet<>();
            for (int i = 0; i < width; i++) {
                int[] c = cell(i);
                faces.add(pack(c[0], c[1]));
            }
            Set<Long> extra = new LinkedHashSet<>();
            // Samples the board every quarter block from -0.5 to width-0.5, at depths just in
            // front of and behind the face line. The 1e-9 lets the float steps still reach the
            // last offset, so width 2 gives nine offsets from -0.5 to 1.5.
            for (double offset = -0.5; offset <= width - 0.5 + 1e-9; offset += 0.25) {
                for (double depth : new double[]{-0.05, 0.05}) {
                    int[] c = RoadSignGeometry.column(anchorX, anchorZ, facing, yaw, offset, depth);
                    long key = pack(c[0], c[1]);
                    if (!faces.contains(key)) {
                        extra.add(key);
                    }
                }
            }
            return unpack(extra);
        }

        /** Cells the post under face column {@code column} passes through, the post cell first. */
        List<int[]> poleColumns(int column) {
            int[] post = cell(column);
            Set<Long> cells = new LinkedHashSet<>();
            // Added first, so callers always find the post cell at index 0.
            cells.add(pack(post[0], post[1]));
            if (angled()) {
                // An angled post can cross into neighbouring columns, so its four corners are
                // added, and duplicates collapse in the set.
                for (double offset : new double[]{column - POST_HALF, column + POST_HALF}) {
                    for (double depth : new double[]{POST_BACK, POST_FRONT}) {
                        int[] c = RoadSignGeometry.column(anchorX, anchorZ, facing, yaw, offset, depth);
                        cells.add(pack(c[0], c[1]));
                    }
                }
            }
            return unpack(cells);
        }

        private static long pack(int x, int z) {
            // x fills the high 32 bits and z the low 32 bits, masked so a negative z does not
            // overwrite x, and unpack reverses this.
            return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        }

        private static List<int[]> unpack(Set<Long> keys) {
            List<int[]> out = new ArrayList<>(keys.size());
            for (long key : keys) {
                out.add(new int[]{(int) (key >> 32), (int) key});
            }
            return out;
        }
    }

    /** Names from a settlement lookup; settlements without a network entry fall back to signage. */
    static Names names(Function<String, Optional<CorridorNetwork.Settlement>> lookup) {
        Objects.requireNonNull(lookup, "lookup");
        return cityId -> {
            if (cityId == null || cityId.isEmpty()) {
                return Optional.empty();
            }
            Optional<CorridorNetwork.Settlement> found = lookup.apply(cityId);
            // A null or empty result from the given lookup falls back to the lookup bound in
            // CorridorSignage.
            if (found == null || found.isEmpty()) {
                found = CorridorSignage.settlement(cityId);
            }
            // The name comes from the found settlement's id, not from the queried id.
            return found.map(settlement -> displayName(settlement.cityId()));
        };
    }

    /** Readable form of a city id: the last path part, words split at '_' and '-', capitalised. */
    static String displayName(String cityId) {
        String base = cityId;
        // Keeps the text after the last ':' or '/', unless that separator is the final character.
        int colon = Math.max(base.lastIndexOf(':'), base.lastIndexOf('/'));
        if (colon >= 0 && colon + 1 < base.length()) {
            base = base.substring(colon + 1);
        }
        StringBuilder out = new StringBuilder();
        // For example, "ns:old_stone-bridge" gives "Old Stone Bridge", and only the first letter
        // of each word changes case.
        for (String word : base.split("[_\\-\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        // An id made only of separators yields no words and is returned unchanged.
        return out.length() == 0 ? cityId : out.toString();
    }

    /**
     * Footprint of a sign at sample {@code index}, or null where no sign can stand: outside the
     * corridor, on a non-earthwork sample or where the heading cannot be told.
     */
    static Footprint footprint(CorridorNetwork.Corridor corridor, int index, boolean forward,
                               RoadSignContent content) {
        List<CorridorNetwork.Sample> samples = corridor.samples();
        if (index < 0 || index >= samples.size() || content == null) {
            return null;
        }
        CorridorNetwork.Sample at = samples.get(index);
        if (at.kind() != CorridorNetwork.Kind.EARTHWORK) {
            return null;
        }
        // The heading comes from the neighbours on both sides, or from one side at an end, and
        // coincident neighbours give no heading and no sign.
        CorridorNetwork.Sample before = samples.get(Math.max(0, index - 1));
        CorridorNetwork.Sample after = samples.get(Math.min(samples.size() - 1, index + 1));
        double dx = after.x() - before.x();
        double dz = after.z() - before.z();
        double length = Math.hypot(dx, dz);
        if (length < 1.0e-6) {
            return null;
        }
        dx /= length;
        dz /= length;
        if (!forward) {
            dx = -dx;
            dz = -dz;
        }
        // Right of the travel direction, then SIDE_GAP past the band edge.
        double rightX = -dz;
        double rightZ = dx;
        // The anchor lies halfWidthBlocks plus SIDE_GAP from the centre line. Heading (1, 0) gives
        // right (0, 1), and a half width of 4.5 puts the anchor 6.5 blocks that way.
        double offset = corridor.halfWidthBlocks() + SIDE_GAP;
        int anchorX = (int) Math.floor(at.x() + rightX * offset);
        int anchorZ = (int) Math.floor(at.z() + rightZ * offset);
        // The face looks at the oncoming traffic.
        double faceX = -dx;
        double faceZ = -dz;
        // Picks the cardinal direction nearest to the face vector, and ties go to the x axis.
        Direction facing = Math.abs(faceX) >= Math.abs(faceZ)
                ? faceX > 0 ? Direction.EAST : Direction.WEST
                : faceZ > 0 ? Direction.SOUTH : Direction.NORTH;
        // The yaw is the exact angle minus the facing's m_122435_ angle, wrapped to [-180, 180)
        // and clamped to ±45. It is set to zero below MIN_YAW, so a nearly square sign stays
        // square.
        double exactYRot = Math.toDegrees(Math.atan2(-faceX, faceZ));
        double yaw = exactYRot - facing.m_122435_();
        yaw = ((yaw + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        yaw = Math.max(-45.0, Math.min(45.0, yaw));
        if (Math.abs(yaw) < RoadSignGeometry.MIN_YAW) {
            yaw = 0.0;
        }
        // halfY halved by floorDiv gives the road level, so halfY 129 puts the board base at 64 +
        // 3 = 67.
        int baseY = Math.floorDiv(at.halfY(), 2) + BASE_ABOVE_ROAD;
        return new Footprint(anchorX, anchorZ, baseY, facing, (float) yaw);
    }
}
