/*
 * Builds state strings for setblock-style commands from typed arguments, of the form
 * b7_cities:house_number[facing=...,number=12]. Each public builder joins a facing part,
 * range-checked numbers and lowercase enum names, then wraps them with id(). Out-of-range numbers
 * and non-horizontal directions raise IllegalArgumentException instead of producing a string.
 */
package com.ixnovik.cities.deko;

import java.util.Locale;

import net.minecraft.core.Direction;

/**
 * Fertige Zustands-Ids für {@code /setblock} &amp; Co.
 */
public final class DekoStateIds {
    private DekoStateIds() {
    }

    /**
     * Wraps a comma-separated state list in the namespaced block id; for example, id("note",
     * "attach=wall") gives b7_cities:note[attach=wall]. No escaping or validation happens here.
     */
    private static String id(String block, String state) {
        return "b7_cities:" + block + "[" + state + "]";
    }

    /**
     * Throws for any direction that fails the horizontal-axis check. Each builder calls this first
     * in its concatenation, so a bad facing is rejected before any other argument is checked.
     */
    private static String facing(Direction direction) {
        if (!direction.m_122434_().m_122479_()) {
            throw new IllegalArgumentException("facing must be horizontal: " + direction);
        }
        return "facing=" + direction.m_122433_();
    }

    /**
     * Matches the lowercasing in DekoProps.Named, so the text equals the serialised property
     * value; a null value throws NullPointerException.
     */
    private static String low(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /** Klemmt nicht, sondern wirft bei Werten außerhalb der Grenzen. */
    private static int check(int value, int min, int max, String what) {
        // Bounds are inclusive: check(15, 0, 15, "variant") returns 15, while 16 throws with the
        // message variant out of range 0..15: 16.
        if (value < min || value > max) {
            throw new IllegalArgumentException(what + " out of range " + min + ".." + max + ": " + value);
        }
        return value;
    }

    /**
     * Each range below repeats the one declared in DekoProps, so a change to a property's range
     * needs the same change here.
     */
    public static String wallDecal(Direction facing, int variant) {
        return id("wall_decal", facing(facing) + ",variant=" + check(variant, 0, 15, "variant"));
    }

    public static String ceilingDecal(Direction facing, int variant) {
        return id("ceiling_decal", facing(facing) + ",variant=" + check(variant, 0, 5, "variant"));
    }

    public static String floorDecal(Direction facing, int variant) {
        return id("floor_decal", facing(facing) + ",variant=" + check(variant, 0, 11, "variant"));
    }

    public static String note(Direction facing, DekoProps.Attach attach, int variant) {
        return id("note", facing(facing) + ",attach=" + low(attach)
                + ",variant=" + check(variant, 0, 63, "variant"));
    }

    public static String photoFrame(Direction facing, int variant, DekoProps.Tilt tilt) {
        return id("photo_frame", facing(facing) + ",variant=" + check(variant, 0, 11, "variant")
                + ",tilt=" + low(tilt));
    }

    /**
     * The argument is called month but is checked and written as variant, limited to 0 to 3.
     */
    public static String wallCalendar(Direction facing, int month) {
        return id("wall_calendar", facing(facing) + ",variant=" + check(month, 0, 3, "variant"));
    }

    public static String childDrawing(Direction facing, int variant) {
        return id("child_drawing", facing(facing) + ",variant=" + check(variant, 0, 7, "variant"));
    }

    public static String barrierTape(Direction facing, DekoProps.TapeKind kind, DekoProps.TapeShape shape) {
        return id("barrier_tape", facing(facing) + ",kind=" + low(kind)
                + ",shape=" + low(shape));
    }

    /**
     * Booleans are appended as true or false with no check.
     */
    public static String plasticSheeting(Direction facing, boolean torn) {
        return id("plastic_sheeting", facing(facing) + ",torn=" + torn);
    }

    public static String gutter(Direction facing, DekoProps.GutterShape shape,
                                DekoProps.PipeMaterial material) {
        return id("gutter", facing(facing) + ",shape=" + low(shape)
                + ",material=" + low(material));
    }

    public static String downpipe(Direction facing, DekoProps.PipePart part,
                                  DekoProps.PipeMaterial material) {
        return id("downpipe", facing(facing) + ",part=" + low(part)
                + ",material=" + low(material));
    }

    public static String doorbellPlate(Direction facing, int variant) {
        return id("doorbell_plate", facing(facing) + ",variant=" + check(variant, 0, 7, "variant"));
    }

    public static String houseNumber(Direction facing, int number) {
        return id("house_number", facing(facing) + ",number=" + check(number, 1, 32, "number"));
    }

    public static String wallLamp(Direction facing, boolean lit, boolean broken) {
        return id("wall_lamp", facing(facing) + ",lit=" + lit + ",broken=" + broken);
    }

    /**
     * half comes from the boolean: true writes upper and false writes lower.
     */
    public static String barricadeSofa(Direction facing, boolean upper, DekoProps.SofaColor color) {
        return id("barricade_sofa", facing(facing) + ",half=" + (upper ? "upper" : "lower")
                + ",color=" + low(color));
    }

    public static String clothesline(Direction facing, DekoProps.Laundry variant) {
        return id("clothesline", facing(facing) + ",variant=" + low(variant));
    }
}
