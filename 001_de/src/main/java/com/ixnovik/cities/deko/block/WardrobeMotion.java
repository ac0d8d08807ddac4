/*
 * Computes the Old Wardrobe's animation as pure functions and keeps no state between calls.
 * openness advances linearly from a stored starting value, ease bends that into a smoothstep
 * curve, and lidShown caps the lid by the doors. parts lists the rotating pieces with their
 * full-open angles and pivots in sixteenths. A caller applies the eased openness to each Part's
 * angle, using the lid value for parts flagged lid and the door value for the rest.
 */
package com.ixnovik.cities.deko.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Animation of the Old Wardrobe: how far doors and lid are open over time, the easing, and the
 * moving model parts each half draws. Geometry is in 16ths of the block for a wardrobe facing
 * north; the renderer turns the whole set by the facing.
 *
 * <p>The doors cover x 2..14 on the front face (z 1..2, see {@code OldWardrobeBlock.DOORS}) and
 * swing out on hinges at x 2 and x 14. The suitcase (x 3..13, z 11..15, 13 high) opens its front
 * shell on a hinge at x 3; the cardboard box (x 3..13, z 6..15, 10 high) folds its two top flaps up.
 */
public final class WardrobeMotion {
    /** A door swings this far out when fully open. */
    static final float DOOR_ANGLE = 110.0f;
    /** The suitcase shell swings this far. */
    static final float SUITCASE_ANGLE = 80.0f;
    /** Each box flap folds up this far. */
    static final float FLAP_ANGLE = 120.0f;

    static final String DOOR_LEFT_LOWER = "b7_cities:block/old_wardrobe/door_left_lower";
    static final String DOOR_RIGHT_LOWER = "b7_cities:block/old_wardrobe/door_right_lower";
    static final String DOOR_LEFT_UPPER = "b7_cities:block/old_wardrobe/door_left_upper";
    static final String DOOR_RIGHT_UPPER = "b7_cities:block/old_wardrobe/door_right_upper";
    static final String SUITCASE_LID = "b7_cities:block/old_wardrobe/suitcase_lid";
    static final String BOX_FLAP_FRONT = "b7_cities:block/old_wardrobe/box_flap_front";
    static final String BOX_FLAP_BACK = "b7_cities:block/old_wardrobe/box_flap_back";

    /** Every standalone model a part can name; the client registers exactly these. */
    public static final List<String> MODELS = List.of(
            DOOR_LEFT_LOWER, DOOR_RIGHT_LOWER, DOOR_LEFT_UPPER, DOOR_RIGHT_UPPER,
            SUITCASE_LID, BOX_FLAP_FRONT, BOX_FLAP_BACK);

    private WardrobeMotion() {
    }

    /**
     * One moving part: its model, the angle at full opening, whether it follows the lid (else the
     * door), the rotation axis ('x', 'y' or 'z') and the pivot in 16ths.
     */
    public record Part(String model, float angle, boolean lid, char axis, float px, float py, float pz) {
        public Part {
            Objects.requireNonNull(model, "part model");
        }
    }

    /**
     * Openness 0..1 at `elapsed` ticks after the last change, starting from `from` and moving
     * toward open (1) over `openTicks` or toward shut (0) over `closeTicks` for a full stroke.
     */
    public static float openness(boolean open, float from, float elapsed, int openTicks, int closeTicks) {
        // Clamping the start lets an out-of-range stored value still give a result in 0..1. A
        // negative elapsed time counts as zero, so the value never moves backwards.
        float start = clamp(from);
        float time = Math.max(0.0f, elapsed);
        if (open) {
            // Math.max(1, ...) avoids dividing by zero, and one full stroke takes openTicks. For
            // example, from 0.5 with openTicks 10, five ticks later gives 0.5 + 5/10 = 1.0, and
            // later ticks stay clamped at 1.
            return clamp(start + time / Math.max(1, openTicks));
        }
        return clamp(start - time / Math.max(1, closeTicks));
    }

    /** Smoothstep easing: slow start, slow stop. */
    public static float ease(float linear) {
        float t = clamp(linear);
        // Worked values: 0.5 maps to 0.25·(3−1) = 0.5, 0.25 maps to 0.0625·2.5 = 0.15625, and the
        // endpoints 0 and 1 stay fixed.
        return t * t * (3.0f - 2.0f * t);
    }

    /** The lid sits inside the wardrobe: it can only show as far open as the doors are. */
    public static float lidShown(float lid, float door) {
        return Math.min(clamp(lid), clamp(door));
    }

    /** The moving parts of one half; only the lower half holds the content. */
    public static List<Part> parts(boolean lower, WardrobeContent content) {
        // A capacity of four covers the two doors plus at most two box flaps.
        List<Part> parts = new ArrayList<>(4);
        // The left door reaches +x from its hinge; a positive turn about y swings it out (-z).
        parts.add(new Part(lower ? DOOR_LEFT_LOWER : DOOR_LEFT_UPPER, DOOR_ANGLE, false, 'y', 2, 0, 1));
        // The right door hinges at x 14 and reaches −x, so the negated angle mirrors the left
        // door's outward swing.
        parts.add(new Part(lower ? DOOR_RIGHT_LOWER : DOOR_RIGHT_UPPER, -DOOR_ANGLE, false, 'y', 14, 0, 1));
        // The upper half never gets content parts, whatever content is passed in. Any content
        // other than SUITCASE or BOX adds nothing.
        if (lower && content == WardrobeContent.SUITCASE) {
            parts.add(new Part(SUITCASE_LID, SUITCASE_ANGLE, true, 'y', 3, 0, 11));
        } else if (lower && content == WardrobeContent.BOX) {
            // The front flap reaches +z from its hinge and folds up with a negative turn about x.
            parts.add(new Part(BOX_FLAP_FRONT, -FLAP_ANGLE, true, 'x', 8, 10, 6));
            // The back flap hinges at z 15, the far edge of the box, so it takes the opposite sign
            // from the front flap and still folds upward.
            parts.add(new Part(BOX_FLAP_BACK, FLAP_ANGLE, true, 'x', 8, 10, 15));
        }
        // The returned list is an unmodifiable copy.
        return List.copyOf(parts);
    }

    private static float clamp(float value) {
        // Below 0 gives 0 and above 1 gives 1; values in between pass through unchanged.
        return value < 0.0f ? 0.0f : Math.min(value, 1.0f);
    }
}
