/*
 * Builds a WorldGenRegion that refuses old-chunk blending lookups, chunk-source and light-engine
 * access, block mutation and entity insertion by throwing IllegalStateException. Its biome lookups
 * are computed from the BiomeSource and RandomState supplied at construction.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;

final class StrictDetachedWorldGenRegion extends WorldGenRegion {
    private final BiomeSource biomeSource;
    private final RandomState randomState;

    /**
     * Both extra arguments must be non-null, and the remaining four pass unchanged to the
     * WorldGenRegion constructor.
     */
    StrictDetachedWorldGenRegion(ServerLevel level, List<ChunkAccess> chunks, ChunkStatus target,
            int writeRadius, BiomeSource biomeSource, RandomState randomState) {
        super(level, chunks, target, writeRadius);
        this.biomeSource = Objects.requireNonNull(biomeSource, "biomeSource");
        this.randomState = Objects.requireNonNull(randomState, "randomState");
    }

    /**
     * Each refused override throws as soon as it is called, naming the refused action in the
     * message.
     */
    @Override
    public boolean m_215159_(ChunkPos pos, int tickPeriod) {
        throw forbidden("old-chunk blending lookup");
    }

    @Override
    public ChunkSource m_7726_() {
        throw forbidden("live chunk source access");
    }

    @Override
    public LevelLightEngine m_5518_() {
        throw forbidden("live light engine access");
    }

    @Override
    public boolean m_6933_(BlockPos position, BlockState state, int flags, int recursionLimit) {
        throw forbidden("WorldGenRegion block mutation");
    }

    @Override
    public boolean m_7967_(Entity entity) {
        throw forbidden("entity insertion");
    }

    @Override
    public Holder<Biome> m_203675_(int x, int y, int z) {
        // Coordinates pass to the biome source unchanged, with the random state's sampler-style
        // argument.
        return biomeSource.m_203407_(x, y, z, randomState.m_224579_());
    }

    /**
     * Returns rather than throws, so each override can write throw forbidden(...) and still
     * satisfy its return type.
     */
    static IllegalStateException forbidden(String action) {
        return new IllegalStateException("Detached terrain region forbids " + action);
    }
}
