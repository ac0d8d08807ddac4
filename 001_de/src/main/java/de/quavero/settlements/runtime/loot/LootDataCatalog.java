package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.Objects;

/**
 * Holder for the validated loot snapshots.
 *
 * <p>Every replacement passes {@link LootDataValidator} and is published as a new generation.</p>
 */
public final class LootDataCatalog {
    /**
     * A shared empty snapshot, returned whenever no epoch is live and used as the first analysis
     * generation.
     */
    private static final LootDataSnapshot BOOTSTRAP = LootDataSnapshot.empty();
    private static final LootDataCatalog INSTANCE = new LootDataCatalog();

    private volatile LootDataSnapshot analysis = BOOTSTRAP;

    private LootDataCatalog() {
    }

    public static LootDataCatalog get() {
        return INSTANCE;
    }

    /**
     * Runtime snapshot taken from the live analysis epoch, or the empty bootstrap snapshot when no
     * epoch is live.
     */
    public LootDataSnapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        // This can differ from analysisSnapshot(): a reload updates analysis, but this only
        // follows the live epoch.
        return epoch == null ? BOOTSTRAP : epoch.bundle().lootData();
    }

    /** Most recently validated generation from resource reloads. */
    public LootDataSnapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * Synchronized so generations increase by exactly one per successful replacement.
     */
    public synchronized LootDataSnapshot replace(LootDataParser.Documents documents,
                                                 LootDataValidator.RegistryView registry) {
        Objects.requireNonNull(documents, "documents");
        Objects.requireNonNull(registry, "registry");
        // Validation runs before publishing, so a failing validation throws and keeps the previous
        // snapshot.
        LootDataSnapshot replacement = LootDataValidator.validate(documents, registry, analysis.generation() + 1L);
        analysis = replacement;
        return replacement;
    }
}
