/*
 * Gives the biome probe's prefetch pool the worker count from B7Leistung.weltgenKerne instead of
 * the processor count. Each pool that prefetchExecutor returns is then handed to Pools under the
 * ABTASTEN kind.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Pools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Weltgen-Kernzahl fuer die Biom-Abtastung; der Prefetch-Pool wird in Pools
 * gemerkt.
 */
@Mixin(targets = "com.ixnovik.cities.natural.runtime.MinecraftNaturalBiomeProbe")
public abstract class MinecraftNaturalBiomeProbeKerneMixin {
    @Redirect(method = "prefetchExecutor", at = @At(value = "INVOKE", target = "Ljava/lang/Runtime;availableProcessors()I"), require = 0)
    private int b7leistung$kerne(Runtime laufzeit) {
        return B7Leistung.weltgenKerne();
    }

    /**
     * Fires at every return of prefetchExecutor, so Pools.merke is called on each call with
     * whatever pool it returns. The cast is only a widening, since ThreadPoolExecutor is an
     * ExecutorService.
     */
    @Inject(method = "prefetchExecutor",
            at = @At("RETURN"), require = 0)
    private void b7leistung$merke(CallbackInfoReturnable<ThreadPoolExecutor> rueckgabe) {
        Pools.merke((ExecutorService) rueckgabe.getReturnValue(), Pools.Art.ABTASTEN);
    }
}
