/*
 * Defines the variant counts and block-state properties shared by the poster blocks: one integer
 * variant property per poster kind, the mount, side and half enums, and counts derived from them.
 * Each variant property is named variant and runs from 0 to its count minus 1, while SIDE and HALF
 * share the name part.
 */
package com.ixnovik.cities.deko;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class PosterProps {
    private PosterProps() {
    }

    public static final int SHEET_COUNT = 56;
    public static final int TEAROFF_COUNT = 52;
    public static final int WIDE_COUNT = 50;
    public static final int TALL_COUNT = 50;

    public enum Mount implements DekoProps.Named {WALL, FENCE, BOARD}

    public enum Side implements DekoProps.Named {LEFT, RIGHT}

    public enum Half implements DekoProps.Named {LOWER, UPPER}

    /**
     * SHEET_COUNT 56 gives the range 0 to 55, so changing a count changes which state values
     * exist.
     */
    public static final IntegerProperty SHEET_VARIANT = IntegerProperty.m_61631_("variant", 0, SHEET_COUNT - 1);

    public static final IntegerProperty TEAROFF_VARIANT = IntegerProperty.m_61631_("variant", 0, TEAROFF_COUNT - 1);

    public static final IntegerProperty WIDE_VARIANT = IntegerProperty.m_61631_("variant", 0, WIDE_COUNT - 1);

    public static final IntegerProperty TALL_VARIANT = IntegerProperty.m_61631_("variant", 0, TALL_COUNT - 1);

    public static final EnumProperty<Mount> MOUNT = EnumProperty.m_61587_("mount", Mount.class);

    /**
     * Carries the same name as MOUNT but allows only WALL and FENCE, leaving out BOARD.
     */
    public static final EnumProperty<Mount> MOUNT_FLAT = EnumProperty.m_61598_("mount", Mount.class, Mount.WALL, Mount.FENCE);

    public static final EnumProperty<Side> SIDE = EnumProperty.m_61587_("part", Side.class);

    public static final EnumProperty<Half> HALF = EnumProperty.m_61587_("part", Half.class);

    /**
     * Both values work out to 50: 52 minus 2 here, and 56 minus 6 below.
     */
    public static final int TEAROFF_EGGS = TEAROFF_COUNT - 2;
    public static final int SHEET_EGGS = SHEET_COUNT - 6;
}
