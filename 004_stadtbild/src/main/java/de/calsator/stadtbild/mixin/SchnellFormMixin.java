/*
 * Routes every Math.hypot call in segDist, exits, ground and capitalGround of the target shape
 * class to Schnell.hypot. `require = 0` means no error is raised if no call site matches.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Shape")
public abstract class SchnellFormMixin {

    @Redirect(method = { "segDist", "exits", "ground", "capitalGround" },
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"),
            require = 0)
    private static double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
