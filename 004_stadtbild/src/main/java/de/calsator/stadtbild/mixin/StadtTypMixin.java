/*
 * Gives each town object a StadtTyp field, set and read through TypTraeger (PrimaerMixin sets it
 * at the start of the primary build), and overrides ringR for RASTER towns. For that type, ringR
 * returns StadtTyp.rasterWall of the shadowed ringRadius and the given angle. For any other type,
 * or while the field is unset, the original runs.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.TypTraeger;
import de.calsator.stadtbild.plan.StadtTyp;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Town")
public abstract class StadtTypMixin implements TypTraeger {

    /**
     * Null until setzeTyp is called.
     */
    @Unique
    private StadtTyp b7stadtbild$typ;

    /**
     * Binds only if the target declares a double field with this exact name.
     */
    @Shadow
    double ringRadius;

    @Inject(method = "ringR", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7stadtbild$wall(double winkel, CallbackInfoReturnable<Double> done) {
        if (b7stadtbild$typ == StadtTyp.RASTER) {
            done.setReturnValue(StadtTyp.rasterWall(ringRadius, winkel));
        }
    }

    @Override
    public StadtTyp b7stadtbild$typ() {
        return b7stadtbild$typ;
    }

    @Override
    public void b7stadtbild$setzeTyp(StadtTyp typ) {
        this.b7stadtbild$typ = typ;
    }
}
