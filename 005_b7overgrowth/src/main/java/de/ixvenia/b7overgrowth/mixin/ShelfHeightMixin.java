/*
 * Lets ShopKinds replace the prop id before V6Bauten.prop places it.
 */
package de.ixvenia.b7overgrowth.mixin;

import de.ixvenia.b7overgrowth.gen.ShopKinds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets ShopKinds replace the prop id before V6Bauten.prop places it.
 */
@Pseudo @Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten", remap = false)
abstract class ShelfHeightMixin {

    /**
     * With argsOnly, the single String parameter id is swapped at the head of prop for the value
     * ShopKinds.twoHigh returns.
     */
    @ModifyVariable(method = "prop(IIILjava/lang/String;I)Z", at = @At("HEAD"), argsOnly = true,
                    require = 0, remap = false)
    private String b7$twoHigh(String id) {
        return ShopKinds.twoHigh(id);
    }
}
