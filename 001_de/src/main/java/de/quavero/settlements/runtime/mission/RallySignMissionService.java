package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.DtcSettlementsApi;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Shows a leased block at a settlement's rally anchor and removes it by restoring the block
 * recorded under the mission's lease. show resolves the anchor through the settlement API and
 * turns the given appearance to the anchor's facing with orient. It places the block only in this
 * level's dimension, on a loaded position whose block is replaceable or already of the same type.
 * hide restores the block by the same lease ID.
 */
public final class RallySignMissionService {
    private final TemporaryBlockStateService temporaryBlocks;

    public RallySignMissionService() {
        this(new TemporaryBlockStateService());
    }

    public RallySignMissionService(TemporaryBlockStateService temporaryBlocks) {
        this.temporaryBlocks = temporaryBlocks;
    }

    public boolean show(
            ServerLevel level,
            UUID settlement,
            UUID mission,
            BlockState appearance) {
        var anchor = DtcSettlementsApi.get(level.m_7654_())
                .getRallyAnchor(settlement)
                .orElse(null);
        if (anchor == null
                || !anchor.position().dimension().equals(
                level.m_46472_().m_135782_().toString())) {
            return false;
        }
        var position = anchor.position().blockPos();
        // An unloaded anchor position is refused.
        if (!level.m_46805_(position)) return false;
        var oriented = orient(appearance, anchor.signFacing());
        var current = level.m_8055_(position);
        // A block of the same type may be replaced, so showing again over an already placed one
        // can succeed.
        if (!current.m_247087_()
                && !current.m_60713_(oriented.m_60734_())) {
            return false;
        }
        return temporaryBlocks.place(
                level, position, oriented, leaseId(mission));
    }

    public boolean hide(ServerLevel level, UUID mission) {
        return temporaryBlocks.restore(level, leaseId(mission));
    }

    public static String leaseId(UUID mission) {
        return "rally:" + mission;
    }

    static BlockState orient(BlockState state, String facing) {
        // Returns the state unchanged when it lacks f_61374_, when facing names no Direction
        // constant after upper-casing (north becomes NORTH), or when the direction's axis fails
        // m_122479_.
        if (!state.m_61138_(BlockStateProperties.f_61374_)) {
            return state;
        }
        try {
            var direction = Direction.valueOf(
                    facing.toUpperCase(Locale.ROOT));
            return direction.m_122434_().m_122479_()
                    ? state.m_61124_(
                    BlockStateProperties.f_61374_,
                    direction)
                    : state;
        } catch (IllegalArgumentException ignored) {
            return state;
        }
    }
}
