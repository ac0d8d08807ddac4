/*
 * Replaces the CompletableFuture.supplyAsync call in the capitals build method. The measurement
 * supplier is no longer submitted to the common pool by that call. It goes to
 * Lastregler.hauptstadt, and build then works with the future it returns.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Uebergibt die Hauptstadt-Messung an {@link Lastregler#hauptstadt}, der sie ausfuehrt und das
 * Ergebnis als {@link CompletableFuture} liefert.
 */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V5Capitals")
public abstract class LastHauptstadtMixin {

    /**
     * Only the one-argument supplyAsync is matched. A call to the overload that takes an Executor
     * would run unchanged.
     */
    @Redirect(method = "build", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;supplyAsync(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;"), require = 0)
    private static CompletableFuture<Object> b7leistung$lastHauptstadt(Supplier<Object> messung) {
        return Lastregler.hauptstadt(messung);
    }
}
