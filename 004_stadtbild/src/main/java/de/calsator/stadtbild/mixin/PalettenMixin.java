/*
 * Replaces the result of the target palette class's static factory `of` with a palette built from
 * a string table that `Stadtpalette.waehle` picks for a biome role name and a seed. If `waehle`
 * returns null, or any step throws, the original factory runs unchanged. The constructor handle is
 * looked up once and then cached in a static field.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.biome.DtcBiomeRole;

import de.calsator.stadtbild.haus.Stadtpalette;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten$Pal")
public abstract class PalettenMixin {

    /**
     * Cached handle for the constructor that takes fifteen strings, a boolean and one more string.
     * It stays null until a lookup succeeds, so a failed lookup is tried again on the next call.
     */
    @Unique
    private static MethodHandle b7stadtbild$neu;

    @Inject(method = "of", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7stadtbild$viertel(DtcBiomeRole best, long seed, CallbackInfoReturnable<Object> done) {
        // A null role is chosen as if its name were PINE_FOREST.
        Object[] viertel = Stadtpalette.waehle(best == null ? "PINE_FOREST" : best.name(), seed);
        // Null means there is no replacement, so the original `of` runs.
        if (viertel == null) return;
        try {
            if (b7stadtbild$neu == null) {
                // After mixing in, lookupClass() is the target Pal class itself
                MethodHandles.Lookup lk = MethodHandles.lookup();
                Class<?> s = String.class;
                b7stadtbild$neu = lk.findConstructor(lk.lookupClass(), MethodType.methodType(
                        void.class,
                        s, s, s, s, s, s, s, s, s, s, s, s, s, s, s,
                        boolean.class,
                        s));
            }
            // Array slots 0 to 14 fill the leading strings, slot 16 the boolean and slot 15 the
            // last string, so the array order differs from the parameter order. A wrong type in
            // any slot throws inside the try, and the original `of` then runs.
            done.setReturnValue(b7stadtbild$neu.invoke(
                    (String) viertel[0], (String) viertel[1], (String) viertel[2], (String) viertel[3],
                    (String) viertel[4], (String) viertel[5], (String) viertel[6], (String) viertel[7],
                    (String) viertel[8], (String) viertel[9], (String) viertel[10],
                    (String) viertel[11], (String) viertel[12], (String) viertel[13],
                    (String) viertel[14],
                    ((Boolean) viertel[16]).booleanValue(),
                    (String) viertel[15]));
        } catch (Throwable tippfehler) {
        }
    }
}
