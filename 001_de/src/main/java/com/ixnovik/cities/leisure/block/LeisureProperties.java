package com.ixnovik.cities.leisure.block;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Shared block-state properties for the leisure content. */
public final class LeisureProperties {

    /** Play colour alongside its serialized name. */
    public enum PlayColor implements StringRepresentable {
        /**
         * Each string is this colour's serialized value, so renaming one changes the value stored
         * in block states.
         */
        RED("red"), YELLOW("yellow"), BLUE("blue"), GREEN("green");

        private final String name;

        PlayColor(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    /** Piece of a slide, ordered top → bottom, then the end piece. */
    public enum SlidePart implements StringRepresentable {
        /**
         * Declared in the order the enum's own comment gives: top, middle, bottom, then end.
         */
        TOP("top"), MIDDLE("middle"), BOTTOM("bottom"), END("end");

        private final String name;

        SlidePart(String name) {
            this.name = name;
        }

        /**
         * True for every piece except the {@code END} piece.
         */
        public boolean sloped() {
            return this != END;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    /** Rocker figure. */
    public enum RiderFigure implements StringRepresentable {
        HORSE("horse"), DUCK("duck"), MOTORBIKE("motorbike");

        private final String name;

        RiderFigure(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    /** Part of a column, ordered bottom → top. */
    public enum ColumnPart implements StringRepresentable {
        BOTTOM("bottom"), MIDDLE("middle"), TOP("top");

        private final String name;

        ColumnPart(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    /** Which half of the two-wide notice board a piece is. */
    public enum BoardPart implements StringRepresentable {
        LEFT("left"), RIGHT("right");

        private final String name;

        BoardPart(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    public static final EnumProperty<PlayColor> COLOR =
        EnumProperty.m_61587_("color", PlayColor.class);

    /**
     * SLIDE_PART, COLUMN_PART, BOARD_PART and TILE all use the name "part", so one block can
     * register at most one of them.
     */
    public static final EnumProperty<SlidePart> SLIDE_PART =
        EnumProperty.m_61587_("part", SlidePart.class);

    /**
     * FIGURE, COLUMN_VARIANT, POSTER, POLE_POSTER and ARROW all use the name "variant", so one
     * block can register at most one of them.
     */
    public static final EnumProperty<RiderFigure> FIGURE =
        EnumProperty.m_61587_("variant", RiderFigure.class);

    public static final EnumProperty<ColumnPart> COLUMN_PART =
        EnumProperty.m_61587_("part", ColumnPart.class);

    /** Visual variant of a column. */
    public static final IntegerProperty COLUMN_VARIANT =
        IntegerProperty.m_61631_("variant", 0, 7);

    public static final EnumProperty<BoardPart> BOARD_PART =
        EnumProperty.m_61587_("part", BoardPart.class);

    /** Tile index, 0-7. */
    public static final IntegerProperty TILE =
        IntegerProperty.m_61631_("part", 0, 7);

    /** Hash-assigned poster variant, 0-15. */
    public static final IntegerProperty POSTER =
        IntegerProperty.m_61631_("variant", 0, 15);

    /** Hash-assigned pole poster variant, 0-7. */
    public static final IntegerProperty POLE_POSTER =
        IntegerProperty.m_61631_("variant", 0, 7);

    /**
     * Three values, 0 to 2.
     */
    public static final IntegerProperty ARROW =
        IntegerProperty.m_61631_("variant", 0, 2);

    /** Set while the block is carrying something; cleared on a short timer. */
    public static final BooleanProperty IN_USE =
        BooleanProperty.m_61465_("in_use");

    /** Pivot position, 2-4. */
    public static final IntegerProperty PIVOT =
        IntegerProperty.m_61631_("pivot", 2, 4);

    /**
     * Holds only true or false, independent of the other properties.
     */
    public static final BooleanProperty TIPPED =
        BooleanProperty.m_61465_("tipped");

    /** Quantised turn angle, 0-11. */
    public static final IntegerProperty TURN =
        IntegerProperty.m_61631_("turn", 0, 11);

    /**
     * Holder for shared constants only; never instantiated.
     */
    private LeisureProperties() {
    }
}
