/*
 * Mixes into NoiseBasedChunkGenerator so that each generator implements NativeNoiseColumnAccess.
 * Mixin fills in the abstract method with a call to the named generator method.
 */
package com.ixnovik.cities.capital.runtime.mixin;

import com.ixnovik.cities.capital.runtime.NativeNoiseColumnAccess;

import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class DtcNoiseColumnSamplerInvoker implements NativeNoiseColumnAccess {
    /**
     * The arguments pass through unchanged: the height accessor, random state, block X and Z, a
     * holder the column may be written into, and a stop predicate on block states. The OptionalInt
     * comes straight from the target method.
     */
    @Invoker("m_224239_")
    @Override
    public abstract OptionalInt dtcCities$iterateNoiseColumn(
            LevelHeightAccessor levelHeightAccessor,
            RandomState randomState,
            int blockX,
            int blockZ,
            MutableObject<NoiseColumn> columnRef,
            Predicate<BlockState> stopPredicate
    );
}
