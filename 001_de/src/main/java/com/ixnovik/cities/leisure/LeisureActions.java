package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.block.RideBlock;
import com.ixnovik.cities.leisure.block.SlideChuteBlock;
import com.ixnovik.cities.leisure.ride.SlideRideEntity;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatEntity;
import com.ixnovik.cities.leisure.seat.Sittables;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Entry point for using interactive leisure blocks: rides, slide chutes and seats.
 */
public final class LeisureActions {

  private LeisureActions() {}

  /** True when the block is a ride, a slide chute or something to sit on. */
  public static boolean usable(BlockState state) {
    if (state.m_60734_() instanceof RideBlock) {
      return true;
    }
    if (state.m_60734_() instanceof SlideChuteBlock) {
      return true;
    }
    return Sittables.isSittable(state);
  }

  /**
   * Activates a leisure block for a player: starts a ride or the slide, or sits the player down.
   * Returns true when something happened.
   */
  public static boolean activate(ServerPlayer player, BlockPos pos, Vec3 hit) {
    // Any of these four player checks stops the action before the world is read.
    if (player.m_5833_() || !player.m_6084_() || player.m_5803_()
        || player.m_20159_()) {
      return false;
    }
    ServerLevel level = player.m_284548_();
    // Positions that fail this level check are refused before their block state is read.
    if (!level.m_46749_(pos)) {
      return false;
    }
    BlockState state = level.m_8055_(pos);
    // Rides and chutes are tested before the sittable check, so a block that is both a ride and
    // sittable always starts the ride.
    if (state.m_60734_() instanceof RideBlock ride) {
      boolean ok = ride.startRide(level, pos, state, player, hit);
      // Every false from startRide is reported as a full ride.
      if (!ok) {
        player.m_5661_(
            Component.m_237115_("message.b7_cities.ride_full"), true);
      }
      return ok;
    }
    if (state.m_60734_() instanceof SlideChuteBlock) {
      return SlideRideEntity.start(level, pos, state, player);
    }
    if (!Sittables.isSittable(state)) {
      return false;
    }
    // Only LeisureSeat blocks can refuse here; other sittable blocks skip this check.
    if (state.m_60734_() instanceof LeisureSeat seat && !seat.canSitDown(state, pos, player)) {
      player.m_5661_(
          Component.m_237115_("message.b7_cities.seat_closed"), true);
      return false;
    }
    // An empty result means every seat at this block is taken.
    var seat = Sittables.freeSeat(level, pos, state, hit);
    if (seat.isEmpty()) {
      player.m_5661_(
          Component.m_237115_("message.b7_cities.seat_taken"), true);
      return false;
    }
    return SeatEntity.sit(level, player, seat.get());
  }
}
