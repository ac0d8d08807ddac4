package de.calsator.leistung.mixin;

import de.calsator.leistung.Beutedichte;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entscheidet über die Beutedichte, ob ein Regal leer geplant wird: nie leer, wenn
 * {@link Beutedichte#nieLeer} gilt, leer bei {@link Beutedichte#ausgeduennt}; sonst
 * entscheidet das Original.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.immersiveloot.B7Regale", remap = false)
public abstract class LastBeuteLeerMixin {

    /**
     * nieLeer is checked first and wins over ausgeduennt. If neither applies, no value is set and
     * the original decides.
     */
    @Inject(
        method = "leerGeplant",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void b7leistung$dichte(
            long seed, String spawnAuftrag, CallbackInfoReturnable<Boolean> rueckgabe) {
        if (Beutedichte.nieLeer()) {
            rueckgabe.setReturnValue(false);
        } else if (Beutedichte.ausgeduennt(seed, spawnAuftrag)) {
            rueckgabe.setReturnValue(true);
        }
    }
}
