// Stand-in for de.ixvenia.dtccore.blockhp.ChunkDamageData (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.blockhp;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * The damaged blocks of one chunk: the current HP of each damaged master position. A position at
 * full HP has no entry, so an undamaged chunk holds nothing.
 */
public final class ChunkDamageData {
    /** Current HP and the profile it was taken against. */
    public record Entry(int currentHp, BlockHpProfile profile) {}

    private final Map<BlockPos, Entry> entries = new HashMap<>();

    public synchronized int size() {
        return entries.size();
    }

    public synchronized Optional<Entry> get(BlockPos master) {
        return Optional.ofNullable(entries.get(master));
    }

    /** Stores the HP, or drops the entry when the block is back at full HP. */
    public synchronized void put(BlockPos master, int currentHp, BlockHpProfile profile) {
        if (currentHp >= profile.maxHp()) entries.remove(master);
        else entries.put(master, new Entry(Math.max(0, currentHp), profile));
    }

    public synchronized void remove(BlockPos master) {
        entries.remove(master);
    }

    public synchronized Map<BlockPos, Entry> entries() {
        return Map.copyOf(entries);
    }
}
