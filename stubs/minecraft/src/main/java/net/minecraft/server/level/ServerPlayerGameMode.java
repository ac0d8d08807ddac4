// Stand-in for net.minecraft.server.level.ServerPlayerGameMode (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A player's game mode and the breaking of blocks by that player. */
public class ServerPlayerGameMode {
    /** level */
    protected ServerLevel f_9244_;
    /** player */
    protected final ServerPlayer f_9245_;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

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

    /** destroyBlock: removes the block; outside creative the block drops its harvest for the held tool */
    public boolean m_9280_(BlockPos pos) {
        BlockState state = f_9244_.m_8055_(pos);
        if (state.m_60795_() || f_9245_.m_36187_(f_9244_, pos, gameModeForPlayer)) {
            return false;
        }
        BlockEntity blockEntity = f_9244_.m_7702_(pos);
        Block block = state.m_60734_();
        ItemStack tool = f_9245_.m_21205_().m_41777_();
        block.m_5707_(f_9244_, pos, state, f_9245_);
        boolean removed = f_9244_.m_7471_(pos, false);
        if (removed && !m_9295_()) {
            block.m_6240_(f_9244_, f_9245_, pos, state, blockEntity, tool);
        }
        return removed;
    }
}
