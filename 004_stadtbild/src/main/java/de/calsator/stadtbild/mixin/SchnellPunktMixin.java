/*
 * Makes the point class's dist and length compute Math.hypot through Schnell.hypot, so distances
 * and lengths measured there follow Schnell's version. The handler is per instance because both
 * targets are.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.ixnovik.cities.city.v5.V5Geometry$P")
public abstract class SchnellPunktMixin {

    @Redirect(method = { "dist", "length" },
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"),
            require = 0)
    private double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
