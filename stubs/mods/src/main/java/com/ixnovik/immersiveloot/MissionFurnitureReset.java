// Stand-in for com.ixnovik.immersiveloot.MissionFurnitureReset (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.immersiveloot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Mission furniture reset: while a mission area is reset, furniture inventories in its box are
 * suspended (not reset by the loot reset). The returned callback ends the suspension; it is told
 * whether the area was restored.
 */
public final class MissionFurnitureReset {
    /** A suspended box of one level. */
    public record Suspension(ServerLevel level, BlockPos min, BlockPos max) {}

    private static final List<Suspension> ACTIVE = new ArrayList<>();

    private MissionFurnitureReset() {}

    public static Consumer<Boolean> suspend(ServerLevel level, BlockPos min, BlockPos max) {
        Suspension suspension = new Suspension(level, min.m_7949_(), max.m_7949_());
        synchronized (ACTIVE) {
            ACTIVE.add(suspension);
        }
        return restored -> {
            synchronized (ACTIVE) {
                ACTIVE.remove(suspension);
            }
        };
    }

    /** Whether the position lies in a suspended box of the level. */
    public static boolean suspended(ServerLevel level, BlockPos pos) {
        synchronized (ACTIVE) {
            for (Suspension s : ACTIVE) {
                if (s.level() == level && pos.m_123341_() >= s.min().m_123341_() && pos.m_123341_() <= s.max().m_123341_()
                        && pos.m_123342_() >= s.min().m_123342_() && pos.m_123342_() <= s.max().m_123342_()
                        && pos.m_123343_() >= s.min().m_123343_() && pos.m_123343_() <= s.max().m_123343_()) {
                    return true;
                }
            }
            return false;
        }
    }
}
