/*
 * Declares the block state properties that neudeko blocks share, together with the enums listing
 * the allowed values of each enum property. Each enum constant carries a lowercase id, exposed
 * through StringRepresentable as that value's name in block states. Several constants reuse one
 * property name with a different value set: four are named "style" and six are named "color".
 * Which value set applies therefore depends on which constant a block declares. NeuLoot reads some
 * of these values back by property name: the "loot" value picks the container grade, and a
 * definition's loot variant property adds its value to the loot table path and the furniture
 * profile lookup.
 */
package com.ixnovik.cities.deko.neu;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Shared block state properties of the neudeko blocks.
 */
public final class NeuProps {

    /**
     * Each EnumProperty takes its allowed values from the constants of the given enum, in
     * declaration order. The string name is the key under which the value appears in the block
     * state.
     */
    public static final EnumProperty<Kind> KIND = EnumProperty.m_61587_("kind", Kind.class);

    // loot grade of a container, read by NeuLoot.grade.
    public static final EnumProperty<Loot> LOOT = EnumProperty.m_61587_("loot", Loot.class);

    /**
     * Boolean properties have two values, so each one a block adds doubles that block's number of
     * states.
     */
    public static final BooleanProperty STACKED = BooleanProperty.m_61465_("stacked");

    public static final EnumProperty<Color> COLOR = EnumProperty.m_61587_("color", Color.class);

    public static final EnumProperty<Style> STYLE = EnumProperty.m_61587_("style", Style.class);

    /**
     * Shares the name "style" with STYLE, STYLE_DIAL_KEYPAD and STYLE_BUNKER_RADAR. A lookup by
     * name, like the one NeuLoot.variant does, returns whichever of these the block declared, so
     * code must not assume a value set from the name alone.
     */
    public static final EnumProperty<StyleOliveGrey> STYLE_OLIVE_GREY =
            EnumProperty.m_61587_("style", StyleOliveGrey.class);

    /**
     * One of six properties named "color". If a definition names "color" as its loot variant, the
     * value read from this property becomes part of the loot table path. For example, a
     * normal-grade container with the rust value would use a path ending in _rust_normal.
     */
    public static final EnumProperty<ColorOliveGrey> COLOR_OLIVE_GREY =
            EnumProperty.m_61587_("color", ColorOliveGrey.class);

    /**
     * Four "mount" properties exist. MOUNT and MOUNT_FLOOR_WALL hold the same two ids, but in
     * opposite order, so their value lists differ even though the names match.
     */
    public static final EnumProperty<Mount> MOUNT = EnumProperty.m_61587_("mount", Mount.class);

    public static final EnumProperty<StyleDialKeypad> STYLE_DIAL_KEYPAD =
            EnumProperty.m_61587_("style", StyleDialKeypad.class);

    public static final EnumProperty<ColorBlueOlive> COLOR_BLUE_OLIVE =
            EnumProperty.m_61587_("color", ColorBlueOlive.class);

    /**
     * Two properties use "height": this one offers full and half, and HEIGHT_FULL_LOW offers full
     * and low.
     */
    public static final EnumProperty<Height> HEIGHT = EnumProperty.m_61587_("height", Height.class);

    public static final BooleanProperty TORN = BooleanProperty.m_61465_("torn");

    /**
     * "shape" is shared by SHAPE, with four values, and SHAPE_FLAT_SLOPE, with three.
     */
    public static final EnumProperty<Shape> SHAPE = EnumProperty.m_61587_("shape", Shape.class);

    public static final EnumProperty<HeightFullLow> HEIGHT_FULL_LOW =
            EnumProperty.m_61587_("height", HeightFullLow.class);

    public static final EnumProperty<ColorJuteOlive> COLOR_JUTE_OLIVE =
            EnumProperty.m_61587_("color", ColorJuteOlive.class);

    public static final EnumProperty<Type> TYPE = EnumProperty.m_61587_("type", Type.class);

    /**
     * part of a multi-block arrangement, named by compass position.
     */
    public static final EnumProperty<Part> PART = EnumProperty.m_61587_("part", Part.class);

    /**
     * RUSTY and DAMAGED are independent, so a block carrying both has four combinations of them.
     */
    public static final BooleanProperty RUSTY = BooleanProperty.m_61465_("rusty");
    public static final BooleanProperty DAMAGED = BooleanProperty.m_61465_("damaged");

    public static final EnumProperty<MountWallCeiling> MOUNT_WALL_CEILING =
            EnumProperty.m_61587_("mount", MountWallCeiling.class);

    public static final EnumProperty<ShapeFlatSlope> SHAPE_FLAT_SLOPE =
            EnumProperty.m_61587_("shape", ShapeFlatSlope.class);

