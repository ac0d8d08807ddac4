/*
 * Redirects Math.hypot in the streamline class's dir and field instance methods to Schnell.hypot,
 * so those two computations use Schnell's version. Targets without a hypot call are ignored.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Streamlines")
public abstract class SchnellStromlinienMixin {

    @Redirect(method = { "dir", "field" },
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"),
            require = 0)
    private double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
