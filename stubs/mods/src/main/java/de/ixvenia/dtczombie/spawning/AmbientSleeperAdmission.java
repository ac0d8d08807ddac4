// Stand-in for de.ixvenia.dtczombie.spawning.AmbientSleeperAdmission (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.spawning;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;

/**
 * Admission of ambient sleepers (zombies waiting in furniture): at most {@link #LIMIT} per level;
 * a zombie is admitted once.
 */
public final class AmbientSleeperAdmission {
    public static final int LIMIT = 64;

    private static final Map<ServerLevel, Set<Zombie>> SLEEPERS = Collections.synchronizedMap(new WeakHashMap<>());

    private AmbientSleeperAdmission() {}

    /**
     * Admits the zombie as a sleeper of the level and adds it to the level; false when the level is full, it was
     * admitted before or the level does not take it.
     */
    public static boolean insert(ServerLevel level, Zombie zombie) {
        if (level == null || zombie == null) return false;
        synchronized (SLEEPERS) {
            Set<Zombie> sleepers = SLEEPERS.computeIfAbsent(level,
                    l -> Collections.newSetFromMap(new WeakHashMap<>()));
            if (sleepers.contains(zombie) || sleepers.size() >= LIMIT) return false;
            // an admitted sleeper enters the level, where its furniture reads it back
            if (!zombie.isAddedToWorld() && !level.m_7967_(zombie)) return false;
            return sleepers.add(zombie);
        }
    }

    /** Releases a sleeper (it woke up or was removed). */
    public static void release(ServerLevel level, Zombie zombie) {
        synchronized (SLEEPERS) {
            Set<Zombie> sleepers = SLEEPERS.get(level);
            if (sleepers != null) sleepers.remove(zombie);
        }
    }

    public static int count(ServerLevel level) {
        synchronized (SLEEPERS) {
            Set<Zombie> sleepers = SLEEPERS.get(level);
            return sleepers == null ? 0 : sleepers.size();
        }
    }
}
