/*
 * Skips repeated noise-chunk positioning calls inside scanSurfaceBatch. Per thread, through
 * Abtast.STAND, it remembers which noise chunk last received which Y and X arguments. The Y and X
 * setters return early when the same chunk instance already got identical arguments. Every other
 * call that changes chunk state clears that memory first. A valid Y is required before an X is
 * reused, and each newly applied Y marks X stale.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Abtast;

import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Aktualisiert das Spaltenrauschen nur, wenn sich Y oder X tatsächlich ändert.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class DtcV4ChunkGeneratorAbtastMixin {

    /**
     * Owner prefix for the redirect targets, naming the nested NaturalColumnNoiseChunk class by
     * its descriptor.
     */
    private static final String NC =
            "Lde/quavero/dtc/biomes/worldgen/DtcV4ChunkGenerator$NaturalColumnNoiseChunk;";

    @Redirect(method = "scanSurfaceBatch", at = @At(value = "INVOKE", target = NC + "m_209191_(ID)V"), require = 0)
    private void b7leistung$y(@Coerce NoiseChunk noise, int y, double yt) {
        Abtast stand = Abtast.STAND.get();
        // The call is skipped only when Abtast.AN is on and this same chunk instance already saw
        // exactly this y and yt. Because yt is compared with ==, any change in the double forces
        // the call.
        if (Abtast.AN && stand.noise == noise
                && stand.yGueltig && stand.y == y && stand.yt == yt) {
            return;
        }

        noise.m_209191_(y, yt);
        stand.noise = noise;
        stand.y = y;
        stand.yt = yt;
        stand.yGueltig = true;
        // A new Y invalidates the remembered X, so the next X call reaches the chunk even if its
        // arguments repeat.
        stand.xGueltig = false;
    }

    @Redirect(method = "scanSurfaceBatch", at = @At(value = "INVOKE", target = NC + "m_209230_(ID)V"), require = 0)
    private void b7leistung$x(@Coerce NoiseChunk noise, int x, double xt) {
        Abtast stand = Abtast.STAND.get();
        // Also requires yGueltig, so an X value is reused only while the Y it was applied under is
        // still current.
        if (Abtast.AN && stand.noise == noise
                && stand.xGueltig && stand.yGueltig && stand.x == x && stand.xt == xt) {
            return;
        }

        noise.m_209230_(x, xt);
        stand.noise = noise;
        stand.x = x;
        stand.xt = xt;
        stand.xGueltig = true;
    }

    @Redirect(method = "scanSurfaceBatch", at = @At(value = "INVOKE", target = NC + "m_188810_(II)V"), require = 0)
    private void b7leistung$zelle(
            @Coerce NoiseChunk noise,
            int y,
            int z) {
        // Cell, column and swap calls change chunk state that the remembered Y and X don't
        // describe. The memory for this chunk is therefore cleared before delegating, and the next
        // Y and X calls go through.
        Abtast.STAND.get().ungueltig(noise);
        noise.m_188810_(y, z);
    }

    @Redirect(method = "scanSurfaceBatch", at = @At(value = "INVOKE", target = NC + "m_188749_(I)V"), require = 0)
    private void b7leistung$spalte(@Coerce NoiseChunk noise, int x) {
        Abtast.STAND.get().ungueltig(noise);
        noise.m_188749_(x);
    }

    @Redirect(method = "scanSurfaceBatch", at = @At(value = "INVOKE", target = NC + "m_188804_()V"), require = 0)
    private void b7leistung$tausch(@Coerce NoiseChunk noise) {
        Abtast.STAND.get().ungueltig(noise);
        noise.m_188804_();
    }

    @Redirect(method = "scanSurfaceBatch", at = @At(value = "INVOKE", target = NC + "m_209248_()V"), require = 0)
    private void b7leistung$ende(@Coerce NoiseChunk noise) {
        Abtast.STAND.get().ungueltig(null);
        noise.m_209248_();
    }
}
