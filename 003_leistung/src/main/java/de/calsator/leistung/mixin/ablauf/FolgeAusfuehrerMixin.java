package de.calsator.leistung.mixin.ablauf;

import de.calsator.leistung.Ablauf;

import net.minecraft.util.thread.AbstractConsecutiveExecutor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lässt ausgewählte Folge-Ausführer pro Lauf mehrere Aufgaben ihrer
 * Warteschlange abarbeiten statt nur einer.
 */
@Mixin(AbstractConsecutiveExecutor.class)
public abstract class FolgeAusfuehrerMixin {

    /** Name dieses Ausführers. */
    @Shadow
    @Final
    private String name;

    /** Die nächste Aufgabe der Warteschlange ausführen. */
    @Shadow
    private boolean pollTask() {
        throw new AssertionError();
    }

    /** Den Ausführer als ruhend markieren. */
    @Shadow
    private void setSleeping() {
        throw new AssertionError();
    }

    /** Den Ausführer erneut zur Ausführung anmelden, falls noch Arbeit ansteht. */
    @Shadow
    private void registerForExecution() {
        throw new AssertionError();
    }

    /** Ausführungsart dieses Ausführers: 0 = noch nicht bestimmt, 1 = leeren, 2 = normal. */
    @Unique
    private byte b7leistung$art;

    /**
     * Arbeitet die Warteschlange in einem Lauf ab, begrenzt auf 256 Aufgaben und
     * etwa 2 ms, statt pro Lauf nur eine Aufgabe auszuführen.
     */
    @Inject(method = "run", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$alles(CallbackInfo info) {
        // The mode is decided once, on the first run, and then cached. Ablauf.leeren is never
        // asked again for this executor, even if its answer would change.
        var art = b7leistung$art;
        if (art == 0) {
            art = Ablauf.leeren(name) ? (byte) 1 : 2;
            b7leistung$art = art;
        }
        // Ablauf.an() is checked on every run, so switching it off restores the single-task run
        // without resetting the cached mode.
        if (art != 1 || !Ablauf.an())
            return;

        try {
            // 2_000_000 ns is 2 ms.
            long ende = System.nanoTime() + 2_000_000;
            int anzahl = 0;
            // At most 256 tasks run, because the count rises after each task. Stops early when the
            // queue is empty or the time is up, but always after at least one task.
            while (pollTask() && ++anzahl < 256 && System.nanoTime() < ende) {
            }
        } finally {
            // Abschluss wie im regulären Lauf: ruhend setzen und bei verbleibender Arbeit neu anmelden.
            setSleeping();
            // Inside finally, so a throwing task does not leave the executor marked as running.
            registerForExecution();
        }
        // Skips the original run, which would otherwise poll one more task.
        info.cancel();
    }
}
