/*
 * Adjusts the town primary-road builder by a town type. At the head of `build` the type is chosen
 * from the town's character, shape form and seed. It is stored on the town through `TypTraeger`
 * and in the thread-local `StadtTyp.AKTUELL`, where the later hooks read it back. The ring
 * amplitude array written to the town is swapped for the type's wall array. Each 0.55 literal in
 * `build` becomes the type's `kreiselAnteil`. In `route`, the `deflect` call is skipped for types
 * marked `gerade`. With `StadtTyp.an()` false, every hook passes the original values through.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v6.V6Town;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.TypTraeger;
import de.calsator.stadtbild.plan.StadtTyp;

import java.util.List;
import java.util.Random;
import java.util.function.BiPredicate;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.ixnovik.cities.city.v6.V6Primary")
public abstract class PrimaerMixin {

    @Inject(method = "build", at = @At("HEAD"), require = 0)
    private static void b7stadtbild$typ(V6Town t, CallbackInfoReturnable<?> done) {
        // Clears the thread-local so no type from an earlier build on this thread stays set.
        if (!StadtTyp.an()) { StadtTyp.AKTUELL.remove(); return; }
        // A null shape passes a null form to `fuer`.
        StadtTyp typ = StadtTyp.fuer(t.character, t.shape == null ? null : t.shape.form(), t.seed);
        ((TypTraeger) t).b7stadtbild$setzeTyp(typ);
        // Kept per thread because the constant hook and the `route` hook receive no town to read
        // the type from.
        StadtTyp.AKTUELL.set(typ);
    }

    @WrapOperation(method = "build",
            at = @At(value = "FIELD",
                    target = "Lcom/ixnovik/cities/city/v6/V6Town;ringAmp:[D",
                    opcode = Opcodes.PUTFIELD),
            require = 0)
    private static void b7stadtbild$wall(V6Town t, double[] amp, Operation<Void> tu) {
        StadtTyp typ = StadtTyp.an() ? ((TypTraeger) t).b7stadtbild$typ() : null;
        // A null type keeps the array that `build` computed.
        tu.call(t, typ == null ? amp : typ.wall());
    }

    @ModifyConstant(method = "build", constant = @Constant(doubleValue = 0.55), require = 0)
    private static double b7stadtbild$kreisel(double sz) {
        StadtTyp typ = StadtTyp.an() ? StadtTyp.AKTUELL.get() : null;
        // `@ModifyConstant` without an ordinal replaces every 0.55 literal in `build`, not just
        // one.
        return typ == null ? sz : typ.kreiselAnteil;
    }

    @WrapOperation(method = "route",
            at = @At(value = "INVOKE",
                    target = "Lcom/ixnovik/cities/city/v6/V6Town;deflect(Ljava/util/List;DLjava/util/Random;DDLjava/util/function/BiPredicate;DI)Ljava/util/List;"),
            require = 0)
    private static List<V5Geometry.P> b7stadtbild$gerade(List<V5Geometry.P> pfad, double kurve, Random r,
            double maxKnick, double stepLen, BiPredicate<Double, Double> walk, double a0, int stepCap,
            Operation<List<V5Geometry.P>> tu) {
        StadtTyp typ = StadtTyp.an() ? StadtTyp.AKTUELL.get() : null;
        // Returning the path skips `deflect` entirely, so that call draws nothing from `r`.
        if (typ != null && typ.gerade) return pfad;
        return tu.call(pfad, kurve, r, maxKnick, stepLen, walk, a0, stepCap);
    }
}
