/*
 * Answers naturalBaseHeight for the two generation heightmaps from a per-column store of packed
 * height pairs, so one sampling serves both WORLD_SURFACE_WG and OCEAN_FLOOR_WG. On a miss it
 * first tries a batch sampling that fills many columns at once, but only for chunks that
 * Gelaende.dichterChunk accepts. After that it falls back to a single-column naturalSurface call
 * whose result is stored. If sampling fails, the hook returns without a value and the generator's
 * own body computes the height. The Gelaende counters record hits, batch fills, new single entries
 * and fallbacks.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Gelaende;
import de.calsator.leistung.Merker;
import de.calsator.leistung.Streifen;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.Map;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Legt die beiden Bodenhöhen einer Spalte (Weltoberfläche und Meeresboden) gemeinsam ab
 * und liefert sie bei erneuter Abfrage ohne erneute Arbeit. Schlägt die Abtastung fehl,
 * rechnet der Generator selbst.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class DtcV4ChunkGeneratorBodenMixin {

    /**
     * Shadow stubs bind to the generator's private samplers; the AssertionError bodies are
     * replaced by the real methods when the mixin is applied.
     */
    @Shadow
    private DtcV4NaturalTerrain.SurfaceSample naturalSurface(
            int blockX,
            int blockZ,
            LevelHeightAccessor heightLimit,
            RandomState randomState) {
        throw new AssertionError();
    }

    @Shadow
    private Map<Long, DtcV4NaturalTerrain.SurfaceSample> naturalSurfaceBatch(
            int blockX,
            int blockZ,
            LevelHeightAccessor heightLimit,
            RandomState randomState) {
        throw new AssertionError();
    }

    @Inject(method = "naturalBaseHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$boden(
            int blockX,
            int blockZ,
            Heightmap.Types heightmapType,
            LevelHeightAccessor heightLimit,
            RandomState randomState,
            CallbackInfoReturnable<Integer> rueckgabe) {
        // Any other heightmap type is left entirely to the original method.
        if (heightmapType != Heightmap.Types.WORLD_SURFACE_WG
                && heightmapType != Heightmap.Types.OCEAN_FLOOR_WG) {
            return;
        }
        // Also defers to the original while Merker is off or Gelaende.roh() holds.
        if (!Merker.an() || Gelaende.roh()) return;

        // The store is looked up from the random state, the minimum Y and the world height.
        Streifen boden = Gelaende.boden(randomState, heightLimit.getMinY(), heightLimit.getHeight());
        long spaltenschluessel = Streifen.schluessel(blockX, blockZ);
        long beide = boden.hole(spaltenschluessel);
        // Long.MIN_VALUE marks a column with no stored pair.
        if (beide == Long.MIN_VALUE) {
            if (Gelaende.dichterChunk(
                    randomState, heightLimit.getMinY(), heightLimit.getHeight(),
                    blockX >> 4, blockZ >> 4)) {
                try {
                    Map<Long, DtcV4NaturalTerrain.SurfaceSample> zelle =
                            naturalSurfaceBatch(blockX, blockZ, heightLimit, randomState);
                    // Only a batch covering more than one column is written. A null, empty or
                    // single-entry result leaves beide at Long.MIN_VALUE, so the single-column
                    // path runs.
                    if (zelle != null && zelle.size() > 1) {
                        for (Map.Entry<Long, DtcV4NaturalTerrain.SurfaceSample> eintrag : zelle.entrySet()) {
                            boden.lege(eintrag.getKey(), Gelaende.packe(
                                    eintrag.getValue().worldSurfaceFreeY(),
                                    eintrag.getValue().oceanFloorFreeY()));
                        }
                        Gelaende.BODEN_STAPEL.increment();
                        // Re-read after the fill; if the batch didn't contain this column, beide
                        // stays Long.MIN_VALUE and the single-column path below runs.
                        beide = boden.hole(spaltenschluessel);
                    }
                } catch (RuntimeException ignored) {
                    // A failing batch falls through to the single-column sampling instead of
                    // aborting the hook.
                    beide = Long.MIN_VALUE;
                }
            }
        }
        if (beide == Long.MIN_VALUE) {
            DtcV4NaturalTerrain.SurfaceSample landschaft;
            try {
                landschaft = naturalSurface(blockX, blockZ, heightLimit, randomState);
            } catch (RuntimeException nichtMoeglich) {
                // Returning without setReturnValue lets the original naturalBaseHeight compute the
                // height itself.
                Gelaende.BODEN_ZURUECK.increment();
                return;
            }
            if (landschaft == null) {
                Gelaende.BODEN_ZURUECK.increment();
                return;
            }

            beide = Gelaende.packe(
                    landschaft.worldSurfaceFreeY(), landschaft.oceanFloorFreeY());
            // Storing the packed pair means a later query for the other heightmap type of this
            // column is answered as a hit.
            boden.lege(spaltenschluessel, beide);
            Gelaende.BODEN_NEU.increment();
        } else {
            Gelaende.BODEN_TREFFER.increment();
        }

        // Unpacks the half of the pair that matches the requested heightmap type.
        rueckgabe.setReturnValue(heightmapType == Heightmap.Types.WORLD_SURFACE_WG
                ? Gelaende.welt(beide) : Gelaende.meeresboden(beide));
    }
}
