/*
 * Provides two static checks used in city areas. cityDecoration swaps one specific block state for
 * the default state of another block. preventsContactDamage asks the feature reservation session
 * whether a position's column is reserved, and it does so only when the level and its generator
 * qualify.
 */
package de.calsator.world.port262.city;

import com.ixnovik.cities.city.terrain.v4.DtcV4FeatureReservationSession;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class CityBerrySafety {
    private CityBerrySafety() {
    }

    public static BlockState cityDecoration(BlockState candidate) {
        // Any candidate that does not match Blocks.f_50685_ is returned unchanged.
        return candidate.m_60713_(Blocks.f_50685_) ? Blocks.f_50035_.m_49966_() : candidate;
    }

    public static boolean preventsContactDamage(ServerLevel level, BlockPos pos) {
        // The reservation session is only consulted when three things hold: the level key equals
        // Level.f_46428_, the generator is a DtcV4ChunkGenerator, and that generator has a bound
        // city plan. If any of these fails, the method returns false.
        if (!Level.f_46428_.equals(level.m_46472_())
                || !(level.m_7726_().m_8481_() instanceof DtcV4ChunkGenerator generator)
                || generator.boundCityPlan().isEmpty()) {
            return false;
        }
        try {
            // Only the x and z coordinates are passed, so the answer is the same for every height
            // in the column.
            return DtcV4FeatureReservationSession.blocksForeignFeatureAt(generator,
                    pos.m_123341_(), pos.m_123343_());
        } catch (IllegalStateException reservationUnavailable) {
            // Without a reservation session, contact damage is not suppressed.
            return false;
        }
    }
}
