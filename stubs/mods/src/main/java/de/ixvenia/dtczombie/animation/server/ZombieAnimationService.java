// Stand-in for de.ixvenia.dtczombie.animation.server.ZombieAnimationService (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.animation.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.monster.zombie.Zombie;

/** Server side of zombie animations: one humanoid adapter per zombie class. */
public final class ZombieAnimationService {
    /** How animations map onto a zombie class's humanoid model. */
    public record HumanoidAdapter(Class<?> zombieClass, boolean armsRaised) {}

    private static final Map<Class<?>, HumanoidAdapter> ADAPTERS = new ConcurrentHashMap<>();

    private ZombieAnimationService() {}

    /** The adapter of the zombie's class; zombies hold their arms raised unless a class says otherwise. */
    public static HumanoidAdapter adapterFor(Zombie zombie) {
        if (zombie == null) return null;
        return ADAPTERS.computeIfAbsent(zombie.getClass(), type -> new HumanoidAdapter(type, true));
    }

    public static void register(Class<?> zombieClass, boolean armsRaised) {
        ADAPTERS.put(zombieClass, new HumanoidAdapter(zombieClass, armsRaised));
    }
}
