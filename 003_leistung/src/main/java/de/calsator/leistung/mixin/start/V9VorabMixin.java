/*
 * Connects V9EffectiveWorldgenRegistrySnapshotCompiler to V9Vorab in two directions. Once the
 * compiler class has initialized, a function stored in V9Vorab.rechner lets V9Vorab run
 * captureForPromotion on a registry access. Each call to captureForPromotion first asks
 * V9Vorab.nimm for a stored result for that access and returns it. Only when nimm returns null
 * does the original computation run.
 */
package de.calsator.leistung.mixin.start;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.start.V9Vorab;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9EffectiveWorldgenRegistrySnapshotCompiler;

import net.minecraft.core.RegistryAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet den Rechner an {@link V9Vorab} und liefert ein vorab berechnetes
 * Ergebnis, falls vorhanden; sonst rechnet das Original.
 */
@Mixin(targets = "de.quavero.settlements.runtime.worldgen.v9.facts."
        + "V9EffectiveWorldgenRegistrySnapshotCompiler")
public abstract class V9VorabMixin {

    @Shadow
    static V9EffectiveWorldgenRegistrySnapshotCompiler.PromotionResult
            captureForPromotion(RegistryAccess.Frozen frozen) {
        throw new AssertionError();
    }

    /**
     * Runs at the end of the class initializer, so V9Vorab.rechner stays unset until the compiler
     * class has been loaded and initialized.
     */
    @Inject(method = "<clinit>", at = @At("RETURN"), require = 0)
    private static void b7leistung$rechnerMelden(CallbackInfo info) {
        // The value is cast to RegistryAccess.Frozen, so anything else throws ClassCastException.
        // The captureForPromotion call goes through the wrapper below and therefore checks
        // V9Vorab.nimm first.
        V9Vorab.rechner = value ->
                captureForPromotion((RegistryAccess.Frozen) value);
    }

    @WrapMethod(
            method = "captureForPromotion",
            require = 0)
    private static V9EffectiveWorldgenRegistrySnapshotCompiler.PromotionResult
            b7leistung$vorab(RegistryAccess.Frozen access,
                             Operation<V9EffectiveWorldgenRegistrySnapshotCompiler.PromotionResult>
                                     original) {
        Object vorab = V9Vorab.nimm(access);
        // A non-null result from nimm is cast to PromotionResult, so any other object stored for
        // this access fails with ClassCastException.
        return vorab != null
                ? (V9EffectiveWorldgenRegistrySnapshotCompiler.PromotionResult) vorab
                : original.call(access);
    }
}
