/*
 * Brackets each call of the decor class's fillers method with Hauspruefer.stadtAnfang at its head
 * and Hauspruefer.stadtEnde at each normal return, so Hauspruefer sees where one run starts and
 * ends. An exception thrown out of fillers skips stadtEnde.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.haus.Hauspruefer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V5Decor")
public abstract class StadtFuellerEndeMixin {

    @Inject(method = "fillers", at = @At("HEAD"), require = 0)
    private void b7stadtbild$anfang(CallbackInfo done) {
        Hauspruefer.stadtAnfang();
    }

    @Inject(method = "fillers", at = @At("RETURN"), require = 0)
    private void b7stadtbild$ende(CallbackInfo done) {
        Hauspruefer.stadtEnde();
    }
}