    public static final EnumProperty<ColorWoodlandDesert> COLOR_WOODLAND_DESERT =
            EnumProperty.m_61587_("color", ColorWoodlandDesert.class);

    public static final EnumProperty<StyleBunkerRadar> STYLE_BUNKER_RADAR =
            EnumProperty.m_61587_("style", StyleBunkerRadar.class);

    public static final EnumProperty<Status> STATUS = EnumProperty.m_61587_("status", Status.class);

    /** numbered look variant without its own name. */
    public static final IntegerProperty VARIANT = IntegerProperty.m_61631_("variant", 0, 15);

    public static final EnumProperty<MountWallPost> MOUNT_WALL_POST =
            EnumProperty.m_61587_("mount", MountWallPost.class);

    public static final EnumProperty<PartSingleTopLeft> PART_SINGLE_TOP_LEFT =
            EnumProperty.m_61587_("part", PartSingleTopLeft.class);

    /**
     * Four integer properties share the name "variant", with inclusive ranges 0..15, 0..1, 0..2
     * and 0..3. The bounds fix how many states a block gets, sixteen for the widest.
     */
    public static final IntegerProperty VARIANT_0_1 = IntegerProperty.m_61631_("variant", 0, 1);

    public static final EnumProperty<PartSingleNw> PART_SINGLE_NW =
            EnumProperty.m_61587_("part", PartSingleNw.class);

    /**
     * COUNT runs 1 to 4 inclusive and COUNT_1_3 runs 1 to 3; neither range admits zero.
     */
    public static final IntegerProperty COUNT = IntegerProperty.m_61631_("count", 1, 4);

    public static final EnumProperty<ColorOliveRed> COLOR_OLIVE_RED =
            EnumProperty.m_61587_("color", ColorOliveRed.class);

    public static final IntegerProperty COUNT_1_3 = IntegerProperty.m_61631_("count", 1, 3);

    public static final IntegerProperty VARIANT_0_3 = IntegerProperty.m_61631_("variant", 0, 3);

    public static final EnumProperty<Bag> BAG = EnumProperty.m_61587_("bag", Bag.class);

    public static final EnumProperty<MountFloorWall> MOUNT_FLOOR_WALL =
            EnumProperty.m_61587_("mount", MountFloorWall.class);

    public static final EnumProperty<Load> LOAD = EnumProperty.m_61587_("load", Load.class);

    public static final EnumProperty<Pose> POSE = EnumProperty.m_61587_("pose", Pose.class);

    public static final EnumProperty<Uniform> UNIFORM = EnumProperty.m_61587_("uniform", Uniform.class);

    public static final IntegerProperty VARIANT_0_2 = IntegerProperty.m_61631_("variant", 0, 2);

    /**
     * Value set of KIND. Ids must stay distinct within one enum, because they name the property's
     * values.
     */
    public enum Kind implements StringRepresentable {
        AMMO("ammo"),
        RATIONS("rations"),
        MEDICAL("medical"),
        GEAR("gear"),
        SUPPLIES("supplies");

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        /**
         * Returns the fixed lowercase id rather than the constant name. Renaming a constant
         * therefore leaves the serialized block state unchanged, but editing the id string changes
         * it.
         */
        @Override
        public String m_7912_() {
            return id;
        }
    }

    /**
     * NeuLoot.grade matches the ids "military" and "high_security" to grades 1 and 2. Any other
     * value, NORMAL included, falls to grade 0. Changing either of these ids would quietly turn
     * those containers into normal grade and point them at the _normal loot tables.
     */
    public enum Loot implements StringRepresentable {
        NORMAL("normal"),
        MILITARY("military"),
        HIGH_SECURITY("high_security");

        private final String id;

