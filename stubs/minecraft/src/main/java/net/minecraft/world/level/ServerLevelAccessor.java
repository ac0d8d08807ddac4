// Stand-in for net.minecraft.world.level.ServerLevelAccessor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A level accessor that belongs to a server level. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();

    default ServerLevel getLevel() { return m_6018_(); }
}
