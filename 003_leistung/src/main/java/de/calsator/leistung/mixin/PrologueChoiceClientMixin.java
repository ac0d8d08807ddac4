/*
 * Cancels the prologue's loading render and loading click handlers at their start whenever
 * Klient.uebernimmt() is true, so neither original runs then. Otherwise both run unchanged. The
 * check is made anew for every event.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.prologue.client.PrologueChoiceClient;

import de.calsator.leistung.client.Klient;

import net.neoforged.neoforge.client.event.ScreenEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Unterdrueckt Ladeleiste und Klicks des Prologs, solange der Klient uebernimmt. */
@Mixin(PrologueChoiceClient.class)
public abstract class PrologueChoiceClientMixin {
    @Inject(method = "renderLoading",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$keineLeiste(
            ScreenEvent.Render.Post uebertragung, CallbackInfo rueckgabe) {
        if (Klient.uebernimmt()) {
            rueckgabe.cancel();
        }
    }

    @Inject(method = "clickLoading",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$keinKlick(
            ScreenEvent.MouseButtonPressed.Pre wert,
            CallbackInfo rueckgabe) {
        // Cancelling a void method at HEAD returns before any of clickLoading runs. The mouse
        // event object itself is left as it is.
        if (Klient.uebernimmt()) {
            rueckgabe.cancel();
        }
    }
}
