/*
 * Memoizes how a holder density function is mapped. Before the usual mapping runs,
 * DtcDensityMapMemo is asked for a stored result for this visitor and holder, and a non-null
 * answer is returned at once. After a normal mapping, the result is passed back to the memo.
 */
package de.quavero.dtc.biomes.mixin;

import de.quavero.dtc.biomes.worldgen.DtcDensityMapMemo;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DensityFunctions.HolderHolder.class)
public abstract class DtcDensityHolderMapMixin {
    @Inject(method = "m_207456_", at = @At("HEAD"), cancellable = true)
    private void dtcBiomes$reuseMappedHolder(DensityFunction.Visitor visitor,
            CallbackInfoReturnable<DensityFunction> returnable) {
        DensityFunction mapped = DtcDensityMapMemo.mappedHolder(visitor, this);
        if (mapped != null) {
            returnable.setReturnValue(mapped);
        }
    }

    /**
     * This runs only when the head injection did not cancel, so only freshly mapped results reach
     * rememberHolder.
     */
    @Inject(method = "m_207456_", at = @At("RETURN"))
    private void dtcBiomes$rememberMappedHolder(DensityFunction.Visitor visitor,
            CallbackInfoReturnable<DensityFunction> returnable) {
        DtcDensityMapMemo.rememberHolder(visitor, this, returnable.getReturnValue());
    }
}
