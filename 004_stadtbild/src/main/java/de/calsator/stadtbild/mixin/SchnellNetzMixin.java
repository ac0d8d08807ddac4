/*
 * Diverts the Math.hypot calls in the network class's static hasTurning method to Schnell.hypot,
 * with a static handler to match. No error is raised if the target holds no such call.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Network")
public abstract class SchnellNetzMixin {

    @Redirect(method = "hasTurning",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"),
            require = 0)
    private static double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
