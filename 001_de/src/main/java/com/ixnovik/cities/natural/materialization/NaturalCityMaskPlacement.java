/*
 * A placement filter that lets a feature place only where the natural-city runtime has decided to
 * materialize a city in the chunk being generated. It checks the region, the dimension and the
 * server-wide failure state first, then asks the materialization sessions for that server's
 * decision source. A missing source on an armed server, and any error while deciding, are routed
 * through NativeLostCitiesFailureState.fail and rethrown. Every other unmet condition just rejects
 * the position.
 */
package com.ixnovik.cities.natural.materialization;

import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.mojang.serialization.MapCodec;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class NaturalCityMaskPlacement extends PlacementFilter {
    public static final MapCodec<NaturalCityMaskPlacement> CODEC = MapCodec.unit(NaturalCityMaskPlacement::new);

    private final NaturalCityMaterializationSessions sessions;

    public NaturalCityMaskPlacement() {
        this(NaturalCityMaterializationSessions.INSTANCE);
    }

    /**
     * This constructor is package-visible so that a different sessions object can be supplied,
     * while the public no-argument constructor used by the codec binds the shared INSTANCE.
     */
    NaturalCityMaskPlacement(NaturalCityMaterializationSessions sessions) {
        this.sessions = Objects.requireNonNull(sessions, "materialization sessions");
    }

    @Override
    protected boolean m_213917_(PlacementContext context, RandomSource randomSource, BlockPos pos) {
        Objects.requireNonNull(context, "placement context");
        Objects.requireNonNull(pos, "placement origin");
        // Only a world-generation region exposes the generating chunk and the server level needed
        // below, so any other level rejects the position.
        if (!(context.m_191831_() instanceof WorldGenRegion region)) {
            return false;
        }
        ServerLevel level = region.m_6018_();
        if (!Level.f_46428_.equals(level.m_46472_())) {
            return false;
        }
        if (NativeLostCitiesFailureState.INSTANCE.isFailed(level.m_7654_())) {
            return false;
        }
        // With no decision source the position is rejected quietly, unless the server is armed.
        // There the absence is treated as a fault, and the exception returned by fail is thrown.
        NaturalCityChunkDecisionSource decisionSource = sessions.decisions(level.m_7654_()).orElse(null);
        if (decisionSource == null) {
            if (NativeLostCitiesFailureState.INSTANCE.isArmed(level.m_7654_())) {
                throw NativeLostCitiesFailureState.INSTANCE.fail(level.m_7654_(),
                    "Armed natural-city placement session has no decision source", null);
            }
            return false;
        }
        int chunkX = SectionPos.m_123171_(pos.m_123341_());
        int chunkZ = SectionPos.m_123171_(pos.m_123343_());
        // Only decide for the chunk the region is currently generating.
        ChunkPos origin = region.m_143488_();
        if (origin.f_45578_ != chunkX || origin.f_45579_ != chunkZ) {
            return false;
        }
        try {
            // A null decision makes requireNonNull throw, and the catch turns that into a recorded
            // failure like any other runtime or linkage error. Only MATERIALIZE lets the feature
            // place.
            return Objects.requireNonNull(decisionSource.decisionFor(chunkX, chunkZ),
                "natural-city chunk decision").action() == NaturalCityChunkDecision.Action.MATERIALIZE;
        } catch (RuntimeException | LinkageError failure) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(level.m_7654_(),
                "Natural-city placement decision failed at chunk " + chunkX + "," + chunkZ, failure);
        }
    }

    @Override
    public PlacementModifierType<?> m_183327_() {
        return DtcCityPlacementModifiers.NATURAL_CITY_MASK.get();
    }
}
