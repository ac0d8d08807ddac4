/*
 * Swaps V5Grid's `dilate`, `erode` and `distanceTo` for the Morph versions while `Schnell.an()` is
 * on. When `Morph.PRUEFEN` is set, the originals run instead and their results are compared with
 * the Morph results. The two modes exclude each other: the head hooks return early while PRUEFEN
 * is set, and the return hooks return early while it is clear. Each replaced call increments the
 * `Morph.SCHNELL` counter.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5Grid;

import de.calsator.stadtbild.plan.Morph;
import de.calsator.stadtbild.plan.Schnell;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(V5Grid.class)
public abstract class SchnellGridMixin {

    @Inject(method = "dilate", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7stadtbild$dilate(boolean[] a, int w, int h, int r,
                                           CallbackInfoReturnable<boolean[]> done) {
        // In check mode the original must run, so nothing is cancelled here.
        if (!Schnell.an() || Morph.PRUEFEN) return;
        Morph.SCHNELL.increment();
        done.setReturnValue(Morph.dilate(a, w, h, r));
    }

    @Inject(method = "erode", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7stadtbild$erode(boolean[] a, int w, int h, int r,
                                          CallbackInfoReturnable<boolean[]> done) {
        if (!Schnell.an() || Morph.PRUEFEN) return;
        Morph.SCHNELL.increment();
        done.setReturnValue(Morph.erode(a, w, h, r));
    }

    @Inject(method = "distanceTo", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7stadtbild$abstand(boolean[] solid, int w, int h,
                                            CallbackInfoReturnable<double[]> done) {
        if (!Schnell.an() || Morph.PRUEFEN) return;
        // A null from `Morph.distanceTo` means no fast result for this input. The original then
        // runs and the counter is left unchanged.
        double[] d = Morph.distanceTo(solid, w, h);
        if (d == null) return;
        Morph.SCHNELL.increment();
        done.setReturnValue(d);
    }

    @Inject(method = "dilate", at = @At("RETURN"), require = 0)
    private static void b7stadtbild$pruefeDilate(boolean[] a, int w, int h, int r,
                                                 CallbackInfoReturnable<boolean[]> done) {
        if (!Morph.PRUEFEN || !Schnell.an()) return;
        // At RETURN, `getReturnValue` holds the original's result, which is compared against a
        // fresh Morph result for the same arguments.
        Morph.vergleiche(done.getReturnValue(), Morph.dilate(a, w, h, r));
    }

    @Inject(method = "erode", at = @At("RETURN"), require = 0)
    private static void b7stadtbild$pruefeErode(boolean[] a, int w, int h, int r,
                                                CallbackInfoReturnable<boolean[]> done) {
        if (!Morph.PRUEFEN || !Schnell.an()) return;
        Morph.vergleiche(done.getReturnValue(), Morph.erode(a, w, h, r));
    }

    @Inject(method = "distanceTo", at = @At("RETURN"), require = 0)
    private static void b7stadtbild$pruefeAbstand(boolean[] solid, int w, int h,
                                                  CallbackInfoReturnable<double[]> done) {
        if (!Morph.PRUEFEN || !Schnell.an()) return;
        double[] d = Morph.distanceTo(solid, w, h);
        // Inputs for which Morph gives null are not compared.
        if (d == null) return;
        Morph.vergleiche(done.getReturnValue(), d);
    }
}
