/*
 * Replaces Math.hypot with Schnell.hypot at each call in costField, astar and build of the
 * primary-road class, the same class PrimaerMixin targets. Methods without a matching call are
 * tolerated.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Primary")
public abstract class SchnellHauptstrassenMixin {

    @Redirect(method = { "costField", "astar", "build" },
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"),
            require = 0)
    private static double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
