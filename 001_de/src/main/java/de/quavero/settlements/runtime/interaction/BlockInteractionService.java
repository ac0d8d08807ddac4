/*
 * Turns a keyboard interaction key into server-side block use, and keeps ordinary mouse
 * right-clicks from using blocks. onInteractionKey and onSafezoneWrenchKey both ray-cast from the
 * player's eyes and check permission. They share lastKeyRequest, so each player gets at most one
 * acting request per level tick across the two. Block use runs as main-hand item, then the block
 * with empty hands, then off-hand item; each step posts a Forge RightClickBlock event and rechecks
 * a snapshot of player and block built by blockContext. suppressMouseBlockUse stands aside while
 * runKeyboardDispatch's per-thread depth is above zero.
 */
package de.quavero.settlements.runtime.interaction;

import b7port.b7_world.B7Alt;

import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.api.InteractionIntentContext;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;

/** Server-side keyboard block interaction and Safezone wrench use. */
public final class BlockInteractionService {
    /**
     * Compared by equality against registry ids; isWrench accepts this id, and
     * isSafezoneWrenchTarget also requires one of the two block ids below.
     */
    private static final ResourceLocation RF_WRENCH = ResourceLocation.parse("refurbished_furniture:wrench");
    private static final ResourceLocation SAFEZONE_GENERATOR =
        ResourceLocation.parse("b7_zombies:safezone_generator");
    private static final ResourceLocation SAFEZONE_UV_LAMP =
        ResourceLocation.parse("b7_zombies:uv_wall_floodlight");

    /**
     * Per-thread nesting count for runKeyboardDispatch; it starts at 0 and is removed rather than
     * left at 0, so no entry stays on an idle thread.
     */
    private static final ThreadLocal<Integer> KEYBOARD_DISPATCH_DEPTH =
        ThreadLocal.withInitial(() -> 0);

    /**
     * Last level tick (m_46467_) at which each player made a request, shared by both key handlers,
     * so a wrench key and an interaction key in the same tick act only once. Keys are weak, so
     * entries for players no longer referenced elsewhere drop out.
     */
    private final Map<ServerPlayer, Long> lastKeyRequest = new WeakHashMap<>();

