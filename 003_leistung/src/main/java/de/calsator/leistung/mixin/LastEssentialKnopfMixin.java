package de.calsator.leistung.mixin;

import de.calsator.leistung.EssentialKnoepfe;

import java.util.List;
import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Filtert fremde Knöpfe aus dem Pause-Menü.
 */
@Pseudo
@Mixin(targets = "com.ixnovik.survival.client.PostApocalypticUiLayout", remap = false)
public abstract class LastEssentialKnopfMixin {

    /**
     * Entfernt fremde Knöpfe aus der zurückgegebenen Liste; eine leere oder fehlende Liste
     * bleibt unverändert.
     */
    @Inject(method = "buttons", at = @At("RETURN"), require = 0, remap = false)
    private static void b7leistung$essential(
            List<?> slots, Predicate<?> showMods,
            CallbackInfoReturnable<List<?>> rueckgabe) {
        // removeIf changes the returned list in place. An unmodifiable list throws, and the catch
        // then leaves it as it was.
        try {
            @SuppressWarnings("unchecked")
            List<Object> erg = (List<Object>) rueckgabe.getReturnValue();
            if (erg == null || erg.isEmpty()) return;

            erg.removeIf(EssentialKnoepfe::fremd);
            // einmal runs only after the foreign entries are removed.
            EssentialKnoepfe.einmal(erg);
        } catch (Throwable ignoriert) {
            // Fehler beim Filtern lassen die Liste, wie sie ist.
        }
    }

    /**
     * Zählt die Zeilen des Pause-Menüs ohne die fremden Knöpfe.
     */
    @ModifyVariable(
            method = "pauseComposition(IILjava/util/List;)Lcom/ixnovik/survival/client/PostApocalypticUiLayout$ActionMenuComposition;",
            at = @At("HEAD"),
            argsOnly = true,
            require = 0, remap = false)
    private static List<?> b7leistung$essentialZaehlen(List<?> eingabe) {
        // Replaces the list argument before the method body reads it, so the row count ignores the
        // filtered buttons.
        try {
            return EssentialKnoepfe.ohne(eingabe);
        } catch (Throwable ignoriert) {
            // Bei Fehlern bleibt die ursprüngliche Liste.
            return eingabe;
        }
    }
}
