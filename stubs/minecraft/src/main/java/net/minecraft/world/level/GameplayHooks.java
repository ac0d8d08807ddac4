// Part of the stand-in (no counterpart in the game): the calls the loader patches into the game's player actions,
// combat, deaths, respawns and natural spawning, so that the loader's stand-in posts its events there without this
// module knowing the loader. Each default is the game's own answer.
package net.minecraft.world.level;

import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public interface GameplayHooks {
    /** The hooks in force (the game's own answers until the loader installs its own). */
    AtomicReference<GameplayHooks> INSTALLED = new AtomicReference<>(new GameplayHooks() {
    });

    static GameplayHooks get() {
        return INSTALLED.get();
    }

    static void install(GameplayHooks hooks) {
        INSTALLED.set(hooks);
    }

    /**
     * What a right click on a block may do: cancelled (then the result is the answer), and whether the block's use
     * and the item's use are allowed (TRUE), denied (FALSE) or left to the game (null).
     */
    record RightClick(boolean cancelled, InteractionResult result, Boolean useBlock, Boolean useItem) {
        public static final RightClick DEFAULT = new RightClick(false, InteractionResult.PASS, null, null);
    }

    default RightClick rightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hit) {
        return RightClick.DEFAULT;
    }

    /** A right click with the item in the hand: the answer when a listener took it, null to use the item. */
    default InteractionResult rightClickItem(Player player, InteractionHand hand) {
        return null;
    }

    /** Using an item on a block (the loader captures the blocks the item sets and may take them back). */
    default InteractionResult placeItemIntoWorld(UseOnContext context) {
        return context.m_43722_().m_41720_().m_6225_(context);
    }

    /** The block at the position as it is before a captured change (null: nothing is captured). */
    default Object blockSnapshot(Level level, BlockPos pos, int flags) {
        // With this default nothing is recorded, so Level's capture flag alone changes nothing
        // until other hooks are installed; Forge instead keeps a snapshot of the block for each
        // captured change.
        return null;
    }

    /** The speed at which the player breaks the block (below 0: not at all). */
    default float breakSpeed(Player player, BlockState state, float speed, BlockPos pos) {
        return speed;
    }

    /** Whether the player may break the block (false keeps it). */
    default boolean breakBlock(Level level, GameType mode, ServerPlayer player, BlockPos pos) {
        return true;
    }

    /** Whether the player's attack on the target goes on. */
    default boolean attackEntity(Player player, Entity target) {
        return true;
    }

    /** Whether the damage reaches the entity. */
    default boolean livingAttack(LivingEntity entity, DamageSource source, float amount) {
        return true;
    }

    /** Whether the death was called off (the entity lives on). */
    default boolean livingDeathCancelled(LivingEntity entity, DamageSource source) {
        return false;
    }

    /** A right click on an entity: the answer when a listener took it, null to let the entity answer. */
    default InteractionResult interactEntity(Player player, Entity target, InteractionHand hand) {
        return null;
    }

    /** The new player entity took over the old one's data (after a death, or on leaving the End). */
    default void playerCloned(Player player, Player old, boolean wasDeath) {
    }

    default void playerRespawned(Player player, boolean endConquered) {
    }

    /** Whether a mob of the type may spawn at the position, given the game's own answer. */
    default boolean spawnPlacement(EntityType<?> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos,
            RandomSource random, boolean vanilla) {
        return vanilla;
    }

    /** A mob about to spawn is finalized; the group data for the next mob of its group. */
    default SpawnGroupData finalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData groupData, CompoundTag tag) {
        return mob.m_6518_(level, difficulty, reason, groupData, tag);
    }
}
