// Stand-in for net.minecraft.world.level.storage.WritableLevelData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** Level data whose spawn can be set. */
public interface WritableLevelData extends LevelData {
    void m_6395_(int x);
    void m_6397_(int y);
    void m_6400_(int z);
    void m_7113_(float angle);

    default void setXSpawn(int x) { m_6395_(x); }
    default void setYSpawn(int y) { m_6397_(y); }
    default void setZSpawn(int z) { m_6400_(z); }
    default void setSpawnAngle(float angle) { m_7113_(angle); }
    default void setSpawn(BlockPos pos, float angle) {
        setXSpawn(pos.getX());
        setYSpawn(pos.getY());
        setZSpawn(pos.getZ());
        setSpawnAngle(angle);
    }
    default void m_7250_(BlockPos pos, float angle) { setSpawn(pos, angle); }
}
