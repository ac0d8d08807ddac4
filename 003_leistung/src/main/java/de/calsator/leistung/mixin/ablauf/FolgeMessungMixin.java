/*
 * When AblaufMessung.AN is set, this wraps the Util.runNamed call inside the consecutive
 * executor's pollTask and reports each task's duration under the executor's name through
 * AblaufMessung.folge. While a task of the executor named "worldgen" runs, AblaufMessung.aktiv
 * holds the running thread, and SchrittSynchronMixin compares against it.
 */
package de.calsator.leistung.mixin.ablauf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.AblaufMessung;

import net.minecraft.util.thread.AbstractConsecutiveExecutor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Messen, wie lange die Ausführung einer Aufgabe die Warteschlange blockiert.
 * Misst nur, wenn {@link AblaufMessung#AN} gesetzt ist.
 */
@Mixin(AbstractConsecutiveExecutor.class)
public abstract class FolgeMessungMixin {

    /** Name dieses Ausführers. */
    @Shadow
    @Final
    private String name;

    /** Eine Aufgabe des Ausführers ausführen und ihre Dauer melden. */
    @WrapOperation(method = "pollTask", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;runNamed(Ljava/lang/Runnable;Ljava/lang/String;)V"), require = 0)
    private void b7leistung$messen(Runnable aufgabe, String name, Operation<Void> weiter) {
        // With measuring off, the wrapped call runs unchanged and no timestamps are taken.
        if (!AblaufMessung.AN) {
            weiter.call(aufgabe, name);
            return;
        }

        long start = System.nanoTime();
        // this.name is the executor's own field; the parameter name is the label handed to
        // runNamed.
        boolean erzeugung = "worldgen".equals(this.name);
        if (erzeugung)
            AblaufMessung.aktiv = Thread.currentThread();
        try {
            weiter.call(aufgabe, name);
        } finally {
            // The finally block clears aktiv and reports the duration even when the task throws.
            // Without it, later steps on this thread would be credited to a task that has already
            // ended.
            if (erzeugung)
                AblaufMessung.aktiv = null;
            AblaufMessung.folge(this.name, System.nanoTime() - start);
        }
    }
}
