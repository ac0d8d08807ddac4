/*
 * Hooks the return of V9RuntimeLoadGenerationReloadListener.observeTagsApplied and passes its
 * frozen registry access to V9Vorab.merken, but only when the method returned true.
 */
package de.calsator.leistung.mixin.start;

import de.calsator.leistung.start.V9Vorab;

import net.minecraft.core.RegistryAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Merkt sich das Register, sobald die Tags erfolgreich angewandt wurden.
 */
@Mixin(targets = "de.quavero.settlements.runtime.worldgen."
        + "v9.facts.V9RuntimeLoadGenerationReloadListener")
public abstract class V9TagsMixin {

    @Inject(
            method = "observeTagsApplied",
            at = @At("RETURN"), require = 0)
    private void b7leistung$merken(RegistryAccess.Frozen access,
                                   CallbackInfoReturnable<Boolean> info) {
        // Boolean.TRUE.equals treats a null return value like false without unboxing it, so merken
        // sees only registries whose tag application reported success.
        if (Boolean.TRUE.equals(info.getReturnValue())) {
            V9Vorab.merken(access);
        }
    }
}