    /**
     * Leaves the event untouched while a keyboard dispatch runs on this thread, when
     * InteractionIntentContext marks it keyboard-only, or when another listener already cancelled
     * it.
     */
    public void suppressMouseBlockUse(PlayerInteractEvent.RightClickBlock event) {
        if (keyboardDispatchActive()
            || InteractionIntentContext.isKeyboardBlockOnly(event)
            || event.isCanceled()) {
            return;
        }
        /*
         * A non-spectator holding an item only loses the block use; otherwise
         * the complete right-click pipeline is cancelled.
         */
        var player = event.getEntity();
        var holdsItem = !player.m_5833_()
            && (!player.m_21205_().m_41619_()
                || !player.m_21206_().m_41619_());
        if (holdsItem) {
            event.setUseBlock(Event.Result.DENY);
        } else {
            // Full cancellation with PASS as the cancellation result stops the whole right-click
            // instead of only the block use.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    /**
     * Raises the depth by one while action runs, so suppressMouseBlockUse ignores events it posts.
     * Nested calls stack: outer 0 to 1, inner 1 to 2, inner finally back to 1, outer finally
     * removes the entry. Because of finally, a throwing action cannot leave suppression switched
     * off.
     */
    public void runKeyboardDispatch(Runnable action) {
        Objects.requireNonNull(action, "action");
        var depth = KEYBOARD_DISPATCH_DEPTH.get();
        KEYBOARD_DISPATCH_DEPTH.set(depth + 1);
        try {
            action.run();
        } finally {
            if (depth == 0) {
                KEYBOARD_DISPATCH_DEPTH.remove();
            } else {
                KEYBOARD_DISPATCH_DEPTH.set(depth);
            }
        }
    }

    /**
     * Uses the wrench held in the main hand on a Safezone generator or UV lamp
     * and nothing else.
     */
    public boolean onSafezoneWrenchKey(ServerPlayer player) {
        // False, leaving the key unconsumed, when m_213877_, m_5833_ or m_6117_ holds, m_6084_
        // fails, or the open menu f_36096_ is not the player's own f_36095_.
        if (player.m_213877_() || !player.m_6084_() || player.m_5833_()
            || player.m_6117_() || player.f_36096_ != player.f_36095_) {
            return false;
        }

        // Only the main-hand stack counts; a wrench in the off hand is not considered.
        var wrench = player.m_21205_();
        if (wrench.m_41619_()
            || !isWrench(BuiltInRegistries.f_257033_.m_7981_(wrench.m_41720_()))) {
            return false;
        }

        var hit = serverRay(player);
        if (hit == null) {
            return false;
        }
        var level = player.m_284548_();
        var pos = hit.m_82425_();
        var state = level.m_8055_(pos);
        // Any other item or block returns false, unlike the permission failures below, which
        // return true.
        if (!isSafezoneWrenchTarget(
                BuiltInRegistries.f_257033_.m_7981_(wrench.m_41720_()),
                BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()))) {
            return false;
        }
        // Checks mayUse, m_36326_, the server's m_7762_ for this position, m_245993_ of both block
        // and wrench item against level.m_246046_(), and m_41519_ on m_36335_ for the wrench item.
        if (!mayUse(player, level, pos) || !player.m_36326_()
            || level.m_7654_().m_7762_(level, pos, player)
            || !state.m_60734_().m_245993_(level.m_246046_())
            || !wrench.m_41720_().m_245993_(level.m_246046_())
            || player.m_36335_().m_41519_(wrench.m_41720_())) {
            // The key press is consumed even when the use is not permitted.
            return true;
        }

        // put stores the new tick before comparing, so the map always holds the latest request.
        // Example: previous 100 and tick 100 is dropped; tick 101 proceeds; tick 90 after 100 is
        // dropped but stores 90, so 91 proceeds.
        long tick = level.m_46467_();
        var previous = lastKeyRequest.put(player, tick);
        if (previous != null && tick <= previous) {
            return true;
        }

        // The event result is not used; the key is consumed either way.
        useSafezoneWrench(player, hit);
        return true;
    }

    /**
     * Runs the block interaction key pipeline for the block under the
     * player's crosshair, at most once per game tick.
     */
    public boolean onInteractionKey(ServerPlayer player) {
        // Same player checks as onSafezoneWrenchKey; false means the key is not consumed.
        if (player.m_213877_() || !player.m_6084_() || player.m_5833_()
            || player.m_6117_() || player.f_36096_ != player.f_36095_) {
            return false;
        }
        var hit = serverRay(player);
        if (hit == null) {
            return false;
        }
        var level = player.m_284548_();
        var pos = hit.m_82425_();
        // Once a block is hit, every later outcome returns true, so a refused or throttled request
        // still consumes the key.
        if (!mayUse(player, level, pos)) {
            return true;
        }
        var state = level.m_8055_(pos);
        // Only the block is checked against m_246046_ here; the held items are checked per hand in
        // useHeldItemOnBlock.
        if (!state.m_60734_().m_245993_(level.m_246046_())) {
            return true;
        }

        // The tick is recorded only after the permission checks, so a refused request does not use
        // up the player's tick.
        long tick = level.m_46467_();
        var previous = lastKeyRequest.put(player, tick);
        if (previous != null && tick <= previous) {
            return true;
        }
        useBlockFromKey(player, level, state, hit);
        return true;
    }

    /**
     * Main-hand item on the block, then the block itself with empty hands,
     * then the off-hand item; each step runs only if the previous one passed
     * and the context is still unchanged.
     */
    static InteractionResult useBlockFromKey(
        ServerPlayer player, ServerLevel level, BlockState state, BlockHitResult hit
    ) {
        // Both suppliers snapshot the player and block now; stillValid expects the captured hand
        // stacks, provablyEmpty expects both hands to be the shared ItemStack.f_41583_.
        BooleanSupplier stillValid = blockContext(player, level, state, hit, false);
        BooleanSupplier provablyEmpty = blockContext(player, level, state, hit, true);
        // Out-flag each step sets: true only when the step finished with its context still valid,
        // including a step that found nothing usable.
        boolean[] completed = new boolean[1];
        InteractionResult mainHandResult = useHeldItemOnBlock(
            player, level, state, hit, InteractionHand.MAIN_HAND, completed, stillValid);
        // Moves on only from a completed step whose result neither passes m_19077_ nor is FAIL,
        // with the snapshot still holding.
        if (!completed[0] || mainHandResult.m_19077_()
            || mainHandResult == InteractionResult.FAIL || !stillValid.getAsBoolean()) {
            return mainHandResult;
        }
        InteractionResult blockResult = useBlockWithoutHeldItems(
            player, level, state, hit, completed, stillValid, provablyEmpty);
        if (!completed[0] || blockResult.m_19077_()
            || blockResult == InteractionResult.FAIL || !stillValid.getAsBoolean()) {
            return blockResult;
        }
        // The off-hand result is returned whatever its completion flag.
        return useHeldItemOnBlock(
            player, level, state, hit, InteractionHand.OFF_HAND, completed, stillValid);
    }

    /** Uses the block itself as if the main hand were empty. */
    static InteractionResult useBlockWithoutHeldItems(ServerPlayer player,
        ServerLevel level, BlockState state, BlockHitResult hit
    ) {
        // Throwaway out-flag for callers that do not need completion.
        return useBlockWithoutHeldItems(
            player, level, state, hit, new boolean[1]);
    }

    static InteractionResult useBlockWithoutHeldItems(
        ServerPlayer player, ServerLevel level, BlockState state, BlockHitResult hit,
        boolean[] emptyHandCompleted
    ) {
        // Both snapshots are taken at this call, so validity is measured from here, not from an
        // earlier step.
        return useBlockWithoutHeldItems(
            player,
            level,
            state,
            hit,
            emptyHandCompleted,
            blockContext(player, level, state, hit, false),
            blockContext(player, level, state, hit, true));
    }

    private static InteractionResult useBlockWithoutHeldItems(
        ServerPlayer player, ServerLevel level, BlockState state, BlockHitResult hit,
        boolean[] emptyHandCompleted, BooleanSupplier stillValid,
        BooleanSupplier provablyEmpty
    ) {
        // Reset first so every early return reports not completed.
        emptyHandCompleted[0] = false;
        if (!stillValid.getAsBoolean()) {
            return InteractionResult.PASS;
        }

        var event = new PlayerInteractEvent.RightClickBlock(
            player, InteractionHand.MAIN_HAND, hit.m_82425_(), hit);
        /*
         * UseItem is denied so only the block's own use can run; if a listener
         * cancels the event, its cancellation result is returned.
         */
        event.setUseItem(Event.Result.DENY);
        // The supplier's return value becomes this step's result through
        // callKeyboardBlockOnlyWithEmptyHands.
        var result = InteractionIntentContext.callKeyboardBlockOnlyWithEmptyHands(
            event,
            () -> {
                // Checked before posting so listeners see the event only with both hands on the
                // shared empty stack, and again after posting because a listener may have changed
                // the hands.
                if (!provablyEmpty.getAsBoolean()) {
                    return InteractionResult.PASS;
                }
                MinecraftForge.EVENT_BUS.post(event);
                if (event.isCanceled()) {
                    return event.getCancellationResult();
                }
                if (event.getUseBlock() == Event.Result.DENY) {
                    return InteractionResult.PASS;
                }
                if (!provablyEmpty.getAsBoolean()) {
                    return InteractionResult.PASS;
                }

                // m_60664_ runs through SrvPort.useWithEmptyMainHand with MAIN_HAND; the trigger
                // below receives ItemStack.f_41583_, since no item took part.
                var blockResult = SrvPort.useWithEmptyMainHand(
                    player,
                    () -> state.m_60664_(level, player, InteractionHand.MAIN_HAND, hit));
                if (blockResult.m_19077_()) {
                    CriteriaTriggers.f_10562_.m_285767_(
                        player, hit.m_82425_(), ItemStack.f_41583_);
                    emptyHandCompleted[0] = provablyEmpty.getAsBoolean();
                } else {
                    emptyHandCompleted[0] = provablyEmpty.getAsBoolean();
                }
                return blockResult;
            });
        // &= clears completion if the snapshot broke inside the wrapper, for example the state at
        // the hit position changed, while the block result is still returned.
        emptyHandCompleted[0] &= stillValid.getAsBoolean();
        return result;
    }

    /**
     * Forgets all tick records, so each player's next request runs regardless of tick.
     */
    public void clear() {
        lastKeyRequest.clear();
    }

    /** Uses the item held in the given hand on the block. */
    static InteractionResult useHeldItemOnBlock(
        ServerPlayer player, ServerLevel level, BlockState state, BlockHitResult hit,
        InteractionHand hand
    ) {
        // Throwaway flag and a snapshot taken at this call.
        return useHeldItemOnBlock(player, level, state, hit, hand, new boolean[1],
            blockContext(player, level, state, hit, false));
    }

    private static InteractionResult useHeldItemOnBlock(
        ServerPlayer player, ServerLevel level, BlockState state, BlockHitResult hit,
        InteractionHand hand, boolean[] emptyHandCompleted, BooleanSupplier stillValid
    ) {
        // Reset so every early return reports not completed.
        emptyHandCompleted[0] = false;
        if (!stillValid.getAsBoolean()) {
            return InteractionResult.PASS;
        }
        // Secondary use skips the held item so the next step may run.
        if (player.m_36341_()) {
            // No stillValid recheck here, since it was checked just above in the same call.
            emptyHandCompleted[0] = true;
            return InteractionResult.PASS;
        }

        var held = player.m_21120_(hand);
        // Unusable when m_41619_ holds, m_246617_ fails against m_246046_, or an m_41763_ stack
        // has m_41773_ at or above m_41776_, e.g. 250 of 250.
        if (held.m_41619_() || !held.m_246617_(level.m_246046_())
            || (held.m_41763_() && held.m_41773_() >= held.m_41776_())) {
            // Nothing usable in this hand; the step counts as completed.
            emptyHandCompleted[0] = stillValid.getAsBoolean();
            return InteractionResult.PASS;
        }

        var event = new PlayerInteractEvent.RightClickBlock(
            player, hand, hit.m_82425_(), hit);
        // UseItem is denied, so only m_60664_ on the block state is reached below, never the
        // item's own use.
        event.setUseItem(Event.Result.DENY);
        return InteractionIntentContext.callKeyboardBlockOnly(event, () -> {
            MinecraftForge.EVENT_BUS.post(event);
            if (event.isCanceled()) {
                return event.getCancellationResult();
            }
            if (event.getUseBlock() == Event.Result.DENY) {
                return InteractionResult.PASS;
            }
            // Rechecked after listeners ran: the snapshot must hold and the hand must hold the
            // very same stack object, compared by reference.
            if (!stillValid.getAsBoolean() || player.m_21120_(hand) != held) {
                return InteractionResult.PASS;
            }

            // Taken before m_60664_ runs and passed to the trigger in place of held.
            var copy = held.m_41777_();
            var result = state.m_60664_(level, player, hand, hit);
            if (result.m_19077_()) {
                CriteriaTriggers.f_10562_.m_285767_(player, hit.m_82425_(), copy);
            }
            // m_19080_ on the result decides whether m_21011_ is called for this hand.
            if (result.m_19080_()) {
                player.m_21011_(hand, true);
            }
            emptyHandCompleted[0] = stillValid.getAsBoolean();
            return result;
        });
    }

    /**
     * Captures connection, menu, inventory, selected slot, both hand stacks, game mode, tick and
     * hit position now; the supplier compares them with live values by ==, so a stack replaced by
     * an equal one still breaks validity.
     */
    private static BooleanSupplier blockContext(
        ServerPlayer player, ServerLevel level, BlockState state, BlockHitResult hit,
        boolean requireEmptyHands
    ) {
        var connection = player.f_8906_;
        var menu = player.f_36096_;
        var inventory = player.m_150109_();
        var selected = inventory.f_35977_;
        var mainHand = player.m_21205_();
        var offHand = player.m_21206_();
        var gameMode = player.f_8941_.m_9290_();
        // Tying validity to this tick means a snapshot is false from the next tick on.
        long tick = level.m_46467_();
        var pos = hit.m_82425_().m_7949_();
        return () -> {
            /*
             * Valid only while the player, the level tick and the hit block
             * are unchanged. With requireEmptyHands both hands must hold the
             * shared empty stack, otherwise the stacks captured above.
             */
            return connection != null
                && player.f_8906_ == connection
                && !player.m_213877_()
                && player.m_6084_()
                && !player.m_5833_()
                && !player.m_6117_()
                && player.m_9236_() == level
                && player.f_36096_ == menu
                && menu == player.f_36095_
                && player.m_150109_() == inventory
                && inventory.f_35977_ == selected
                && player.f_8941_.m_9290_() == gameMode
                && level.m_46467_() == tick
                && level.m_46749_(pos)
                && level.m_8055_(pos) == state
                && player.m_21205_() == (requireEmptyHands ? ItemStack.f_41583_ : mainHand)
                && player.m_21206_() == (requireEmptyHands ? ItemStack.f_41583_ : offHand);
        };
    }

    /**
     * Example: RF_WRENCH with SAFEZONE_GENERATOR or SAFEZONE_UV_LAMP is true; any other block or
     * item is false.
     */
    static boolean isSafezoneWrenchTarget(
        ResourceLocation wrench, ResourceLocation block
    ) {
        return isWrench(wrench)
            && (SAFEZONE_GENERATOR.equals(block) || SAFEZONE_UV_LAMP.equals(block));
    }

    /**
     * null gives false: RF_WRENCH.equals(null) is false and the registry branch requires wrench !=
     * null.
     */
    static boolean isWrench(ResourceLocation wrench) {
        // The identity check runs before the registry lookup.
        if (RF_WRENCH.equals(wrench)) {
            return true;
        }
        // Looks RF_WRENCH up with m_6612_, maps the item back to its id with m_7981_ and compares;
        // a LinkageError or RuntimeException from the registry yields false.
        try {
            return wrench != null && BuiltInRegistries.f_257033_
                .m_6612_(RF_WRENCH).map(BuiltInRegistries.f_257033_::m_7981_)
                .filter(wrench::equals).isPresent();
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /** Posts a main-hand right-click; only a listener's cancellation result is used. */
    private static InteractionResult useSafezoneWrench(
        ServerPlayer player, BlockHitResult hit
    ) {
        // No block or item method is called; only a listener's cancellation yields a result other
        // than PASS.
        var event = new PlayerInteractEvent.RightClickBlock(
            player, InteractionHand.MAIN_HAND, hit.m_82425_(), hit);
        event.setUseItem(Event.Result.DENY);
        return InteractionIntentContext.callKeyboardBlockOnly(event,
            () -> {
                MinecraftForge.EVENT_BUS.post(event);
                return event.isCanceled()
                    ? event.getCancellationResult() : InteractionResult.PASS;
            });
    }

    /**
     * get() creates an entry through withInitial, so a 0 reading is removed again rather than left
     * on the thread.
     */
    private static boolean keyboardDispatchActive() {
        var depth = KEYBOARD_DISPATCH_DEPTH.get();
        if (depth == 0) {
            KEYBOARD_DISPATCH_DEPTH.remove();
        }
        return depth > 0;
    }

    /**
     * All four must pass: m_46749_ for pos, m_61937_ on m_6857_(), m_7966_ for player and pos, and
     * m_36187_ with the current game mode must be false.
     */
    private static boolean mayUse(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return level.m_46749_(pos)
            && level.m_6857_().m_61937_(pos)
            && level.m_7966_(player, pos)
            && !player.m_36187_(level, pos, player.f_8941_.m_9290_());
    }

    private static BlockHitResult serverRay(ServerPlayer player) {
        Vec3 start = player.m_146892_();
        // Reach is B7Alt.blockInteractionRange plus 0.25; a range of 4.5 casts 4.75 along the look
        // vector, and canInteractWithBlock then gets the same 0.25.
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(
            B7Alt.blockInteractionRange(player) + 0.25));
        // Clips against block outlines and ignores fluids.
        var raw = player.m_284548_().m_45547_(new ClipContext(
            start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        var candidate = raw != null
            && raw.m_6662_() == HitResult.Type.BLOCK
            && B7Alt.canInteractWithBlock(player, raw.m_82425_(), 0.25)
            ? raw : null;
        // The candidate, null or not, goes to B7Auftrag.schildStrahl, whose result callers
        // null-check.
        return B7Auftrag.schildStrahl(candidate, player);
    }
}
