/*
 * Gives the city decision resolver's certification pool the worker count from
 * B7Leistung.weltgenKerne in place of the processor count. Each pool certifyPool returns is
 * registered with Pools under the PRUEFEN kind.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Pools;

import java.util.concurrent.ExecutorService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Weltgen-Kernzahl fuer die Stadtentscheidung; der Pruef-Pool wird in Pools
 * gemerkt.
 */
@Mixin(targets = "com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver")
public abstract class PhysicalNaturalCityDecisionResolverKerneMixin {
    /**
     * Static like certifyPool itself, because a Mixin handler must match the staticness of its
     * target method.
     */
    @Redirect(method = "certifyPool", at = @At(value = "INVOKE", target = "Ljava/lang/Runtime;availableProcessors()I"), require = 0)
    private static int b7leistung$kerneStatisch(Runtime laufzeit) {
        return B7Leistung.weltgenKerne();
    }

    /**
     * Fires at each return point of certifyPool.
     */
    @Inject(method = "certifyPool",
            at = @At("RETURN"), require = 0)
    private static void b7leistung$merke(CallbackInfoReturnable<ExecutorService> rueckgabe) {
        Pools.merke(rueckgabe.getReturnValue(), Pools.Art.PRUEFEN);
    }
}
