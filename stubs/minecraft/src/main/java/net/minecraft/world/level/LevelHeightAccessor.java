// Stand-in for net.minecraft.world.level.LevelHeightAccessor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** The vertical extent of a level: minimum y and height (both multiples of 16). */
public interface LevelHeightAccessor {
    /** getHeight. */
    int m_141928_();
    /** getMinBuildHeight. */
    int m_141937_();

    default int getHeight() { return m_141928_(); }
    default int getMinBuildHeight() { return m_141937_(); }
    default int getMinY() { return m_141937_(); }
    /** Exclusive top. */
    default int getMaxBuildHeight() { return m_141937_() + m_141928_(); }
    default int m_151558_() { return getMaxBuildHeight(); }
    /** Newer name: the highest y a block can have (inclusive). */
    default int getMaxY() { return getMaxBuildHeight() - 1; }
    default int getSectionsCount() { return getMaxSection() - getMinSection(); }
    default int m_151559_() { return getSectionsCount(); }
    default int getMinSection() { return SectionPos.blockToSectionCoord(m_141937_()); }
    default int m_151560_() { return getMinSection(); }
    default int getMaxSection() { return SectionPos.blockToSectionCoord(getMaxBuildHeight() - 1) + 1; }
    default int m_151561_() { return getMaxSection(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean m_151570_(BlockPos pos) { return isOutsideBuildHeight(pos); }
    default boolean m_151562_(BlockPos pos) { return isOutsideBuildHeight(pos); }
    default boolean isOutsideBuildHeight(int y) { return y < m_141937_() || y >= getMaxBuildHeight(); }
    default boolean m_151562_(int y) { return isOutsideBuildHeight(y); }
    default boolean m_151570_(int y) { return isOutsideBuildHeight(y); }
    default int getSectionIndex(int y) { return getSectionIndexFromSectionY(SectionPos.blockToSectionCoord(y)); }
    default int m_151564_(int y) { return getSectionIndex(y); }
    default int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSection(); }
    default int m_151566_(int sectionY) { return getSectionIndexFromSectionY(sectionY); }
    default int getSectionYFromSectionIndex(int index) { return index + getMinSection(); }
    default int m_151568_(int index) { return getSectionYFromSectionIndex(index); }

    static LevelHeightAccessor create(int minY, int height) {
        return new LevelHeightAccessor() {
            @Override public int m_141928_() { return height; }
            @Override public int m_141937_() { return minY; }
        };
    }
    static LevelHeightAccessor m_186487_(int minY, int height) { return create(minY, height); }
}
