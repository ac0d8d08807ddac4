/*
 * Builds one height list for a whole route from full-block heights at its control points. Each
 * height is doubled into half-block units, and each segment between neighbouring points is planned
 * as a MAIN road by the half-block planner. Only the route's first and last segments get landings,
 * of up to 8 blocks each, at the route's two ends. The per-segment profiles are joined so that the
 * shared points are not repeated, giving sum of segment lengths + 1 values.
 */
package de.quavero.settlements.runtime.worldgen.road.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Converts primary-trader first-air control heights into one deterministic,
 * dense half-block profile.
 */
public final class PrimaryTraderRoadProfilePlanner {
    /**
     * This is capped at the segment length, so a short end segment does not get a landing longer
     * than itself.
     */
    private static final int ENDPOINT_LANDING_BLOCKS = 8;

    private PrimaryTraderRoadProfilePlanner() {
    }

    public static Profile plan(
            List<Integer> horizontalSegmentLengths,
            List<Integer> naturalFirstAirSurfaceHeightControlPoints) {
        // Copies both lists into unmodifiable lists without nulls before their sizes are compared.
        List<Integer> segments = canonicalIntegers(
                horizontalSegmentLengths, "primary-trader horizontal segment lengths");
        List<Integer> controls = canonicalIntegers(
                naturalFirstAirSurfaceHeightControlPoints,
                "primary-trader natural first-air heights");
        // n control points bound n - 1 segments, so at least one segment is always required.
        if (controls.size() < 2 || segments.size() != controls.size() - 1) {
            throw new IllegalArgumentException(
                    "primary-trader profile inputs differ from their control points");
        }

        ArrayList<Integer> dense = new ArrayList<>();
        for (int segment = 0; segment < segments.size(); segment++) {
            int horizontalBlocks = segments.get(segment);
            if (horizontalBlocks <= 0) {
                throw new IllegalArgumentException(
                        "primary-trader segment length must be positive");
            }
            int startHalfY;
            int endHalfY;
            try {
                // Full-block heights become even halfY values, so each block of rise needs two
                // half-block steps.
                startHalfY = Math.multiplyExact(controls.get(segment), 2);
                endHalfY = Math.multiplyExact(controls.get(segment + 1), 2);
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException(
                        "primary-trader first-air height exceeds halfY range",
                        exception);
            }
            // A single-segment route gets both landings on that one segment; if the run cannot
            // hold them and its steps, the planner throws IllegalArgumentException, which passes
            // through uncaught.
            int startLanding = segment == 0
                    ? Math.min(ENDPOINT_LANDING_BLOCKS, horizontalBlocks)
                    : 0;
            int endLanding = segment == segments.size() - 1
                    ? Math.min(ENDPOINT_LANDING_BLOCKS, horizontalBlocks)
                    : 0;
            HalfBlockRoadProfilePlanner.Profile halfBlockProfile;
            // Only ArithmeticException from the planner's exact arithmetic is rewrapped here; its
            // own argument errors propagate as they are.
            try {
                halfBlockProfile = HalfBlockRoadProfilePlanner.plan(
                        new HalfBlockRoadProfilePlanner.Request(
                                startHalfY,
                                endHalfY,
                                horizontalBlocks,
                                HalfBlockRoadProfilePlanner.RoadClass.MAIN,
                                startLanding,
                                endLanding,
                                List.of()));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException(
                        "primary-trader segment exceeds profile range", exception);
            }
            // Each segment adds length + 1 values, of which the first segment keeps all and later
            // ones drop one. For segments 10 and 5, that gives 11 + 5 = 16 values.
            int[] values = halfBlockProfile.copyHalfYByBlock();
            // Adjacent segments share their endpoint, so every segment after
            // the first skips its first value.
            for (int index = segment == 0 ? 0 : 1; index < values.length; index++) {
                dense.add(values[index]);
            }
        }
        return new Profile(dense);
    }

    /**
     * Returns an unmodifiable copy and rejects a null list or any null member, using the given
     * name in the message.
     */
    private static List<Integer> canonicalIntegers(List<Integer> source, String name) {
        Objects.requireNonNull(source, name);
        ArrayList<Integer> copied = new ArrayList<>(source.size());
        for (Integer value : source) {
            copied.add(Objects.requireNonNull(value, name + " member"));
        }
        return List.copyOf(copied);
    }

    /** Immutable dense route-order halfY profile. */
    public record Profile(List<Integer> surfaceHalfYProfile) {
        /**
         * The dense list is copied again and checked to hold at least one value, so a Profile is
         * never empty, whoever constructs it.
         */
        public Profile {
            List<Integer> checked = canonicalIntegers(
                    surfaceHalfYProfile, "primary-trader dense surface-halfY profile");
            if (checked.isEmpty()) {
                throw new IllegalArgumentException(
                        "primary-trader dense profile must not be empty");
            }
            surfaceHalfYProfile = checked;
        }
    }
}
