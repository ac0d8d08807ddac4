// Stand-in for de.calsator.neofab.neoforge.common.CommonHooks (outside code that cannot be had here); members as the pack calls them.
package de.calsator.neofab.neoforge.common;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Common hooks of the port layer; {@code TOD} holds the game time of each entity's recorded death. */
public final class CommonHooks {
    public static final Map<UUID, Long> TOD = new ConcurrentHashMap<>();

    private CommonHooks() {}

    public static void died(UUID entity, long gameTime) {
        TOD.put(entity, gameTime);
    }

    public static Long deathTime(UUID entity) {
        return TOD.get(entity);
    }
}
