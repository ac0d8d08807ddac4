/*
 * This intercepts both surface-level lookups of NoiseBasedAquifer: the grid maximum
 * maxSurfaceLevel and the single point surfaceLevel. In the constructor, just before it calls
 * maxSurfaceLevel, the aquifer fetches a Grundwasser.Speicher chosen by its density sampler set
 * and config; while that store is null, both hooks fall through to the original. Points are
 * snapped to 4-block quart positions and keyed with ChunkPos.pack over block coordinates. hole
 * returns Long.MIN_VALUE for an absent key, and lege stores a value. Grid and single points use
 * separate tables, raster and einzeln. Every value returned is also written into the aquifer's own
 * surfaceLevelCache.
 */
package de.calsator.leistung.mixin.gen;

import de.calsator.leistung.Grundwasser;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import net.minecraft.core.QuartPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Zwischenspeichern der Bodenhoehe ({@code surfaceLevel}) des Aquifers ueber
 * einen gemeinsamen {@link Grundwasser.Speicher}, sowohl fuer ganze Raster als
 * auch fuer einzelne Punkte.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer")
public abstract class GrundwasserFlaecheMixin {

    /** Das Feld der Bodenhoehe. */
    @Shadow
    @Final
    private DensitySampler.Bound surfaceLevel;

    /** Minecrafts eigener Zwischenspeicher der Bodenhoehen dieses Aquifers. */
    @Shadow
    @Final
    private Long2IntMap surfaceLevelCache;

    /** Gemeinsamer Zwischenspeicher fuer Raster und Einzelpunkte. */
    @Unique
    private Grundwasser.Speicher b7leistung$speicher;

