/*
 * Places V4 city content for one generation chunk as a world-generation feature step. It first
 * checks that the call runs in a WorldGenRegion of the Overworld, with the level's live,
 * plan-bound generator, and that the feature origin lies in the region's current chunk. It then
 * looks up the session binding for that level and generator and hands the write to it. The wrong
 * region type, dimension or a generator without a city plan returns false; a mismatched generator,
 * a wrong origin or a missing binding throws.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;
import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Feature that hands the current generation chunk to the bound V4 city materialization session.
 */
public final class DtcV4CityMaterializationFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Shared registry of per-level bindings; the feature keeps no other state.
     */
    private final DtcV4MaterializationSessions sessions;

    public DtcV4CityMaterializationFeature(Codec<NoneFeatureConfiguration> codec, DtcV4MaterializationSessions sessions) {
        super(codec);
        this.sessions = Objects.requireNonNull(sessions, "V4 materialization sessions");
    }

    /**
     * Writes the current chunk through the exact session bound to the live Overworld generator.
     * Throws when the generator, origin chunk or session binding does not match.
     */
    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        Objects.requireNonNull(context, "feature context");
        if (!(context.m_159774_() instanceof WorldGenRegion region)) return false;
        ServerLevel level = region.m_6018_();
        ChunkGenerator generator = context.m_159775_();
        if (!Level.f_46428_.equals(level.m_46472_())) return false;
        // Identity comparison: a generator instance that is not the one reached through the level
        // is rejected even if it would compare equal.
        if (level.m_7726_().m_8481_() != generator) {
            throw new IllegalStateException("V4 city materialization feature received a non-live generator instance");
        }
        if (!DtcV4CityTerrainLifecycle.requiresCityPlan(generator)) return false;
        ChunkPos currentChunk = region.m_143488_();
        int originChunkX = SectionPos.m_123171_(context.m_159777_().m_123341_());
        int originChunkZ = SectionPos.m_123171_(context.m_159777_().m_123343_());
        // The origin's chunk coordinates must equal the region's current chunk; an origin in a
        // neighbouring chunk throws instead of being skipped.
        if (originChunkX != currentChunk.f_45578_ || originChunkZ != currentChunk.f_45579_) {
            throw new IllegalStateException("V4 city materialization origin differs from the current generation chunk");
        }

        // An absent binding means generation reached this chunk before bind ran for the level, and
        // that throws rather than returning false.
        DtcV4MaterializationSessions.Binding binding = sessions.findExact(level, generator)
                .orElseThrow(() -> new IllegalStateException(
                        "V4 city materialization feature ran before its exact plan session bound"));
        return binding.writeCurrentChunk(region);
    }
}
