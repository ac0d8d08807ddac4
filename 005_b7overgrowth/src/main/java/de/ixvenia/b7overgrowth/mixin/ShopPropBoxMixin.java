package de.ixvenia.b7overgrowth.mixin;

import de.ixvenia.b7overgrowth.gen.ShopKinds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns the prop box from ShopKinds instead of the V6Bauten one whenever ShopKinds
 * knows a box for the id.
 */
@Pseudo @Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten", remap = false)
abstract class ShopPropBoxMixin {

    /**
     * Cancels only when ShopKinds knows a box. A null result lets the original box method compute
     * its own.
     */
    @Inject(method = "box", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void b7$box(String id, CallbackInfoReturnable<double[]> cir) {
        double[] b = ShopKinds.box(id);
        if (b != null) {
            cir.setReturnValue(b);
        }
    }
}
