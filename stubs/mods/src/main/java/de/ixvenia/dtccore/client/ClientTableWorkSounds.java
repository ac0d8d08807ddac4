// Stand-in for de.ixvenia.dtccore.client.ClientTableWorkSounds (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/**
 * Work sounds of crafting tables in use, one loop per table position, kept for the level they
 * started in ({@code observedLevel}). The loops of a level end when it is left.
 */
public final class ClientTableWorkSounds {
    private static ClientLevel observedLevel;
    private static final Map<BlockPos, Integer> ACTIVE = new HashMap<>();

    private ClientTableWorkSounds() {}

    /** Starts (or refreshes) the work loop of a table for {@code ticks} ticks. */
    public static synchronized void working(ClientLevel level, BlockPos table, int ticks) {
        if (level != observedLevel) {
            ACTIVE.clear();
            observedLevel = level;
        }
        if (ticks > 0) ACTIVE.put(table, ticks);
    }

    /** One client tick; loops run out, and all end when the level changed. */
    public static synchronized void tick(ClientLevel level) {
        if (level != observedLevel) {
            ACTIVE.clear();
            observedLevel = level;
            return;
        }
        ACTIVE.replaceAll((pos, left) -> left - 1);
        ACTIVE.values().removeIf(left -> left <= 0);
    }

    public static synchronized Map<BlockPos, Integer> active() {
        return Map.copyOf(ACTIVE);
    }
}
