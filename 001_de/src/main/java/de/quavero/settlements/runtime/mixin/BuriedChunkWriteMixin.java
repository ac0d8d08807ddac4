/*
 * Injects at the return of a LevelChunk block-write method and forwards each real change to
 * BuriedSoilOrigins.replaced. It passes the chunk, the position, the previous state and the new
 * state.
 */
package de.quavero.settlements.runtime.mixin;

import de.quavero.settlements.runtime.mission.BuriedSoilOrigins;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports every block change of a loaded chunk to the buried soil tracking, which records the
 * mission soil a reset placed and drops origins whose block was replaced.
 */
@Mixin(LevelChunk.class)
abstract class BuriedChunkWriteMixin {
    /**
     * setBlockState returns the previous state, or null when nothing changed; only real changes
     * are reported.
     */
    @Inject(method = "m_6978_", at = @At("RETURN"))
    private void dtc$soilReplaced(BlockPos pos, BlockState state, boolean moved,
                                  CallbackInfoReturnable<BlockState> cir) {
        // The injection runs at RETURN, so the method's result, the previous state, is already
        // known. A null result means no change, and no report is made.
        BlockState previous = cir.getReturnValue();
        if (previous != null) {
            // The double cast through Object is needed because the mixin class is not a LevelChunk
            // at compile time; at runtime this is the chunk itself.
            BuriedSoilOrigins.replaced((LevelChunk) (Object) this, pos, previous, state);
        }
    }
}
