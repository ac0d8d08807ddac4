package com.ixnovik.cities.leisure.ride;

import de.calsator.world.port211.Input;

import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Reads a rider's movement keys: on the server from the player's last input packet, on the client from a source the
 * client registers in {@link #clientInput}.
 */
public final class RiderInput {

    /** Client-side input source; may return null when it has no input for the entity. */
    public static volatile Function<Entity, Input> clientInput = rider -> null;

    private RiderInput() {
    }

    public static Input of(Entity rider) {
        // Server players read their last input packet, and client-side entities read the
        // registered source. Any other rider, including null, gets EMPTY.
        if (rider instanceof ServerPlayer player) {
            return Input.lastClientInput(player);
        }
        if (rider != null && rider.m_9236_().m_5776_()) {
            Input local = clientInput.apply(rider);
            return local == null ? Input.EMPTY : local;
        }
        return Input.EMPTY;
    }

    /**
     * Arms an unarmed player once they release sneak. While they still hold it, their sneaking is cleared and they
     * stay unarmed.
     *
     * @return the new armed state
     */
    public static boolean guardSneak(Entity rider, boolean armed) {
        // Non-players are always armed, and an armed rider never becomes unarmed here.
        if (armed || !(rider instanceof ServerPlayer player)) {
            return true;
        }
        if (!Input.lastClientInput(player).shift()) {
            return true;
        }
        player.m_20260_(false);
        return false;
    }
}
