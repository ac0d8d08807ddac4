package de.calsator.leistung.mixin.ablauf;

import de.calsator.leistung.Ablauf;

import net.minecraft.server.level.ChunkTaskDispatcher;
import net.minecraft.server.level.ChunkTaskPriorityQueue;
import net.minecraft.util.thread.AbstractConsecutiveExecutor;
import net.minecraft.util.thread.TaskScheduler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Weiterreichen der Unter-Aufträge (TasksForChunk) vom Verteiler an dessen
 * Ausführer, sobald ein Auftrag eingereiht wurde.
 */
@Mixin(ChunkTaskDispatcher.class)
public abstract class ChunkVerteilerMixin {

    /** Der Ausführer, an den der Verteiler seine Aufträge weiterreicht. */
    @Shadow
    @Final
    private TaskScheduler<Runnable> executor;

    /** Den nächsten Unter-Auftrag zur Ausführung weiterreichen. */
    @Shadow
    protected void pollTask() {
        throw new AssertionError();
    }

    /**
     * Nach dem Einreihen sofort den nächsten Unter-Auftrag weiterreichen, sofern
     * der Ablauf eingeschaltet ist, dieser Ausführer vorgezogen werden soll und
     * seine Warteschlange noch weniger als 64 Aufgaben enthält.
     */
    @Inject(method = "scheduleForExecution", at = @At("TAIL"), require = 0)
    private void b7leistung$weiter(ChunkTaskPriorityQueue.TasksForChunk chunk, CallbackInfo info) {
        // Both checks come first, so scheduling runs exactly as before when Ablauf is off or this
        // dispatcher's executor is not picked by name.
        if (!Ablauf.an() || !Ablauf.vorziehen(executor.name()))
            return;

        // Only an AbstractConsecutiveExecutor exposes a queue size. Other schedulers skip this cap
        // and always get the extra poll.
        if (executor instanceof AbstractConsecutiveExecutor ausfuehrer && ausfuehrer.size() >= 64)
            return;

        // Runs at TAIL, so the chunk queued by this call is already in the queue when it is
        // polled.
        pollTask();
    }
}
