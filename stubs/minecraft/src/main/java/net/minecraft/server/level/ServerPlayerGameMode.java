// Stand-in for net.minecraft.server.level.ServerPlayerGameMode (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.GameplayHooks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A player's game mode and what the player does to blocks: breaking them (at once in creative, else over the ticks
 * the block's destroy progress needs), using a block or the held item on it, and using the held item.
 */
public class ServerPlayerGameMode {
    /** level */
    protected ServerLevel f_9244_;
    /** player */
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private int gameTicks;
    private boolean isDestroyingBlock;
    private int destroyProgressStart;
    private BlockPos destroyPos = BlockPos.f_121853_;
    private boolean hasDelayedDestroy;
    private BlockPos delayedDestroyPos = BlockPos.f_121853_;
    private int delayedTickStart;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.f_9245_ = player;
        this.f_9244_ = player.m_284548_();
    }


    /** getGameModeForPlayer */
    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }


    /** setGameModeForPlayer: sets the mode and the abilities it grants */
    protected void m_9273_(GameType type) {
        // The client is not sent the new abilities here, and a spectator is not set flying; the
        // game does both when the mode changes.
        this.gameModeForPlayer = type;
        var abilities = f_9245_.m_150110_();
        abilities.f_35937_ = type == GameType.CREATIVE;
        abilities.f_35936_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.f_35934_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.f_35938_ = type != GameType.ADVENTURE && type != GameType.SPECTATOR;
        if (!abilities.f_35936_) {
            abilities.f_35935_ = false;
        }
    }

    /** changeGameModeForPlayer: false when the player is in that mode already */
    public boolean m_143473_(GameType type) {
        if (type == gameModeForPlayer) {
            return false;
        }
        m_9273_(type);
        return true;
    }

    /** isCreative */
    public boolean m_9295_() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    /** tick: a block whose breaking went on after the player let go breaks once its progress is full */
    public void m_7712_() {
        gameTicks++;
        if (hasDelayedDestroy) {
            BlockState state = f_9244_.m_8055_(delayedDestroyPos);
            if (state.m_60795_()) {
                hasDelayedDestroy = false;
            } else if (state.m_60625_(f_9245_, f_9244_, delayedDestroyPos) * (gameTicks - delayedTickStart + 1) >= 1.0F) {
                hasDelayedDestroy = false;
                m_9280_(delayedDestroyPos);
            }
        }
    }

    /**
     * handleBlockBreakAction: the player starts, stops or aborts digging at the position. A block within reach that
     * the player may change breaks at once in creative or when one tick's progress fills it; otherwise the ticks are
     * counted from the start, and at the stop it breaks when they filled 70 % of it, or later, once full (tick).
     */
    public void m_214168_(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight,
            int sequence) {
        if (f_9245_.m_146892_().m_82557_(net.minecraft.world.phys.Vec3.m_82512_(pos)) > 36.0 || pos.m_123342_() >= maxBuildHeight) {
            // A rejected action is dropped here with no reply to the client; the game sends the
            // block's state back to it.
            return;
        }
        if (action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK) {
            if (!f_9244_.m_7966_(f_9245_, pos)) {
                return;
            }
            if (m_9295_()) {
                m_9280_(pos);
                return;
            }
            if (f_9245_.m_36187_(f_9244_, pos, gameModeForPlayer)) {
                return;
            }
            destroyProgressStart = gameTicks;
            BlockState state = f_9244_.m_8055_(pos);
            // The block's attack reaction is not run at the start of digging here, unlike the
            // game, which calls it before it takes the destroy progress.
            float progress = state.m_60795_() ? 1.0F : state.m_60625_(f_9245_, f_9244_, pos);
            if (!state.m_60795_() && progress >= 1.0F) {
                m_9280_(pos);
            } else {
                isDestroyingBlock = true;
                destroyPos = pos.m_7949_();
            }
        } else if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK) {
            if (pos.equals(destroyPos)) {
                int ticks = gameTicks - destroyProgressStart;
                BlockState state = f_9244_.m_8055_(pos);
                if (!state.m_60795_()) {
                    if (state.m_60625_(f_9245_, f_9244_, pos) * (ticks + 1) >= 0.7F) {
                        isDestroyingBlock = false;
                        m_9280_(pos);
                        return;
                    }
                    if (!hasDelayedDestroy) {
                        isDestroyingBlock = false;
                        hasDelayedDestroy = true;
                        delayedDestroyPos = pos;
                        delayedTickStart = destroyProgressStart;
                    }
                }
            }
        } else if (action == ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK) {
            isDestroyingBlock = false;
        }
    }

    /**
     * destroyBlock: unless the loader's break event keeps it or the player may not change blocks, the block is
     * removed (playerWillDestroy first); outside creative a block that the held tool may harvest drops its harvest.
     */
    public boolean m_9280_(BlockPos pos) {
        BlockState state = f_9244_.m_8055_(pos);
        if (state.m_60795_() || !GameplayHooks.get().breakBlock(f_9244_, gameModeForPlayer, f_9245_, pos)
                || f_9245_.m_36187_(f_9244_, pos, gameModeForPlayer)) {
            return false;
        }
        BlockEntity blockEntity = f_9244_.m_7702_(pos);
        Block block = state.m_60734_();
        // The tool is not worn down by the break here. Nothing stops the break when the held item
        // may not attack blocks or the player may not change operator-only blocks, as both do in
        // the game.
        ItemStack tool = f_9245_.m_21205_().m_41777_();
        boolean canHarvest = !state.m_60834_();
        block.m_5707_(f_9244_, pos, state, f_9245_);
        boolean removed = f_9244_.m_7471_(pos, false);
        if (removed && canHarvest && !m_9295_()) {
            block.m_6240_(f_9244_, f_9245_, pos, state, blockEntity, tool);
        }
        return removed;
    }

    /**
     * useItemOn: a right click on a block with the item of the hand. The loader's right-click event may take it;
     * a spectator only opens the block's menu; otherwise the block is used (unless the player sneaks with something
     * in hand), and when that does not consume the click the item is used on the block (its count kept in
     * creative).
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        BlockState state = level.m_8055_(pos);
        GameplayHooks.RightClick click = GameplayHooks.get().rightClickBlock(player, hand, pos, hit);
        if (click.cancelled()) {
            return click.result();
        }
        if (gameModeForPlayer == GameType.SPECTATOR) {
            net.minecraft.world.MenuProvider menu = state.m_60750_(level, pos);
            if (menu == null) {
                return InteractionResult.PASS;
            }
            player.m_5893_(menu);
            return InteractionResult.SUCCESS;
        }
        boolean handsFull = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        boolean bypassBlock = player.m_36341_() && handsFull;
        if (Boolean.TRUE.equals(click.useBlock()) || click.useBlock() == null && !bypassBlock) {
            InteractionResult result = state.m_60664_(level, player, hand, hit);
            if (result.m_19077_()) {
                return result;
            }
        }
        if (Boolean.FALSE.equals(click.useItem())
                || !Boolean.TRUE.equals(click.useItem()) && (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_()))) {
            return InteractionResult.PASS;
        }
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (m_9295_()) {
            int count = stack.m_41613_();
            InteractionResult result = stack.m_41661_(context);
            stack.m_41764_(count);
            return result;
        }
        return stack.m_41661_(context);
    }

    /**
     * useItem: a right click with the item of the hand in the air. Not for spectators nor an item cooling down; the
     * loader's right-click event may take it; otherwise the item is used and the hand holds what the use left.
     */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) {
            return InteractionResult.PASS;
        }
        InteractionResult taken = GameplayHooks.get().rightClickItem(player, hand);
        if (taken != null) {
            return taken;
        }
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> holder = stack.m_41682_(level, player, hand);
        ItemStack after = holder.m_19095_();
        if (after == stack && after.m_41613_() == count) {
            return holder.m_19089_();
        }
        if (after != stack) {
            player.m_21008_(hand, after);
        }
        if (m_9295_() && !after.m_41619_()) {
            after.m_41764_(count);
        }
        if (after.m_41619_()) {
            player.m_21008_(hand, ItemStack.f_41583_);
        }
        return holder.m_19089_();
    }
}
