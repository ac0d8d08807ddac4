/*
 * Redirects each Math.hypot call in build, junctions, nearJunction and lambda$build$0 of the
 * raster class to Schnell.hypot. The handler is static to match the targets, and targets without a
 * match are skipped.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com.ixnovik.cities.city.v5.V5Raster")
public abstract class SchnellRasterMixin {

    @Redirect(method = { "build", "junctions", "nearJunction", "lambda$build$0" },
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;hypot(DD)D"),
            require = 0)
    private static double b7stadtbild$hypot(double x, double y) {
        return Schnell.hypot(x, y);
    }
}
