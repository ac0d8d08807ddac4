/*
 * Handles the keyboard interaction key for entities on the server. crosshairEntity finds an entity
 * along the look ray, not behind the first block hit. onInteractionKey checks position and reach,
 * throttles each player to one acting request per level tick, then tries each hand. Each hand goes
 * through the Forge interact hook, then the entity's m_7111_, then the player's m_36157_, and
 * stops at a result passing m_19077_ or FAIL.
 */
package de.quavero.settlements.runtime.interaction;

import de.calsator.world.port201.PortReach;
import de.calsator.world.port211.SrvPort;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

import org.jspecify.annotations.Nullable;

/** Authoritative keyboard entity interaction through the normal server entity events. */
public final class EntityInteractionService {
    private static final ResourceLocation CARCASS = ResourceLocation.parse("b7_core:animal_carcass");

    private final Map<ServerPlayer, Long> lastKeyRequest = new WeakHashMap<>();

    /**
     * False only when the player checks fail or nothing is hit; any hit entity returns true, even
     * when nothing happens.
     */
    public boolean onInteractionKey(ServerPlayer player) {
        if (player.m_213877_() || !player.m_6084_() || player.m_5833_()
            || player.m_6117_() || player.f_36096_ != player.f_36095_) {
            return false;
        }
        var hit = crosshairEntity(player);
        if (hit == null) {
            return false;
        }
        var target = hit.m_82443_();
        if (CARCASS.equals(BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()))) {
            // Carcasses consume the key without an interaction.
            return true;
        }

        var level = player.m_284548_();
        if (!level.m_6857_().m_61937_(target.m_20183_())
            || !PortReach.canInteractWithEntity(
                player, target.m_20191_(), 0.0D)) {
            return true;
        }
        // Own map, separate from BlockInteractionService; same put-then-compare rule, so previous
        // 100 and tick 100 returns true without acting.
        long tick = level.m_46467_();
        var previous = lastKeyRequest.put(player, tick);
        if (previous != null && tick <= previous) {
            return true;
        }

        // Hit point relative to the target's position, passed to both the hook and m_7111_.
        var target_vector = hit.m_82450_().m_82546_(target.m_20182_());
        for (var hand : InteractionHand.values()) {
            var stack = player.m_21120_(hand);
            if (!stack.m_246617_(level.m_246046_())) {
                // A disabled item ends the interaction for both hands.
                return true;
            }
            var copy = stack.m_41777_();
            // Null unless a listener cancelled; then its result is used and the entity and player
            // calls are skipped.
            var result = ForgeHooks.onInteractEntityAt(
                player, target, target_vector, hand);
            if (result == null) {
                result = target.m_7111_(player, target_vector, hand);
                if (!result.m_19077_() && result != InteractionResult.FAIL) {
                    result = player.m_36157_(target, hand);
                }
            }
            // The first hand passing m_19077_ ends the request; the trigger gets the earlier
            // m_41777_ stack only when SrvPort.indicateItemUse(result) holds.
            if (result.m_19077_()) {
                CriteriaTriggers.f_10565_.m_61494_(
                    player, SrvPort.indicateItemUse(result) ? copy : ItemStack.f_41583_, target);
                if (result.m_19080_()) {
                    player.m_21011_(hand, true);
                }
                return true;
            }
            // FAIL ends before the off hand; other results fall through to it.
            if (result == InteractionResult.FAIL) {
                break;
            }
        }
        return true;
    }

    public void clear() {
        lastKeyRequest.clear();
    }

    /** Entity and block crosshair selection, with block occlusion honoured. */
    @Nullable static EntityHitResult crosshairEntity(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Example: ranges 4.5 and 3 give 4.5; a block hit at distance 2 moves end to it and sets
        // the squared limit to 4, excluding entities behind it.
        double base_range = Math.max(
            PortReach.blockInteractionRange(player),
            PortReach.entityInteractionRange(player));
        Vec3 end = eye.m_82549_(look.m_82490_(base_range));
        var block_hit = player.m_9236_().m_45547_(new ClipContext(
            eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double block_range_sqr = base_range * base_range;
        if (block_hit.m_6662_() != HitResult.Type.MISS) {
            end = block_hit.m_82450_();
            block_range_sqr = eye.m_82557_(end);
        }
        // Searches the player's box stretched along the look and grown by 1.0, skipping m_5833_
        // targets, those failing m_6087_, and same-root riders without canRiderInteract.
        return ProjectileUtil.m_37287_(
            player,
            eye,
            end,
            player.m_20191_().m_82369_(
                look.m_82490_(base_range)).m_82400_(1.0D),
            target -> !target.m_5833_()
                && target.m_6087_()
                && (target.m_20201_() != player.m_20201_()
                    || target.canRiderInteract()),
            block_range_sqr);
    }
}
