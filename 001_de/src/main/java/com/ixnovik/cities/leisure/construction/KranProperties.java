/*
 * Holds the enum-valued state properties of the construction kit and the enums behind them. Each
 * enum constant carries a lowercase string that m_7912_ returns. Each EnumProperty is made with
 * m_61587_ under a name: variant for NOTICE, part for CABIN_PART, kind for TOOL.
 */
package com.ixnovik.cities.leisure.construction;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** State vocabulary for the site kit. */
public final class KranProperties {

    private KranProperties() {
    }

    /** Which quarter of the cabin a block is: front or rear, lower or upper. */
    public enum CabinPart implements StringRepresentable {
        FRONT_LOWER("front_lower"),
        FRONT_UPPER("front_upper"),
        REAR_LOWER("rear_lower"),
        REAR_UPPER("rear_upper");

        private final String name;

        CabinPart(String name) {
            this.name = name;
        }

        /**
         * front() and lower() split the four parts into two yes/no questions; e.g. REAR_LOWER
         * gives front() false and lower() true.
         */
        public boolean front() {
            return this == FRONT_LOWER || this == FRONT_UPPER;
        }

        public boolean lower() {
            return this == FRONT_LOWER || this == REAR_LOWER;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    /** The tool variants. */
    public enum ToolKind implements StringRepresentable {
        DRILL("drill"),
        HAMMER("hammer"),
        SAW("saw"),
        LEVEL("level"),
        TROWEL("trowel"),
        SHOVEL("shovel"),
        PICKAXE("pickaxe");

        private final String name;

        ToolKind(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    /** The notice shown on a fence notice. */
    public static final EnumProperty<NoticeKind> NOTICE =
            EnumProperty.m_61587_("variant", NoticeKind.class);

    /** The site notices. */
    public enum NoticeKind implements StringRepresentable {
        /**
         * FenceNoticeBlock uses KEEP_OUT as its default notice.
         */
        KEEP_OUT("keep_out"),
        PPE("ppe"),
        EXIT("exit"),
        SPEED("speed"),
        OFFICE("office"),
        FIRST_AID("first_aid");

        private final String name;

        NoticeKind(String name) {
            this.name = name;
        }

        @Override
        public String m_7912_() {
            return this.name;
        }
    }

    public static final EnumProperty<CabinPart> CABIN_PART =
            EnumProperty.m_61587_("part", CabinPart.class);
    public static final EnumProperty<ToolKind> TOOL = EnumProperty.m_61587_("kind", ToolKind.class);
}
