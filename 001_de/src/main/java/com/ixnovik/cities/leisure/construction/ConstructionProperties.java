package com.ixnovik.cities.leisure.construction;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Shared blockstate properties of the construction blocks. */
public final class ConstructionProperties {

    /** Which half of a two-block assembly a block is. */
    public static final EnumProperty<DoubleBlockHalf> PART = EnumProperty.m_61587_("part", DoubleBlockHalf.class);
    /** Which axis a block runs along. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
    /** Whether a door or lid is open. */
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
    /** Stacked height of a block, in layers. */
    public static final IntegerProperty LAYERS = BlockStateProperties.f_61417_;
    /** What, if anything, hangs on a fence. */
    public static final EnumProperty<FenceCover> COVER = EnumProperty.m_61587_("cover", FenceCover.class);
    /** Which slice of a multi-block sign this is. */
    public static final IntegerProperty SIGN_PART = IntegerProperty.m_61631_("part", 0, 8);
    /** What the barrow has in it. */
    public static final EnumProperty<BarrowFill> FILL = EnumProperty.m_61587_("fill", BarrowFill.class);
    /** What a builder's pallet carries. */
    public static final EnumProperty<PalletLoad> LOAD = EnumProperty.m_61587_("load", PalletLoad.class);
    /** Which quarter of a stockpile heap this block is. */
    public static final IntegerProperty QUARTER = IntegerProperty.m_61631_("quarter", 0, 3);
    /** What a stockpile heap is made of. */
    public static final EnumProperty<PileMaterial> MATERIAL = EnumProperty.m_61587_("material", PileMaterial.class);
    /** Which piece of an excavator this is. */
    public static final EnumProperty<ExcavatorPart> EXCAVATOR_PART = EnumProperty.m_61587_("part", ExcavatorPart.class);

    private ConstructionProperties() {
    }

    /**
     * Each name is the value string this property stores in the blockstate, so renaming one
     * changes how saved blocks and blockstate files refer to it.
     */
    public enum FenceCover implements StringRepresentable {
        NONE("none"),
        GREEN("green"),
        BANNER("banner");

        private final String name;

        FenceCover(final String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    public enum BarrowFill implements StringRepresentable {
        EMPTY("empty"),
        SAND("sand"),
        BRICKS("bricks"),
        RUBBLE("rubble");

        private final String name;

        BarrowFill(final String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    public enum PalletLoad implements StringRepresentable {
        BRICKS("bricks"),
        CEMENT("cement"),
        BLOCKS("blocks"),
        PIPES("pipes"),
        WRAPPED("wrapped");

        private final String name;

        PalletLoad(final String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    public enum PileMaterial implements StringRepresentable {
        SAND("sand"),
        GRAVEL("gravel"),
        RUBBLE("rubble");

        private final String name;

        PileMaterial(final String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    public enum ExcavatorPart implements StringRepresentable {
        /**
         * Offsets are counted from BODY at (0, 0). For example, BOOM at (1, 1) sits one block
         * ahead of the body and one up, and CANOPY sits directly above it.
         */
        FRONT("front", 1, 0),
        BODY("body", 0, 0),
        REAR("rear", -1, 0),
        BOOM("boom", 1, 1),
        CANOPY("canopy", 0, 1);

        private final String name;
        /** Offset of this part from the body, in blocks forward and up. */
        public final int forward;
        /**
         * Blocks above the body: 0 for the three ground pieces and 1 for BOOM and CANOPY.
         */
        public final int up;

        ExcavatorPart(final String name, final int forward, final int up) {
            this.name = name;
            this.forward = forward;
            this.up = up;
        }

        @Override
        public String m_7912_() {
            return name;
        }
    }

    /** Turns the block's rotation axis to match the rotation. */
    public static BlockState rotateAxis(final BlockState state, final Rotation rotation) {
        // Only quarter turns swap the horizontal axis. A half turn maps an axis onto itself.
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            final Direction.Axis axis = state.m_61143_(AXIS);

            // X becomes Z and every other axis becomes X.
            return state.m_61124_(AXIS, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }

        // NONE and CLOCKWISE_180 leave the axis as it is.
        return state;
    }
}