    /** Den Zwischenspeicher fuer diese Felder und Einstellungen holen. */
    @Inject(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/Aquifer$NoiseBasedAquifer;maxSurfaceLevel(IIII)I"), require = 0)
    private void b7leistung$speicherHolen(DensitySamplerSet feldAktiv, Aquifer.Config einstellungen, PositionalRandomFactory zufälle, DensityVolume bereich, Aquifer.FluidPicker seen, CallbackInfo info) {
        // The injection point is before the constructor's maxSurfaceLevel call, so the store is
        // already set when that first grid lookup runs.
        b7leistung$speicher = Grundwasser.fuer(feldAktiv, einstellungen);
    }

    /**
     * Hoechste Bodenhoehe im Raster im Abstand von 4 Bloecken bestimmen. Bekannte
     * Werte kommen aus dem Zwischenspeicher, fehlende werden in einem Block
     * abgetastet und nachgetragen. Alle Werte landen zudem in
     * {@code surfaceLevelCache}.
     */
    @Inject(method = "maxSurfaceLevel(IIII)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$raster(int ostStelle, int suedStelle, int westStelle, int nordStelle, CallbackInfoReturnable<Integer> antwort) {
        // With no store, the original method computes the maximum.
        Grundwasser.Speicher zwischen = b7leistung$speicher;
        if (zwischen == null)
            return;

        // The bounds are inclusive and converted to quart positions by floor division by 4. For
        // example, east 0 and west 15 give xQ 0 and xQE 3, so breite is 4; block -1 gives quart
        // -1.
        int xQ = QuartPos.fromBlock(ostStelle);
        int xQE = QuartPos.fromBlock(westStelle);
        int zQ = QuartPos.fromBlock(suedStelle);
        int zQE = QuartPos.fromBlock(nordStelle);
        int breite = xQE - xQ + 1;
        int tiefe = zQE - zQ + 1;
        // Reversed bounds fall back to the original and never create an empty or negative-size
        // array.
        if (breite <= 0 || tiefe <= 0)
            return;

        // Both arrays are indexed row-major as z * breite + x.
        final int[] ergebnisse = new int[breite * tiefe];
        final boolean[] fehlt = new boolean[breite * tiefe];
        // These hold the bounding box of the missing points. If fxL stays at Integer.MAX_VALUE, no
        // point is missing.
        int fxL = Integer.MAX_VALUE;
        int fxH = Integer.MIN_VALUE;
        int fzL = Integer.MAX_VALUE;
        int fzH = Integer.MIN_VALUE;
        // Bekannte Werte uebernehmen und die Grenzen der fehlenden Punkte bestimmen.
        for (int z = 0; z < tiefe; z++)
            for (int x = 0; x < breite; x++) {
                var punkt = QuartPos.toBlock(xQ + x);
                var punktZ = QuartPos.toBlock(zQ + z);
                // The key is the point's block position, which is a multiple of 4; for example,
                // quart (1, 2) uses block (4, 8).
                long wort = zwischen.raster.hole(ChunkPos.pack(punkt, punktZ));
                int schluessel = z * breite + x;
                if (wort == Long.MIN_VALUE) {
                    fehlt[schluessel] = true;
                    if (x < fxL)
                        fxL = x;
                    if (x > fxH)
                        fxH = x;
                    if (z < fzL)
                        fzL = z;
                    if (z > fzH)
                        fzH = z;
                } else
                    ergebnisse[schluessel] = (int) wort;
            }

        // Fehlende Punkte im umschliessenden Rechteck gemeinsam abtasten und im Zwischenspeicher ablegen.
        long neu = 0L;
        // This branch samples one rectangle that covers every missing point. For example, points
        // missing at (1,0) and (2,3) give a 2×4 box. Points inside the box that are already known
        // are skipped, so each missing point is stored exactly once.
        if (fxL != Integer.MAX_VALUE) {
            int tiefeX = fxH - fxL + 1;
            int tiefeZ = fzH - fzL + 1;
            var bereich = new DensityVolume(tiefeX, 1, tiefeZ, QuartPos.toBlock(xQ + fxL), 0, QuartPos.toBlock(zQ + fzL), 4, 1, 4);
            // try-with-resources releases the sampled buffer even if storing fails.
            try (ScopedDensityBuffer buffer = this.surfaceLevel.sampleVolume(bereich)) {
                for (int z = 0; z < tiefeZ; z++)
                    for (int x = 0; x < tiefeX; x++) {
                        int dxM = fxL + x;
                        int dzM = fzL + z;
                        if (!fehlt[dzM * breite + dxM])
                            continue;

                        // The sampled density is floored exactly as in the single-point path, so
                        // both tables hold comparable ints.
                        int wert = Mth.floor(buffer.get(bereich.indexUnchecked(x, 0, z)));
                        ergebnisse[dzM * breite + dxM] = wert;
                        var punkt = QuartPos.toBlock(xQ + dxM);
                        var punktZ = QuartPos.toBlock(zQ + dzM);
                        zwischen.raster.lege(ChunkPos.pack(punkt, punktZ), wert);
                        neu++;
                    }
            }
        }
        // neu plus treffer always equals the grid size. For example, 16 points with 5 sampled give
        // neu 5 and treffer 11.
        Grundwasser.neu(neu);
        Grundwasser.treffer(breite * tiefe - neu);

        // Pruefmodus: alle Werte direkt abtasten und Abweichungen melden.
        if (Grundwasser.PRUEFEN) {
            // Check mode resamples the whole grid, ignoring the store, and reports each mismatch
            // with the volume's block coordinates.
            var bereich = new DensityVolume(breite, 1, tiefe, QuartPos.toBlock(xQ), 0, QuartPos.toBlock(zQ), 4, 1, 4);
            try (ScopedDensityBuffer buffer = this.surfaceLevel.sampleVolume(bereich)) {
                for (int z = 0; z < tiefe; z++)
                    for (int x = 0; x < breite; x++) {
                        int wert = Mth.floor(buffer.get(bereich.indexUnchecked(x, 0, z)));
                        Grundwasser.PRUEF_WERTE.increment();
                        if (wert != ergebnisse[z * breite + x])
                            Grundwasser.abweichung("Raster", bereich.blockX(x), bereich.blockZ(z), ergebnisse[z * breite + x], wert);
                    }
            }
        }

        // Alle Werte in surfaceLevelCache eintragen und den hoechsten bestimmen.
        int hoechster = Integer.MIN_VALUE;
        // Every value, cached or sampled, goes into surfaceLevelCache. A later surfaceLevel call
        // for these points then finds the key and leaves the point to the original method.
        for (int z = 0; z < tiefe; z++)
            for (int x = 0; x < breite; x++) {
                int wert = ergebnisse[z * breite + x];
                this.surfaceLevelCache.put(ChunkPos.pack(QuartPos.toBlock(xQ + x), QuartPos.toBlock(zQ + z)), wert);
                if (wert > hoechster)
                    hoechster = wert;
            }

        // Setting the return value cancels the original method. Because breite and tiefe are at
        // least 1, hoechster never stays at Integer.MIN_VALUE.
        antwort.setReturnValue(hoechster);
    }

    /**
     * Bodenhoehe eines einzelnen Punktes bestimmen. Steht der Punkt bereits in
     * {@code surfaceLevelCache}, laeuft das Original; sonst kommt der Wert aus dem
     * Zwischenspeicher oder wird abgetastet und dort abgelegt.
     */
    @Inject(method = "surfaceLevel(II)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$einzeln(int xS, int zS, CallbackInfoReturnable<Integer> antwort) {
        // With no store, the original method handles the point.
        Grundwasser.Speicher zwischen = b7leistung$speicher;
        if (zwischen == null)
            return;

        // The point is snapped down to its 4-block grid corner. For example, x 7 becomes quart 1
        // and then block 4, and x -3 becomes quart -1 and then block -4.
        int xQ = QuartPos.fromBlock(xS);
        int zQ = QuartPos.fromBlock(zS);
        int xS2 = QuartPos.toBlock(xQ);
        int zS2 = QuartPos.toBlock(zQ);
        long schluessel = ChunkPos.pack(xS2, zS2);
        // A point already in surfaceLevelCache is handed to the original method unchanged.
        if (this.surfaceLevelCache.containsKey(schluessel))
            return;

        int wert;
        // Single points use the einzeln table, kept separate from the raster table used for grids.
        long wort = zwischen.einzeln.hole(schluessel);
        if (wort != Long.MIN_VALUE) {
            wert = (int) wort;
            Grundwasser.treffer(1L);
            // Pruefmodus: den Wert direkt abtasten und Abweichungen melden.
            if (Grundwasser.PRUEFEN) {
                // Check mode samples the true value even on a hit and reports any difference from
                // the stored value.
                int echt = Mth.floor(this.surfaceLevel.sampleValue(xS2, 0, zS2));
                Grundwasser.PRUEF_WERTE.increment();
                if (echt != wert)
                    Grundwasser.abweichung("einzeln", xS2, zS2, wert, echt);
            }
        } else {
            // On a miss, the value is sampled at the snapped corner and kept for later aquifers
            // that share the store.
            wert = Mth.floor(this.surfaceLevel.sampleValue(xS2, 0, zS2));
            zwischen.einzeln.lege(schluessel, wert);
            Grundwasser.neu(1L);
        }
        // Recording the value here sends the next call for the same point straight to the original
        // method.
        this.surfaceLevelCache.put(schluessel, wert);
        antwort.setReturnValue(wert);
    }
}
