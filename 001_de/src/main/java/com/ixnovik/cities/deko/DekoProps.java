/*
 * Declares the block-state properties and value enums used by the deco item variants and the state
 * id builders. The integer properties fix the inclusive ranges that DekoItems loops over and
 * DekoStateIds checks against, and each enum serialises through Named as its lowercase constant
 * name.
 */
package com.ixnovik.cities.deko;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Block-Eigenschaften der Stadtdeko.
 */
public final class DekoProps {
    private DekoProps() {
    }

    /**
     * Several properties share the state name variant but have different ranges, for example 0 to
     * 15 for wall decals and 0 to 5 for ceiling decals. The name is what appears in state strings.
     */
    public static final IntegerProperty WALL_DECAL_VARIANT = IntegerProperty.m_61631_("variant", 0, 15);
    public static final IntegerProperty CEILING_DECAL_VARIANT = IntegerProperty.m_61631_("variant", 0, 5);
    public static final IntegerProperty FLOOR_DECAL_VARIANT = IntegerProperty.m_61631_("variant", 0, 11);

    public static final IntegerProperty NOTE_VARIANT = IntegerProperty.m_61631_("variant", 0, 63);
    public static final IntegerProperty PHOTO_VARIANT = IntegerProperty.m_61631_("variant", 0, 11);
    public static final IntegerProperty CALENDAR_VARIANT = IntegerProperty.m_61631_("variant", 0, 3);
    public static final IntegerProperty DRAWING_VARIANT = IntegerProperty.m_61631_("variant", 0, 7);
    public static final IntegerProperty DOORBELL_VARIANT = IntegerProperty.m_61631_("variant", 0, 7);
    /**
     * The only range here that starts at 1, so house numbers have no value 0.
     */
    public static final IntegerProperty HOUSE_NUMBER = IntegerProperty.m_61631_("number", 1, 32);

    /**
     * In the code shown, ATTACH appears only in the note state id; DekoItems emits no item
     * variants for it.
     */
    public static final EnumProperty<Attach> ATTACH = EnumProperty.m_61587_("attach", Attach.class);
    public static final EnumProperty<Tilt> TILT = EnumProperty.m_61587_("tilt", Tilt.class);
    public static final EnumProperty<TapeKind> TAPE_KIND = EnumProperty.m_61587_("kind", TapeKind.class);
    public static final EnumProperty<TapeShape> TAPE_SHAPE = EnumProperty.m_61587_("shape", TapeShape.class);
    /**
     * GUTTER_SHAPE and TAPE_SHAPE both serialise under shape, and LAUNDRY under variant, like the
     * integer variants.
     */
    public static final EnumProperty<GutterShape> GUTTER_SHAPE = EnumProperty.m_61587_("shape", GutterShape.class);
    public static final EnumProperty<PipePart> PIPE_PART = EnumProperty.m_61587_("part", PipePart.class);
    public static final EnumProperty<PipeMaterial> MATERIAL = EnumProperty.m_61587_("material", PipeMaterial.class);

    public static final BooleanProperty TORN = BooleanProperty.m_61465_("torn");
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");
    public static final BooleanProperty BROKEN = BooleanProperty.m_61465_("broken");

    public static final EnumProperty<SofaColor> SOFA_COLOR = EnumProperty.m_61587_("color", SofaColor.class);
    public static final EnumProperty<Laundry> LAUNDRY = EnumProperty.m_61587_("variant", Laundry.class);

    /**
     * Every enum already has name(), so implementing this interface needs no code. The default
     * lowercases that name with Locale.ROOT so the result does not depend on the default locale;
     * for example, OUTLET_LEFT becomes outlet_left.
     */
    public interface Named extends StringRepresentable {
        String name();

        @Override
        default String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Befestigungsart. */
    public enum Attach implements Named {
        WALL, FLOOR, TABLE
    }

    public enum Tilt implements Named {
        /**
         * Constant names feed into item translation keys and state ids, so renaming a constant
         * changes both.
         */
        STRAIGHT, CROOKED, BROKEN
    }

    public enum TapeKind implements Named {
        POLICE, QUARANTINE, CONSTRUCTION
    }

    public enum TapeShape implements Named {
        HORIZONTAL, CROSS
    }
    public enum GutterShape implements Named {
        STRAIGHT, END_LEFT, END_RIGHT, OUTLET, OUTLET_LEFT, OUTLET_RIGHT
    }

    public enum PipePart implements Named {
        TOP, MIDDLE, BOTTOM, SHOE
    }

    public enum PipeMaterial implements Named {
        ZINC, COPPER, RUSTY
    }

    public enum SofaColor implements Named {
        BROWN, GREEN, RED, GREY
    }

    public enum Laundry implements Named {
        ROPE, SHIRT, TROUSERS, TOWEL, SHEET, SOCKS
    }
}
