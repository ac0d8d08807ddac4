/*
 * Wires the Lastregler into the feeder planner's run loop. Start and end notices bracket run, and
 * the candidate cell list passes through Lastregler.feederKandidaten. Each cellScanned answer is
 * reported, and the regulator may take over each scanCell before the planner scans the cell. Pause
 * waits go through Lastregler.feederPause instead of Object.wait. Shadowed fields hand the
 * regulator the planner's stop flag, pause monitor and spawn position.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.roadnetwork.corridor.CorridorNetwork;

import de.calsator.leistung.Lastregler;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bindet den Lastregler in Lauf, Kandidatenwahl, Zellscan und Pausen des Zubringerplaners ein.
 */
@Mixin(targets = "com.ixnovik.roadnetwork.corridor.FeederPlanner")
public abstract class LastFeederMixin {

    /**
     * stopped and the spawn coordinates are volatile, so reads here see writes made by other
     * threads.
     */
    @Shadow private volatile boolean stopped;
    @Shadow @Final private Object pause;
    @Shadow private volatile double spawnX;
    @Shadow private volatile double spawnZ;

    @Shadow
    abstract void scanCell(ServerLevel level, long[] cell);

    /**
     * Static shadow stub; once bound to the real method, the AssertionError body is never reached.
     */
    @Shadow
    static List<long[]> candidateCells(CorridorNetwork network, int scanRadius, int maxCells) {
        throw new AssertionError();
    }

    @Inject(method = "run", at = @At("HEAD"), require = 0)
    private void b7leistung$lastStart(CallbackInfo ci) {
        Lastregler.feederStart();
    }

    @Inject(method = "run", at = @At("RETURN"), require = 0)
    private void b7leistung$lastEnde(CallbackInfo ci) {
        // Fires at each normal return of run; an exception leaving run skips this notice.
        Lastregler.feederEnde();
    }

    /**
     * Führt den ursprünglichen Kandidatenscan aus und reicht das Ergebnis an den
     * Lastregler weiter.
     */
    @Redirect(method = "run", at = @At(value = "INVOKE", target = "Lcom/ixnovik/roadnetwork/corridor/FeederPlanner;candidateCells(Lcom/ixnovik/roadnetwork/corridor/CorridorNetwork;II)Ljava/util/List;"), require = 0)
    private List<long[]> b7leistung$lastKandidaten(
            CorridorNetwork network, int scanRadius, int maxCells) {
        // The original candidate scan still runs first, and the list the regulator returns
        // replaces it for the rest of run.
        return Lastregler.feederKandidaten(
                candidateCells(network, scanRadius, maxCells));
    }

    /**
     * Fragt den Scanstand der Zelle ab und meldet ihn dem Lastregler; der Rückgabewert
     * stammt aus dem ursprünglichen Aufruf.
     */
    @Redirect(method = "scanCell", at = @At(value = "INVOKE", target = "Lcom/ixnovik/roadnetwork/corridor/CorridorNetwork;cellScanned(JJ)Z"), require = 0)
    private boolean b7leistung$lastBekannt(CorridorNetwork network, long cellX, long cellZ) {
        boolean scanned = network.cellScanned(cellX, cellZ);
        Lastregler.feederBekannt(cellX, cellZ, scanned);
        return scanned;
    }

    /**
     * Lässt den Lastregler vor dem Zellscan entscheiden; übernimmt er die Zelle, entfällt
     * der ursprüngliche Scan.
     */
    @Inject(
            method = "scanCell",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void b7leistung$lastZelle(ServerLevel level, long[] cell, CallbackInfo ci) {
        // Skipped entirely while Lastregler.ausserReihe is true. The stop flag is passed as a
        // supplier so each check reads the current volatile value, and this::scanCell lets the
        // regulator trigger the scan itself.
        if (!Lastregler.ausserReihe && Lastregler.vorZelle(
                level, cell, spawnX, spawnZ,
                () -> stopped, pause,
                this::scanCell)) {
            // Cancelling at HEAD skips the planner's own scan of this cell.
            ci.cancel();
        }
    }

    @Redirect(method = "pause", at = @At(value = "INVOKE", target = "Ljava/lang/Object;wait(J)V"), require = 0)
    private void b7leistung$lastPause(Object pause, long waitMs) throws InterruptedException {
        // The wait time and the pause monitor are handed to the regulator unchanged in place of
        // pause.wait(waitMs).
        Lastregler.feederPause(pause, waitMs);
    }
}
