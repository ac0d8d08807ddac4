/*
 * Adds to ChunkGenerator a way to rebuild its memoized per-step feature list through
 * ChunkGeneratorFeaturesRefresh. The refresh swaps in a new Guava memoized supplier that calls
 * FeatureSorter.m_220603_ over the biome source's m_207840_() entries, mapped through f_223021_
 * and m_47818_(), with true.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.google.common.base.Suppliers;

import de.calsator.world.port211.ChunkGeneratorFeaturesRefresh;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ChunkGenerator.class)
abstract class Port201ChunkGeneratorFeaturesMixin implements ChunkGeneratorFeaturesRefresh {
    @Shadow
    @Mutable
    @Final
    private Supplier<List<FeatureSorter.StepFeatureData>> f_223020_;

    @Shadow
    @Final
    private Function<Holder<Biome>, BiomeGenerationSettings> f_223021_;

    @Shadow
    @Final
    protected BiomeSource f_62137_;

    @Override
    public void dtcPort201$refreshFeaturesPerStep() {
        // The lambda is lazy: the biome list is copied and sorted on the first get() after the
        // refresh, then cached; List.copyOf throws on null entries, and each refresh discards the
        // earlier cache.
        f_223020_ = Suppliers.memoize(() -> FeatureSorter.m_220603_(
                List.copyOf(f_62137_.m_207840_()),
                holder -> f_223021_.apply(holder).m_47818_(),
                true));
    }
}
