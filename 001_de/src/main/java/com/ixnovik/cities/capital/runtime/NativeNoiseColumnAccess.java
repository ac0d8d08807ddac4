/*
 * Lets callers probe a generator column for a height while receiving the column itself through the
 * columnRef holder, because the return value carries only the matched height. The caller supplies
 * the height accessor and random state that the column routine runs with.
 */
package com.ixnovik.cities.capital.runtime;

import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Duck interface a mixin adds to the noise chunk generator: runs the generator's own column
 * routine from the top down, filling the column and stopping at the first state the predicate
 * accepts. Returns that height, or empty when no state matched.
 */
public interface NativeNoiseColumnAccess {
    OptionalInt dtcCities$iterateNoiseColumn(
            LevelHeightAccessor levelHeightAccessor,
            RandomState randomState,
            int blockX,
            int blockZ,
            MutableObject<NoiseColumn> columnRef,
            Predicate<BlockState> stopPredicate);
}
