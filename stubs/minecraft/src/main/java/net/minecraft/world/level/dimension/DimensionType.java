// Stand-in for net.minecraft.world.level.dimension.DimensionType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;
import net.minecraft.resources.ResourceLocation;

/** The fixed properties of a dimension: height range, sky, ceiling, time and scale. */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
        double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height, int logicalHeight,
        ResourceLocation effectsLocation, float ambientLight) {
    /**
     * Unlike the game's DimensionType, this record has no infiniburn tag or monster settings
     * component.
     */
    public static final int BITS_FOR_Y = 12;
    public static final int MIN_HEIGHT = 16;
    public static final int Y_SIZE = (1 << BITS_FOR_Y) - 32;
    public static final int MAX_Y = (Y_SIZE >> 1) - 1;
    public static final int MIN_Y = MAX_Y - Y_SIZE + 1;
    public static final int f_156649_ = BITS_FOR_Y;
    public static final int f_156651_ = MAX_Y;
    public static final int f_156653_ = MIN_Y;

    public DimensionType {
        if (height < MIN_HEIGHT) throw new IllegalStateException("height has to be at least 16");
        if (minY + height > MAX_Y + 1) throw new IllegalStateException("min_y + height cannot be higher than: " + (MAX_Y + 1));
        if (logicalHeight > height) throw new IllegalStateException("logical_height cannot be higher than height");
        if (height % 16 != 0) throw new IllegalStateException("height has to be multiple of 16");
        if (minY % 16 != 0) throw new IllegalStateException("min_y has to be a multiple of 16");
    }

    public OptionalLong f_63854_() { return fixedTime; }
    public boolean f_223549_() { return hasSkyLight; }
    public boolean f_63856_() { return hasCeiling; }
    public boolean f_63857_() { return ultraWarm; }
    public boolean f_63858_() { return natural; }
    public double f_63859_() { return coordinateScale; }
    public int f_156647_() { return minY; }
    public int f_156648_() { return height; }
    public int f_63865_() { return logicalHeight; }
    public ResourceLocation f_63837_() { return effectsLocation; }
    public float f_63838_() { return ambientLight; }

    public boolean hasFixedTime() { return fixedTime.isPresent(); }
    public boolean m_63967_() { return hasFixedTime(); }

    /** The sun angle (0..1) at a day time. */
    public float timeOfDay(long dayTime) {
        double d = (fixedTime.orElse(dayTime) / 24000.0 - 0.25) % 1.0;
        if (d < 0) d += 1.0;
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) ((d * 2.0 + e) / 3.0);
    }
    public float m_63904_(long dayTime) { return timeOfDay(dayTime); }

    /** How much farther apart positions are in the target dimension. */
    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale / to.coordinateScale;
    }
    public static double m_63908_(DimensionType from, DimensionType to) { return getTeleportationScale(from, to); }
}
