// Stand-in for net.minecraft.world.entity.SpawnPlacements (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.GameplayHooks;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Where each kind of mob may spawn. Every kind here spawns on the ground; the rule is the category's (a monster's
 * needs darkness, as every monster type the stand-in registers uses it), and the loader has the last word.
 */
public final class SpawnPlacements {
    private SpawnPlacements() {
    }

    /** checkSpawnRules */
    @SuppressWarnings("unchecked")
    public static boolean m_217074_(EntityType<?> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos,
            RandomSource random) {
        // Picks the rule by category alone, unlike Minecraft, which looks up the rule registered
        // for each entity type.
        boolean vanilla = type.m_20674_() == MobCategory.MONSTER
                ? Monster.m_219013_((EntityType<? extends Monster>) type, level, reason, pos, random)
                : Mob.m_217057_((EntityType<? extends Mob>) type, level, reason, pos, random);
        return GameplayHooks.get().spawnPlacement(type, level, reason, pos, random, vanilla);
    }
}
