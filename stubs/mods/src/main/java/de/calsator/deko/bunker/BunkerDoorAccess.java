// Stand-in for de.calsator.deko.bunker.BunkerDoorAccess (outside code that cannot be had here); members as the pack calls them.
package de.calsator.deko.bunker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Guards on toggling bunker doors: a toggle is allowed only when every registered guard allows it. */
public final class BunkerDoorAccess {
    private static final Map<String, BiPredicate<ServerLevel, BlockPos>> GUARDS = new LinkedHashMap<>();

    private BunkerDoorAccess() {}

    public static synchronized void registerToggleGuard(String id, BiPredicate<ServerLevel, BlockPos> guard) {
        GUARDS.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(guard, "guard"));
    }

    public static boolean mayToggle(ServerLevel level, BlockPos pos) {
        List<BiPredicate<ServerLevel, BlockPos>> guards;
        synchronized (BunkerDoorAccess.class) {
            guards = List.copyOf(GUARDS.values());
        }
        for (BiPredicate<ServerLevel, BlockPos> guard : guards) {
            if (!guard.test(level, pos)) return false;
        }
        return true;
    }
}
