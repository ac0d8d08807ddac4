// Stand-in for net.minecraftforge.common.ForgeHooks (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/** Hooks the game calls into Forge. */
public class ForgeHooks {
    /**
     * Posts the precise entity interaction; the cancellation result when a listener canceled it, otherwise null
     * (the game then runs its own interaction).
     */
    public static InteractionResult onInteractEntityAt(Player player, Entity entity, Vec3 vec3, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific event =
                new PlayerInteractEvent.EntityInteractSpecific(player, hand, entity, vec3);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    /** Posts the entity interaction; as {@link #onInteractEntityAt}. */
    public static InteractionResult onInteractEntity(Player player, Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, entity);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    /** Posts the right click on a block; the game reads its cancellation and use results. */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos,
            BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Posts the right click with the item; the cancellation result when canceled, otherwise null. */
    public static InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? event.getCancellationResult() : null;
    }

    /**
     * Uses the item on a block with the level capturing the blocks it sets. When the use consumed the click, the
     * placement event is posted for them (the multi-place event for several); a canceled placement is taken back
     * (the stack as before, the result FAIL), otherwise each placed block gets its onPlace and the stack keeps what
     * the use left.
     */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        ItemStack stack = context.m_43722_();
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (player != null && !player.m_150110_().f_35938_) {
            return InteractionResult.PASS;
        }
        int count = stack.m_41613_();
        level.captureBlockSnapshots = true;
        InteractionResult result;
        try {
            result = stack.m_41720_().m_6225_(context);
        } finally {
            level.captureBlockSnapshots = false;
        }
        List<BlockSnapshot> snapshots = new ArrayList<>();
        level.capturedBlockSnapshots.forEach(snapshot -> snapshots.add((BlockSnapshot) snapshot));
        level.capturedBlockSnapshots.clear();
        if (result.m_19077_()) {
            int newCount = stack.m_41613_();
            stack.m_41764_(count);
            boolean canceled = snapshots.size() > 1
                    ? ForgeEventFactory.onMultiBlockPlace(player, snapshots, context.m_43719_())
                    : snapshots.size() == 1 && ForgeEventFactory.onBlockPlace(player, snapshots.get(0), context.m_43719_());
            if (canceled) {
                result = InteractionResult.FAIL;
                for (int i = snapshots.size() - 1; i >= 0; i--) {
                    snapshots.get(i).restore();
                }
            } else {
                stack.m_41764_(newCount);
                for (BlockSnapshot snapshot : snapshots) {
                    level.m_8055_(snapshot.getPos()).m_60696_(level, snapshot.getPos(), snapshot.getReplacedBlock(), false);
                }
            }
        }
        return result;
    }

    /**
     * Posts the break event, canceled from the start when the held item may not attack blocks or the game mode
     * forbids changing blocks; -1 when canceled, else the experience to drop (none here).
     */
    public static int onBlockBreakEvent(Level level, GameType gameType, ServerPlayer player, BlockPos pos) {
        ItemStack held = player.m_21205_();
        boolean preCancel = !held.m_41619_() && !held.m_41720_().m_6777_(level.m_8055_(pos), level, pos, player)
                || player.m_36187_(level, pos, gameType);
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
        event.setCanceled(preCancel);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? -1 : 0;
    }

    /** Posts the attack on an entity; false when a listener stopped it. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
    }

    /** Posts the incoming damage; false when a listener stopped it. */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource source, float amount) {
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, source, amount));
    }

    /** Posts the death; true when a listener called it off. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, source));
    }
}
