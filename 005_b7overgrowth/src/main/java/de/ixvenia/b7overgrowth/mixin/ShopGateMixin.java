/*
 * After V6Haus.build finishes, gives every house implementing ShopKinds.Gates the shared V6Bauten
 * grid g so it can place its gates.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;
import com.ixnovik.cities.city.v5.runtime.V6Haus;

import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once V6Haus.build is done, lets every house that implements ShopKinds.Gates place its
 * gates on the shared V6Bauten grid.
 */
@Pseudo @Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Haus", remap = false)
abstract class ShopGateMixin {

    @Shadow @Final private List<V6Haus.House> houses;
    @Shadow @Final V6Bauten g;

    /**
     * TAIL runs after build's own work, so the gates are placed on the finished grid.
     */
    @Inject(method = "build", at = @At("TAIL"), require = 0, remap = false)
    private void b7$gates(CallbackInfo ci) {
        try {
            for (V6Haus.House h : houses) {
                if (h instanceof ShopKinds.Gates sd) {
                    sd.b7$gates(g);
                }
            }
        } catch (Throwable t) {
            // One exception ends the loop, so the houses after the failing one place no gates.
            ShopKinds.log("B7_GATE error " + t);
        }
    }
}