        Loot(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum Color implements StringRepresentable {
        OLIVE("olive"),
        SAND("sand");

        private final String id;

        Color(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum Style implements StringRepresentable {
        STEEL("steel"),
        MESH("mesh");

        private final String id;

        Style(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    /**
     * A "style" value set that holds MEDICAL alongside two colour names. It shares the ids "olive"
     * and "grey" with ColorOliveGrey, but the two are separate types used under different property
     * names.
     */
    public enum StyleOliveGrey implements StringRepresentable {
        OLIVE("olive"),
        GREY("grey"),
        MEDICAL("medical");

        private final String id;

        StyleOliveGrey(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum ColorOliveGrey implements StringRepresentable {
        OLIVE("olive"),
        GREY("grey"),
        RUST("rust"),
        WOOD("wood");

        private final String id;

        ColorOliveGrey(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    /** mounting of a deko block: on a wall or on the floor. */
    public enum Mount implements StringRepresentable {
        WALL("wall"),
        FLOOR("floor");

        private final String id;

        Mount(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum StyleDialKeypad implements StringRepresentable {
        DIAL("dial"),
        KEYPAD("keypad");

        private final String id;

        StyleDialKeypad(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum ColorBlueOlive implements StringRepresentable {
        BLUE("blue"),
        OLIVE("olive");

        private final String id;

        ColorBlueOlive(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum Height implements StringRepresentable {
        FULL("full"),
        HALF("half");

        private final String id;

        Height(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum Shape implements StringRepresentable {
        SINGLE("single"),
        STRAIGHT("straight"),
        CORNER("corner"),
        LOOSE("loose");

        private final String id;

        Shape(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum HeightFullLow implements StringRepresentable {
        FULL("full"),
        LOW("low");

        private final String id;

        HeightFullLow(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum ColorJuteOlive implements StringRepresentable {
        JUTE("jute"),
        OLIVE("olive");

        private final String id;

        ColorJuteOlive(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum Type implements StringRepresentable {
        COIL("coil"),
        COIL_POST("coil_post"),
        COIL_CUT("coil_cut"),
        FENCE("fence"),
        WALL_TOP("wall_top");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    /**
     * Eleven values: SINGLE, SINGLE_2 and nine compass ids, with C among them.
     */
    public enum Part implements StringRepresentable {
        SINGLE("single"),
        SINGLE_2("single_2"),
        NW("nw"),
        N("n"),
        NE("ne"),
        W("w"),
        C("c"),
        E("e"),
        SW("sw"),
        S("s"),
        SE("se");

        private final String id;

        Part(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum MountWallCeiling implements StringRepresentable {
        WALL("wall"),
        CEILING("ceiling");

        private final String id;

        MountWallCeiling(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum ShapeFlatSlope implements StringRepresentable {
        FLAT("flat"),
        SLOPE("slope"),
        WALL("wall");

        private final String id;

        ShapeFlatSlope(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum ColorWoodlandDesert implements StringRepresentable {
        WOODLAND("woodland"),
        DESERT("desert");

        private final String id;

        ColorWoodlandDesert(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum StyleBunkerRadar implements StringRepresentable {
        BUNKER("bunker"),
        RADAR("radar"),
        POWER("power");

        private final String id;

        StyleBunkerRadar(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum Status implements StringRepresentable {
        LOCKED("locked"),
        OPEN("open"),
        BROKEN("broken");

        private final String id;

        Status(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    /** mounting on a wall or on a post. */
    public enum MountWallPost implements StringRepresentable {
        WALL("wall"),
        POST("post");

        private final String id;

        MountWallPost(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    /**
     * Five values, SINGLE plus four corners. PartSingleNw also has five values but names the
     * corners by compass id, so the two are not interchangeable under the shared name "part".
     */
    public enum PartSingleTopLeft implements StringRepresentable {
        SINGLE("single"),
        TOP_LEFT("top_left"),
        TOP_RIGHT("top_right"),
        BOTTOM_LEFT("bottom_left"),
        BOTTOM_RIGHT("bottom_right");

        private final String id;

        PartSingleTopLeft(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum PartSingleNw implements StringRepresentable {
        SINGLE("single"),
        NW("nw"),
        NE("ne"),
        SW("sw"),
        SE("se");

        private final String id;

        PartSingleNw(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum ColorOliveRed implements StringRepresentable {
        OLIVE("olive"),
        RED("red"),
        SAND("sand");

        private final String id;

        ColorOliveRed(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    /**
     * Bag and Load both contain a constant with the id "empty". Because they are separate enums,
     * their values cannot be swapped even though the ids match.
     */
    public enum Bag implements StringRepresentable {
        SALINE("saline"),
        BLOOD("blood"),
        EMPTY("empty");

        private final String id;

        Bag(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum MountFloorWall implements StringRepresentable {
        FLOOR("floor"),
        WALL("wall");

        private final String id;

        MountFloorWall(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum Load implements StringRepresentable {
        CLOTHES("clothes"),
        EMPTY("empty");

        private final String id;

        Load(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    public enum Pose implements StringRepresentable {
        LYING("lying"),
        SITTING("sitting");

        private final String id;

        Pose(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    /**
     * Overlaps ColorWoodlandDesert in "woodland" and "desert", adds "dark", and lives under its
     * own property name "uniform".
     */
    public enum Uniform implements StringRepresentable {
        WOODLAND("woodland"),
        DESERT("desert"),
        DARK("dark");

        private final String id;

        Uniform(String id) {
            this.id = id;
        }

        @Override
        public String m_7912_() {
            return id;
        }
    }

    /**
     * The private constructor means the class only holds static constants and is never
     * instantiated.
     */
    private NeuProps() {
    }
}
