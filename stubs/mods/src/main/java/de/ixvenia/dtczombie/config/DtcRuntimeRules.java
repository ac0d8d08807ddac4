// Stand-in for de.ixvenia.dtczombie.config.DtcRuntimeRules (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.config;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;

/**
 * Runtime spawn rules of the zombie mod: whether its rules apply to a mob, which mobs count as
 * its zombies, and which spawn reasons it blocks (natural and chunk-generation spawns, which its
 * own spawner replaces).
 */
public final class DtcRuntimeRules {
    private static volatile boolean enabled = true;
    private static final Set<MobSpawnType> BLOCKED = EnumSet.of(MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION);

    private DtcRuntimeRules() {}

    public static boolean isEnabled(Mob mob) {
        return enabled && mob != null;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isAllowedZombie(Mob mob) {
        return mob instanceof Zombie;
    }

    public static boolean shouldBlock(Mob mob, MobSpawnType reason) {
        return isEnabled(mob) && isAllowedZombie(mob) && reason != null && BLOCKED.contains(reason);
    }
}
