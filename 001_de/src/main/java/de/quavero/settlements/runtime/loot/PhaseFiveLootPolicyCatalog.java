/*
 * Keeps two views of field-loot policy. snapshot() reads the policy from the live analysis epoch
 * in DtcAnalysisEpochStore, or falls back to an empty snapshot at generation 0. replace validates
 * a loaded Document and stores it as a separate analysis snapshot, which analysisSnapshot returns.
 * Each snapshot maps canonical block IDs to one Entry and carries a generation counter.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Field-loot policy taken from the live DTC analysis epoch. */
public final class PhaseFiveLootPolicyCatalog {
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final PhaseFiveLootPolicyCatalog INSTANCE = new PhaseFiveLootPolicyCatalog();

    /**
     * volatile, so readers of analysisSnapshot see a replacement installed by another thread
     * without taking the lock.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private PhaseFiveLootPolicyCatalog() {}

    public static PhaseFiveLootPolicyCatalog get() {
        return INSTANCE;
    }

    public Snapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().phaseFiveLootPolicy();
    }

    /** Latest snapshot installed through {@link #replace(Document)}. */
    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /** Validates the document and installs it as the next analysis snapshot. */
    public synchronized Snapshot replace(Document document) {
        Objects.requireNonNull(document, "Phase-5 loot policy");
        if (document.schemaVersion() != 1)
            throw new IllegalArgumentException("unsupported Phase-5 loot policy schema");
        // Every check runs before the field is written, so a failing entry throws and leaves the
        // previous snapshot in place.
        Map<String, Entry> next = new LinkedHashMap<>();
        for (Entry entry : document.entries() == null ? List.<Entry>of() : document.entries()) {
            Objects.requireNonNull(entry, "Phase-5 policy entry");
            // A block ID must already match the canonical form from AssetIds.parse; any other
            // spelling is rejected, not normalised.
            if (!AssetIds.parse(entry.blockId()).canonical().equals(entry.blockId()))
                throw new IllegalArgumentException("invalid Phase-5 block ID " + entry.blockId());
            Objects.requireNonNull(entry.depletionPolicy(), "Phase-5 depletion policy");
            if (entry.honeyChancePercent() < 0 || entry.honeyChancePercent() > 100)
                throw new IllegalArgumentException("invalid Phase-5 honey chance");
            if (next.putIfAbsent(entry.blockId(), entry) != null)
                throw new IllegalArgumentException("duplicate Phase-5 block policy " + entry.blockId());
        }
        // The generation counts successful replacements: the first gives 1, the next 2. Because
        // the method is synchronized, two concurrent calls cannot both build on the same previous
        // generation. Map.copyOf does not keep the file's entry order.
        Snapshot replacement = new Snapshot(Map.copyOf(next), analysis.generation() + 1L);
        analysis = replacement;
        return replacement;
    }

    public record Document(int schemaVersion, List<Entry> entries) {}

    public record Entry(String blockId, PhaseFiveLootChunkData.DepletionPolicy depletionPolicy, int honeyChancePercent) {}

    public record Snapshot(Map<String, Entry> byBlockId, long generation) {
        private static Snapshot empty() {
            return new Snapshot(Map.of(), 0L);
        }
    }
}
