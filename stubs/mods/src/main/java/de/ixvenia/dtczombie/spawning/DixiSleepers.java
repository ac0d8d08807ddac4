// Stand-in for de.ixvenia.dtczombie.spawning.DixiSleepers (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.spawning;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * Sleepers in portable toilet cabins: each cabin (by position) is occupied at most once, facing
 * out of its door.
 */
public final class DixiSleepers {
    private static final Map<ServerLevel, Map<BlockPos, Direction>> OCCUPIED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DixiSleepers() {}

    /** Occupies the cabin at {@code pos}; false when it was occupied before. */
    public static boolean tryOccupy(ServerLevel level, BlockPos pos, Direction door) {
        if (level == null || pos == null || door == null) return false;
        synchronized (OCCUPIED) {
            Map<BlockPos, Direction> cabins = OCCUPIED.computeIfAbsent(level, l -> new HashMap<>());
            return cabins.putIfAbsent(pos.m_7949_(), door) == null;
        }
    }

    public static boolean occupied(ServerLevel level, BlockPos pos) {
        synchronized (OCCUPIED) {
            Map<BlockPos, Direction> cabins = OCCUPIED.get(level);
            return cabins != null && cabins.containsKey(pos);
        }
    }
}
