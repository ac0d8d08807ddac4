/*
 * Records a server player's movement keys as seven flags. `lastClientInput` derives them from the
 * signs of `f_20902_` and `f_20900_` plus `m_6144_` and `m_20142_`. `startRiding` zeroes those
 * fields through `resetRiding` before calling `m_7998_`.
 */
package de.calsator.world.port211;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public record Input(
        boolean forward, boolean backward, boolean left, boolean right,
        boolean jump, boolean shift, boolean sprint
) {
    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);

    private static boolean jumping(LivingEntity player) {
        return player.f_20899_;
    }

    public static Input lastClientInput(ServerPlayer player) {
        // A null player gives all flags false.
        if (player == null) {
            return EMPTY;
        }
        // When `m_20159_` is false, only the shift and sprint flags are read, and the movement and
        // jump flags stay false.
        if (!player.m_20159_()) {
            return new Input(false, false, false, false, false, player.m_6144_(), player.m_20142_());
        } else {
            // Each axis sets at most one flag, for example `f_20902_` = 0.5 gives forward only,
            // and 0 gives neither.
            return new Input(
                    player.f_20902_ > 0.0F, player.f_20902_ < 0.0F, player.f_20900_ > 0.0F, player.f_20900_ < 0.0F, Input.jumping(player), player.m_6144_(), player.m_20142_()
            );
        }
    }

    public static boolean startRiding(ServerPlayer player, Entity vehicle) {
        // Reset comes first, so values set before riding do not carry into the new vehicle's
        // input.
        resetRiding(player);
        return player.m_7998_(vehicle, true);
    }

    public static void resetRiding(ServerPlayer player) {
        player.f_20900_ = 0.0F;
        player.f_20902_ = 0.0F;
        player.m_6862_(false);
    }
}
