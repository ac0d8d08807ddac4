// Stand-in for de.ixvenia.dtczombie.progression.BloodmoonZombieProfileState (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.progression;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * Profile of zombies during a blood moon, by danger stage. Profiles are kept by id; {@code read} turns a saved profile id into its state.
 */
public final class BloodmoonZombieProfileState {
    private static final Map<String, BloodmoonZombieProfileState> PROFILES = new ConcurrentHashMap<>();
    private static final Set<Class<?>> UNSUPPORTED = ConcurrentHashMap.newKeySet();

    private final String profile;
    private final int stage;

    private BloodmoonZombieProfileState(String profile, int stage) {
        this.profile = profile;
        this.stage = stage;
    }

    /** Whether zombies of this class take bloodmoon profiles (all zombie classes unless excluded). */
    public static boolean supported(Zombie zombie) {
        return zombie != null && !UNSUPPORTED.contains(zombie.getClass());
    }

    public static void exclude(Class<?> zombieClass) {
        UNSUPPORTED.add(zombieClass);
    }

    /** The state of a saved profile id at a stage (0 or more). */
    public static BloodmoonZombieProfileState read(Identifier id, int stage) {
        String key = id.toString();
        return PROFILES.computeIfAbsent(key + "#" + Math.max(0, stage), k -> new BloodmoonZombieProfileState(key, Math.max(0, stage)));
    }

    public String profile() {
        return profile;
    }

    public int stage() {
        return stage;
    }
}
