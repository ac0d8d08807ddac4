package de.calsator.leistung.mixin;

import de.calsator.leistung.Abtast;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Aktualisiert das Spaltenrauschen nur, wenn sich Y oder X tatsächlich ändert.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class DtcV4ChunkGeneratorAbtastMixin {

    private static final String NC =
            "Lde/quavero/dtc/biomes/worldgen/DtcV4ChunkGenerator$NaturalColumnNoiseChunk;";

    /**
     * The skip needs the same noise object, a valid y, and equal y and yt. With == on doubles, a
     * NaN yt never matches, so it always updates.
     */
    private void b7leistung$y(DtcV4ChunkGenerator.NaturalColumnNoiseChunk noise, int y, double yt) {
        Abtast stand = Abtast.STAND.get();
        if (Abtast.AN && stand.noise == noise
                && stand.yGueltig && stand.y == y && stand.yt == yt) {
            return;
        }

        // A new y clears xGueltig, because the X state depends on the Y update that came before
        // it. The next x call must update again.
        noise.updateForY(y, yt);
        stand.noise = noise;
        stand.y = y;
        stand.yt = yt;
        stand.yGueltig = true;
        stand.xGueltig = false;
    }

    /**
     * The skip also needs yGueltig, so an X value cached before the last Y change is never reused.
     */
    private void b7leistung$x(DtcV4ChunkGenerator.NaturalColumnNoiseChunk noise, int x, double xt) {
        Abtast stand = Abtast.STAND.get();
        if (Abtast.AN && stand.noise == noise
                && stand.xGueltig && stand.yGueltig && stand.x == x && stand.xt == xt) {
            return;
        }

        noise.updateForX(x, xt);
        stand.noise = noise;
        stand.x = x;
        stand.xt = xt;
        stand.xGueltig = true;
    }

    private void b7leistung$zelle(
            DtcV4ChunkGenerator.NaturalColumnNoiseChunk noise,
            int y,
            int z) {
        // Selecting a new cell changes the noise state behind the cached y and x, so the stored
        // state is dropped before the call.
        Abtast.STAND.get().ungueltig(noise);
        noise.selectCellYZ(y, z);
    }

    private void b7leistung$spalte(DtcV4ChunkGenerator.NaturalColumnNoiseChunk noise, int x) {
        Abtast.STAND.get().ungueltig(noise);
        noise.advanceCellX(x);
    }

    private void b7leistung$tausch(DtcV4ChunkGenerator.NaturalColumnNoiseChunk noise) {
        Abtast.STAND.get().ungueltig(noise);
        noise.swapSlices();
    }

    private void b7leistung$ende(DtcV4ChunkGenerator.NaturalColumnNoiseChunk noise) {
        // At the end of interpolation the state is reset with null, so no noise object stays
        // remembered.
        Abtast.STAND.get().ungueltig(null);
        noise.stopInterpolation();
    }
}
