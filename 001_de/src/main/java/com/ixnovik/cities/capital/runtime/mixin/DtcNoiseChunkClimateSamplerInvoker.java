/*
 * Uses a Mixin invoker on NoiseChunk to call one of its methods, which takes a noise router and a
 * list of climate parameter points and returns a Climate.Sampler, from outside that class.
 */
package com.ixnovik.cities.capital.runtime.mixin;

import java.util.List;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseChunk.class)
public interface DtcNoiseChunkClimateSamplerInvoker {
    @Invoker("m_224359_")
    Climate.Sampler dtcCities$cachedClimateSampler(
            NoiseRouter noiseRouter,
            List<Climate.ParameterPoint> externalOptions
    );
}
