/*
 * Holds vehicle templates grouped by macro zone as immutable snapshots stamped with a generation
 * number. replace builds a snapshot from a template list and stores it as the analysis snapshot.
 * snapshot instead reads the live candidate epoch from DtcAnalysisEpochStore and falls back to an
 * empty generation-0 snapshot when there is none, so the two readers draw from separate sources.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Generation-gated in-memory shadow catalogue for atomic two-part vehicles. */
public final class PhaseFourVehicleCatalog {
    private static final Snapshot BOOTSTRAP = new Snapshot(0L, Map.of(), List.of());
    private static final PhaseFourVehicleCatalog INSTANCE = new PhaseFourVehicleCatalog();
    private final AtomicLong generation = new AtomicLong();
    private final AtomicReference<Snapshot> analysis = new AtomicReference<>(BOOTSTRAP);

    private PhaseFourVehicleCatalog() {
    }

    public static PhaseFourVehicleCatalog get() {
        return INSTANCE;
    }

    public Snapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().phaseFourVehicles();
    }

    public Snapshot analysisSnapshot() {
        return analysis.get();
    }

    /**
     * Every MacroZone must get at least one template, or IllegalArgumentException is thrown before
     * the counter moves or the stored snapshot changes. Per-zone lists are sorted by id, and a
     * template listing two zones appears in both.
     */
    public Snapshot replace(List<VehicleTemplate> templates) {
        EnumMap<MacroZone, List<VehicleTemplate>> byZone = new EnumMap<>(MacroZone.class);
        for (MacroZone zone : MacroZone.values()) {
            List<VehicleTemplate> selected = templates.stream()
                .filter(template -> template.zones().contains(zone))
                .sorted(Comparator.comparing(VehicleTemplate::id)).toList();
            if (selected.isEmpty()) {
                throw new IllegalArgumentException("vehicle zone is empty: " + zone);
            }
            byZone.put(zone, selected);
        }
        // The first successful replace yields generation 1, since the counter starts at 0 like
        // BOOTSTRAP.
        Snapshot snapshot = new Snapshot(generation.incrementAndGet(), Map.copyOf(byZone), List.copyOf(templates));
        analysis.set(snapshot);
        return snapshot;
    }

    public record Snapshot(
        long generation,
        Map<MacroZone, List<VehicleTemplate>> templatesByZone,
        List<VehicleTemplate> allTemplates
    ) {
    }
}
