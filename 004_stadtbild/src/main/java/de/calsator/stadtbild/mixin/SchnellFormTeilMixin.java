/*
 * Sends the Math.hypot calls in the nested Shape class's tileAt through Schnell.hypot. The handler
 * is an instance method because tileAt is one, and zero matches are tolerated.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Shape$Shape")
public abstract class SchnellFormTeilMixin {

    @Redirect(method = "tileAt",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"),
            require = 0)
    private double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
