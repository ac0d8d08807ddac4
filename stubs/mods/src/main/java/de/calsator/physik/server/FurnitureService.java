// Stand-in for de.calsator.physik.server.FurnitureService (outside code that cannot be had here); members as the pack calls them.
package de.calsator.physik.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Physics of furniture that can be pushed or knocked over: mass and state per position. */
public final class FurnitureService {
    /** A furniture piece: its position, mass in kilograms and whether it lies toppled. */
    public record Info(BlockPos pos, float mass, boolean toppled) {}

    private static final Map<ServerLevel, Map<BlockPos, Info>> PIECES = Collections.synchronizedMap(new WeakHashMap<>());

    private FurnitureService() {}

    public static void place(ServerLevel level, BlockPos pos, float mass) {
        synchronized (PIECES) {
            PIECES.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(), new Info(pos.immutable(), mass, false));
        }
    }

    public static void topple(ServerLevel level, BlockPos pos) {
        Info info = info(level, pos);
        if (info == null) return;
        synchronized (PIECES) {
            PIECES.get(level).put(info.pos(), new Info(info.pos(), info.mass(), true));
        }
    }

    /** The piece at the position, or null. */
    public static Info info(ServerLevel level, BlockPos pos) {
        if (pos == null) return null;
        synchronized (PIECES) {
            Map<BlockPos, Info> pieces = PIECES.get(level);
            return pieces == null ? null : pieces.get(pos);
        }
    }
}
