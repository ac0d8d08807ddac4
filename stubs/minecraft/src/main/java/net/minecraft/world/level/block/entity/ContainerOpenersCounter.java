// Stand-in for net.minecraft.world.level.block.entity.ContainerOpenersCounter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Counts the players who have a container open and reports the first open and last close. */
public abstract class ContainerOpenersCounter {
    private int openCount;

    protected abstract void m_142292_(Level level, BlockPos pos, BlockState state);
    protected abstract void m_142289_(Level level, BlockPos pos, BlockState state);
    protected abstract void m_142148_(Level level, BlockPos pos, BlockState state, int oldCount, int newCount);
    protected abstract boolean m_142718_(Player player);

    public void incrementOpeners(Player player, Level level, BlockPos pos, BlockState state) {
        int old = openCount++;
        // The game's counter also sends an open game event and schedules a recheck.
        if (old == 0) m_142292_(level, pos, state);
        m_142148_(level, pos, state, old, openCount);
    }
    public void m_155452_(Player player, Level level, BlockPos pos, BlockState state) { incrementOpeners(player, level, pos, state); }

    public void decrementOpeners(Player player, Level level, BlockPos pos, BlockState state) {
        // Unlike the game's counter, this guard keeps the count from going negative, and closing
        // sends no game event.
        if (openCount == 0) return;
        int old = openCount--;
        if (openCount == 0) m_142289_(level, pos, state);
        m_142148_(level, pos, state, old, openCount);
    }
    public void m_155468_(Player player, Level level, BlockPos pos, BlockState state) { decrementOpeners(player, level, pos, state); }

    /** Re-counts (nobody can be checked for an open menu here, so the count stays as recorded). */
    public void recheckOpeners(Level level, BlockPos pos, BlockState state) { }
    public void m_155476_(Level level, BlockPos pos, BlockState state) { recheckOpeners(level, pos, state); }

    public int getOpenerCount() { return openCount; }
    public int m_155450_() { return openCount; }
}
