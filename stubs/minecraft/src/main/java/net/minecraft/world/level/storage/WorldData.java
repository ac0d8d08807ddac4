// Stand-in for net.minecraft.world.level.storage.WorldData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Lifecycle;
import net.minecraft.world.level.WorldDataConfiguration;

/** What a save knows about its world as a whole. */
public interface WorldData {
    WorldDataConfiguration m_7513_();
    void m_247633_(WorldDataConfiguration config);
    Lifecycle m_5754_();
    ServerLevelData m_5996_();
    /** worldGenOptions */
    net.minecraft.world.level.levelgen.WorldOptions m_246337_();

    default WorldDataConfiguration getDataConfiguration() { return m_7513_(); }
    default void setDataConfiguration(WorldDataConfiguration config) { m_247633_(config); }
    default Lifecycle worldGenSettingsLifecycle() { return m_5754_(); }
    default ServerLevelData overworldData() { return m_5996_(); }
}
