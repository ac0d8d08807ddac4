/*
 * Builds block-state strings of the form b7_cities:block[property=value,...] for five poster
 * kinds, and checks each argument before the string is built. Each builder passes its facing
 * through facing, which rejects non-horizontal directions, and its variant through check, which
 * tests it against the matching count from PosterProps. Enum values are written in lower case.
 */
package com.ixnovik.cities.deko;

import java.util.Locale;

import net.minecraft.core.Direction;

public final class PosterStateIds {
    private PosterStateIds() {
    }

    private static String facing(Direction facing) {
        // Directions that fail the horizontal test, such as UP, throw here before any string is
        // built.
        if (!facing.m_122434_().m_122479_()) {
            throw new IllegalArgumentException("facing must be horizontal: " + facing);
        }
        return "facing=" + facing.m_122433_();
    }

    private static int check(int variant, int count) {
        // The lower bound is inclusive and the upper bound exclusive: with count 56, values 0 to
        // 55 pass, while 56 throws with the message range 0..55.
        if (variant < 0 || variant >= count) {
            throw new IllegalArgumentException("variant out of range 0.." + (count - 1) + ": " + variant);
        }
        return variant;
    }

    private static String low(Enum<?> value) {
        // Locale.ROOT makes the lower-casing independent of the default locale.
        return value.name().toLowerCase(Locale.ROOT);
    }

    public static String sheet(Direction facing, PosterProps.Mount mount, int variant) {
        // BOARD is rejected, so only WALL or FENCE reach the string.
        if (mount == PosterProps.Mount.BOARD) {
            throw new IllegalArgumentException("a sheet has no board mount");
        }
        // With WALL and variant 3, the result is b7_cities:poster_sheet[facing=<text from
        // m_122433_>,mount=wall,variant=3].
        return DtcDeko.MOD_ID + ":poster_sheet[" + facing(facing) + ",mount=" + low(mount)
                + ",variant=" + check(variant, PosterProps.SHEET_COUNT) + "]";
    }

    /**
     * Unlike sheet and wide, this accepts all three mounts, BOARD included.
     */
    public static String tearoff(Direction facing, PosterProps.Mount mount, int variant) {
        return DtcDeko.MOD_ID + ":poster_tearoff[" + facing(facing) + ",mount=" + low(mount)
                + ",variant=" + check(variant, PosterProps.TEAROFF_COUNT) + "]";
    }

    /**
     * The side is written under the key part, the same name PosterProps.SIDE uses.
     */
    public static String wide(Direction facing, PosterProps.Mount mount, PosterProps.Side side, int variant) {
        if (mount == PosterProps.Mount.BOARD) {
            throw new IllegalArgumentException("a wide poster has no board mount");
        }
        return DtcDeko.MOD_ID + ":poster_wide[" + facing(facing) + ",mount=" + low(mount)
                + ",part=" + low(side) + ",variant=" + check(variant, PosterProps.WIDE_COUNT) + "]";
    }

    /**
     * Takes no mount, and the half is written under the key part.
     */
    public static String tall(Direction facing, PosterProps.Half half, int variant) {
        return DtcDeko.MOD_ID + ":poster_tall[" + facing(facing) + ",part=" + low(half)
                + ",variant=" + check(variant, PosterProps.TALL_COUNT) + "]";
    }

    public static String pole(Direction facing, int variant) {
        // The pole variant is checked against TEAROFF_COUNT, so it accepts 0 to 51.
        return DtcDeko.MOD_ID + ":poster_pole[" + facing(facing) + ",variant="
                + check(variant, PosterProps.TEAROFF_COUNT) + "]";
    }
}
