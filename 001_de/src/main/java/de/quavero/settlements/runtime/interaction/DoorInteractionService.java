/*
 * Handles the interaction key for door-like blocks on the server. onInteractionKey casts its own
 * ray from the player's eye and checks that the hit block is a door. It then checks every position
 * guarded with that door through protectedPositions and mayUseAllProtectedPositions, and passes
 * the use on to BlockInteractionService.useBlockWithoutHeldItems. The only shared state is the
 * per-player tick stamp in lastKeyRequest, which clear empties.
 */
package de.quavero.settlements.runtime.interaction;

import b7port.b7_world.B7Alt;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Opens and closes doors, trapdoors, fence gates and the multi-cell settlement doors with the
 * interaction key. A door is used only when the player may use every position protected together
 * with it (both halves of a door, every cell of a multi-cell door), at most once per game tick.
 */
public final class DoorInteractionService {
    /**
     * Holds the last game tick at which each player's press reached the use step. It is written
     * only after the door and permission checks pass, so a refused press never stamps a tick. Weak
     * keys let player objects that are no longer referenced drop out without an explicit remove.
     */
    private final Map<ServerPlayer, Long> lastKeyRequest = new WeakHashMap<>();

    /**
     * True when the key was consumed: the player looks at a door, whether or not it could be
     * used. Anything that is not a door is left to the later handlers.
     */
    public boolean onInteractionKey(ServerPlayer player) {
        // If any of these player-state checks fails, the method returns false: the key is not
        // consumed and later handlers still see it.
        if (player.m_213877_() || !player.m_6084_() || player.m_5833_()
                || player.m_6117_() || player.f_36096_ != player.f_36095_) {
            return false;
        }
        // The target comes from a ray cast here on the server; null means no reachable block, so
        // the key passes on.
        BlockHitResult hit = serverRay(player);
        if (hit == null) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        if (!isDoor(state.m_60734_())) {
            return false;
        }
        // A refused door, by either test, still returns true so that no later handler acts on the
        // same key press.
        if (!mayUseAllProtectedPositions(player, level, pos, state)
                || !state.m_60734_().m_245993_(level.m_246046_())) {
            return true;
        }
        long tick = level.m_46467_();
        // put stores this tick before the comparison, so a second press in the same tick is
        // swallowed. For example, presses at ticks 100 and 100 use the door once, while presses at
        // 100 and 101 use it twice.
        Long previous = lastKeyRequest.put(player, tick);
        if (previous != null && tick <= previous) {
            return true;
        }
        BlockInteractionService.useBlockWithoutHeldItems(player, level, state, hit);
        return true;
    }

    /**
     * Drops all tick stamps; after this, every player's next press counts as the first.
     */
    public void clear() {
        lastKeyRequest.clear();
    }

    /**
     * This is package-private and static, so other classes in this package can apply the same door
     * test.
     */
    static boolean isDoor(Block block) {
        return block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock
                || block instanceof DoorInteractionBounds;
    }

    /**
     * Every protected position must be loaded, inside the world border, not spawn-protected,
     * allowed for this player and not restricted by the player's game mode.
     */
    private static boolean mayUseAllProtectedPositions(ServerPlayer player, ServerLevel level, BlockPos pos,
                                                       BlockState state) {
        // Stops at the first position that fails, so a single refused cell blocks the whole door.
        for (BlockPos protectedPos : protectedPositions(level, pos, state)) {
            if (!level.m_46749_(protectedPos)
                    || !level.m_6857_().m_61937_(protectedPos)
                    || level.m_7654_().m_7762_(level, protectedPos, player)
                    || !level.m_7966_(player, protectedPos)
                    || player.m_36187_(level, protectedPos, player.f_8941_.m_9290_())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Multi-cell doors report their own cells, and a null or empty answer falls back to the hit
     * position alone. A vanilla door adds its other half: the cell above for the lower half, the
     * cell below otherwise. Trapdoors and fence gates guard only their own position.
     */
    private static List<BlockPos> protectedPositions(ServerLevel level, BlockPos pos, BlockState state) {
        Block block = state.m_60734_();
        if (block instanceof DoorInteractionBounds bounds) {
            List<BlockPos> positions = bounds.protectedInteractionPositions(level, pos, state);
            return positions == null || positions.isEmpty() ? List.of(pos) : positions;
        }
        if (block instanceof DoorBlock) {
            BlockPos other = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
            return List.of(pos, other);
        }
        return List.of(pos);
    }

    /** Same reach rule as the block pipeline: the ray runs 0.25 past the interaction range. */
    private static BlockHitResult serverRay(ServerPlayer player) {
        Vec3 start = player.m_146892_();
        // The ray length is the interaction range plus 0.25; for example, a range of 4.5 gives
        // 4.75 blocks along the look direction.
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(B7Alt.blockInteractionRange(player) + 0.25));
        var raw = player.m_284548_().m_45547_(new ClipContext(
                start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Only a block hit that also passes B7Alt.canInteractWithBlock with the same 0.25 margin
        // is kept; misses and out-of-reach hits become null.
        BlockHitResult candidate = raw != null
                && raw.m_6662_() == HitResult.Type.BLOCK
                && B7Alt.canInteractWithBlock(player, raw.m_82425_(), 0.25)
                ? raw : null;
        // The result is whatever B7Auftrag.schildStrahl returns for this candidate and player, and
        // onInteractionKey treats null as no target.
        return B7Auftrag.schildStrahl(candidate, player);
    }
}
