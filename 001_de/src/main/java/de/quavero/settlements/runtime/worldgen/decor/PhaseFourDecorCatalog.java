/*
 * Keeps the Phase-4 decor palettes as an immutable snapshot. replace validates a
 * PhaseFourDecorDocument and indexes its natural and roadside palettes by parsed biome id. It then
 * derives legacy copies of both maps and publishes them under a new generation from an atomic
 * counter. analysisSnapshot returns what replace last published. snapshot instead reads the live
 * candidate epoch's bundle and falls back to an empty generation-0 snapshot when there is none.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;

public final class PhaseFourDecorCatalog {
    private static final Snapshot BOOTSTRAP =
            new Snapshot(0, Map.of(), Map.of(), Map.of(), Map.of());
    private static final PhaseFourDecorCatalog INSTANCE = new PhaseFourDecorCatalog();

    private final AtomicLong generation = new AtomicLong();
    private final AtomicReference<Snapshot> analysis = new AtomicReference<>(BOOTSTRAP);

    private PhaseFourDecorCatalog() {}

    public static PhaseFourDecorCatalog get() {
        return INSTANCE;
    }

    public Snapshot snapshot() {
        DtcAnalysisEpoch candidate = DtcAnalysisEpochStore.get().state().liveCandidate();
        return candidate == null
                ? BOOTSTRAP
                : candidate.bundle().phaseFourDecor();
    }

    public Snapshot analysisSnapshot() {
        return analysis.get();
    }

    public Snapshot replace(PhaseFourDecorDocument document) {
        // validated() throws on any rule break before the counter or the published snapshot
        // changes. It also makes biome ids unique and canonical within each list, so the puts
        // below never overwrite one another.
        document.validated();
        LinkedHashMap<ResourceLocation, PhaseFourDecorDocument.Palette> byBiome =
                new LinkedHashMap<>();
        // Palettes are inserted in biome-id string order, then copied with Map.copyOf into
        // unmodifiable maps.
        document.palettes().stream()
                .sorted(Comparator.comparing(PhaseFourDecorDocument.Palette::biomeId))
                .forEach(p -> byBiome.put(ResourceLocation.parse(p.biomeId()), p));
        LinkedHashMap<ResourceLocation, PhaseFourDecorDocument.Palette> roadsideBiome =
                new LinkedHashMap<>();
        document.roadsidePalettes().stream()
                .sorted(Comparator.comparing(PhaseFourDecorDocument.Palette::biomeId))
                .forEach(p -> roadsideBiome.put(ResourceLocation.parse(p.biomeId()), p));
        Map<ResourceLocation, PhaseFourDecorDocument.Palette> legacy =
                legacyPalettes(byBiome);
        Map<ResourceLocation, PhaseFourDecorDocument.Palette> roadsideLegacy =
                legacyPalettes(roadsideBiome);
        Snapshot next = new Snapshot(
                generation.incrementAndGet(),
                Map.copyOf(byBiome),
                Map.copyOf(roadsideBiome),
                legacy,
                roadsideLegacy);
        analysis.set(next);
        return next;
    }

    /**
     * Copies each palette but keeps only entries whose minimumGeneratorVersion is 0. A palette
     * with entries at versions 0, 4 and 8 keeps just the version-0 entry, and one with none at 0
     * keeps an empty entry list. Biome id, attempts and placement cap carry over unchanged.
     */
    private static Map<ResourceLocation, PhaseFourDecorDocument.Palette> legacyPalettes(
            Map<ResourceLocation, PhaseFourDecorDocument.Palette> palettes) {
        LinkedHashMap<ResourceLocation, PhaseFourDecorDocument.Palette> result =
                new LinkedHashMap<>();
        palettes.forEach((biome, palette) -> result.put(biome,
                new PhaseFourDecorDocument.Palette(
                        palette.biomeId(),
                        palette.attemptsPerChunk(),
                        palette.maxPlacementsPerChunk(),
                        palette.entries().stream()
                                .filter(entry -> entry.minimumGeneratorVersion() == 0)
                                .toList())));
        return Map.copyOf(result);
    }

    /**
     * All four maps are keyed by the parsed biome id, and each legacy map holds the same biomes as
     * its full counterpart.
     */
    public record Snapshot(
            long generation,
            Map<ResourceLocation, PhaseFourDecorDocument.Palette> palettesByBiome,
            Map<ResourceLocation, PhaseFourDecorDocument.Palette> roadsidePalettesByBiome,
            Map<ResourceLocation, PhaseFourDecorDocument.Palette> legacyPalettesByBiome,
            Map<ResourceLocation, PhaseFourDecorDocument.Palette>
                    legacyRoadsidePalettesByBiome) {}
}
