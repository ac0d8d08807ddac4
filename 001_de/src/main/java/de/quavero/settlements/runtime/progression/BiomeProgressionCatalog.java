/*
 * Keeps two views of the biome progression definition. replace publishes each reload as a new
 * generation into a volatile field, and analysisSnapshot returns it. snapshot instead reads the
 * copy pinned in the live analysis epoch and falls back to the empty bootstrap snapshot when no
 * epoch is live. Before any reload both views return BOOTSTRAP at generation 0.
 */
package de.quavero.settlements.runtime.progression;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

/**
 * Holder of the biome progression definition. Reloads publish the next generation; the runtime
 * reads the snapshot pinned in the live analysis epoch. The definition hash (SHA-256 of the
 * canonical JSON) binds a world's zone layout to the definition it was generated with.
 */
public final class BiomeProgressionCatalog {
    private static final Snapshot BOOTSTRAP = new Snapshot(false, null, "", 0L);
    private static final BiomeProgressionCatalog INSTANCE = new BiomeProgressionCatalog();

    /**
     * Volatile so readers see a published snapshot without locking; only the synchronized replace
     * writes it.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private BiomeProgressionCatalog() {}

    public static BiomeProgressionCatalog get() {
        return INSTANCE;
    }

    /** definition is null and definitionHash empty while nothing is loaded. */
    public record Snapshot(boolean loaded, BiomeProgressionDefinition definition, String definitionHash,
                           long generation) {
        public Snapshot {
            if (loaded && definition == null) throw new IllegalArgumentException("loaded progression needs a definition");
            // A null hash is normalised to the empty string, so callers never need to handle a
            // null definitionHash.
            definitionHash = definitionHash == null ? "" : definitionHash;
        }
    }

    public Snapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().biomeProgression();
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /** Publishes the definition, or an unloaded snapshot for null, as the next generation. */
    public synchronized Snapshot replace(BiomeProgressionDefinition definition) {
        Snapshot next = definition == null
                ? new Snapshot(false, null, "", analysis.generation() + 1L)
                : new Snapshot(true, definition, Hashing.sha256(DtcJson.toJsonBytes(definition)),
                analysis.generation() + 1L);
        analysis = next;
        return next;
    }
}
