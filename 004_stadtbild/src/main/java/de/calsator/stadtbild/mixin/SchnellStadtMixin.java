/*
 * Sends Math.hypot in the town class's paint method to Schnell.hypot. Paint is an instance method,
 * so the handler is too, and a paint without hypot calls causes no failure.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Town")
public abstract class SchnellStadtMixin {

    @Redirect(method = "paint",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"),
            require = 0)
    private double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
