/*
 * Replaces the array fill of the two-argument density wrapper with a direct sum when Puffer.AN is
 * set and the wrapper's operation constant is the addition. The first argument fills ziel, the
 * second fills an array borrowed from Puffer, and the two are added element by element. In all
 * other cases the original method runs. The operation is read through a method handle that is
 * looked up once and cached statically.
 */
package de.calsator.leistung.mixin.gen;

import de.calsator.leistung.Puffer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rechnet das Befuellen von Feldern bei Additionen direkt mit einem geliehenen Puffer aus.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Ap2")
public abstract class Ap2AdditionMixin {

    @Shadow @Final private DensityFunction f_208398_;
    @Shadow @Final private DensityFunction f_208399_;

    /**
     * Getter typed Object to Object, so invokeExact matches the (Object) this call below;
     * concurrent first calls may each build it, and the last write stays.
     */
    @Unique private static volatile MethodHandle b7leistung$art;
    /**
     * Once any lookup or check fails, every later call on any instance skips the fast path.
     */
    @Unique private static volatile boolean b7leistung$kaputt;

    @Unique
    private boolean b7leistung$istAddition() {
        if (b7leistung$kaputt) return false;
        try {
            var zugriff = b7leistung$art;
            if (zugriff == null) {
                Class<?> art = Class.forName(
                        "net.minecraft.world.level.levelgen.DensityFunctions$TwoArgumentSimpleFunction$Type",
                        false, this.getClass().getClassLoader());
                MethodHandle lesen;
                // Tries the field name f_208397_ first and falls back to type only when that field
                // does not exist.
                try {
                    lesen = MethodHandles.lookup().findGetter(this.getClass(), "f_208397_", art);
                } catch (NoSuchFieldException kartenname) {
                    lesen = MethodHandles.lookup().findGetter(this.getClass(), "type", art);
                }
                zugriff = lesen.asType(MethodType.methodType(Object.class, Object.class));
                b7leistung$art = zugriff;
            }
            Object ergebnis = zugriff.invokeExact((Object) this);
            // The constant counts as addition only if it is first in its enum and named ADD;
            // either mismatch leaves the original method in charge.
            return ((Enum<?>) ergebnis).ordinal() == 0 && "ADD".equals(((Enum<?>) ergebnis).name());
        } catch (Throwable alt) {
            b7leistung$kaputt = true;
            return false;
        }
    }

    @Inject(
            method = "m_207362_([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void b7leistung$addition(double[] ziel, DensityFunction.ContextProvider orte, CallbackInfo info) {
        if (!Puffer.AN || !this.b7leistung$istAddition()) return;

        // Example: first function {1, 2}, second {3, 4}, so ziel ends as {4, 6}.
        f_208398_.m_207362_(ziel, orte);
        double[] nebenziel = Puffer.nimm(ziel.length);
        try {
            f_208399_.m_207362_(nebenziel, orte);
            for (int i = 0; i < ziel.length; i++) ziel[i] += nebenziel[i];
        } finally {
            Puffer.gib(nebenziel);
        }
        // Cancelling at HEAD stops the original body from filling ziel again.
        info.cancel();
    }
}
