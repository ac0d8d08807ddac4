/*
 * Holds one process-wide Phase-5 decor snapshot, starting from a bootstrap snapshot with a null
 * palette at generation 0. snapshot ignores that field and reads the palette from the live
 * candidate epoch's bundle, falling back to the bootstrap snapshot when there is no candidate.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.Objects;

public final class PhaseFiveDecorCatalog {
    private static final Snapshot BOOTSTRAP = new Snapshot(null, 0);
    private static final PhaseFiveDecorCatalog INSTANCE = new PhaseFiveDecorCatalog();

    private volatile Snapshot analysis = BOOTSTRAP;

    private PhaseFiveDecorCatalog() {}

    public static PhaseFiveDecorCatalog get() {
        return INSTANCE;
    }

    public Snapshot snapshot() {
        DtcAnalysisEpoch candidate = DtcAnalysisEpochStore.get().state().liveCandidate();
        return candidate == null
                ? BOOTSTRAP
                : candidate.bundle().phaseFiveDecor();
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Validation runs before assignment, so a rejected palette leaves the previous snapshot in
     * place. synchronized keeps concurrent calls from reusing a generation, so the first call
     * yields 1.
     */
    public synchronized Snapshot replace(DecorPalette palette) {
        DecorPaletteValidator.validate(Objects.requireNonNull(palette, "Phase-5 decor palette"));
        analysis = new Snapshot(palette, analysis.generation() + 1);
        return analysis;
    }

    public record Snapshot(DecorPalette palette, long generation) {}
}
