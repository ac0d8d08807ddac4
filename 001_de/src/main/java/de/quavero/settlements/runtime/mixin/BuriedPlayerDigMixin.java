/*
 * Wraps one ServerPlayerGameMode method that takes a BlockPos and returns a boolean, so that its
 * whole run passes through BuriedDigScope.destroy with this player, level and position. Inside
 * that method, the block's native harvest call is wrapped so that BuriedDigScope.harvested runs
 * right after it with the same level, player, position and state. The harvest notice therefore
 * happens while the destroy wrapper's supplier is still running.
 */
package de.quavero.settlements.runtime.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.quavero.settlements.runtime.mission.BuriedDigScope;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Routes a player's block destruction and the native harvest through the buried dig scope. */
@Mixin(ServerPlayerGameMode.class)
abstract class BuriedPlayerDigMixin {
    @Shadow protected ServerLevel f_9244_;
    @Shadow @Final protected ServerPlayer f_9245_;

    @WrapMethod(method = "m_9280_")
    private boolean dtc$confirmedDig(BlockPos pos, Operation<Boolean> original) {
        // The original body runs only when the scope calls the supplier, so the scope decides
        // whether it runs and receives its boolean result.
        return BuriedDigScope.destroy(f_9245_, f_9244_, pos, () -> (Boolean) original.call(pos));
    }

    /**
     * With require and allow both set to 1, mixin application fails unless exactly one matching
     * call site is found.
     */
    @WrapOperation(
            method = "m_9280_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;m_6240_(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/item/ItemStack;)V"),
            require = 1, allow = 1)
    private void dtc$afterNativeHarvest(Block block, Level level, Player player, BlockPos pos,
                                        BlockState state, BlockEntity entity, ItemStack tool,
                                        Operation<Void> original) {
        // The native harvest runs first, so harvested observes the world after it.
        original.call(block, level, player, pos, state, entity, tool);
        BuriedDigScope.harvested(level, player, pos, state);
    }
}
