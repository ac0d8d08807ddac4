/*
 * Changes where the natural biome probe gets its surface height. Only for WORLD_SURFACE_WG, and
 * only while Merker.an() is true, the height is firstFreeY of the probe's own sampleAt result, and
 * each such use is counted with Merker.probeHoehe. Any other heightmap, a disabled switch, an
 * empty sample or a RuntimeException leads to the unchanged baseHeight call.
 */
package de.calsator.leistung.mixin;

import com.ixnovik.cities.natural.planning.NaturalTerrainProbe;

import de.calsator.leistung.Merker;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.Optional;

import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Liefert die WORLD_SURFACE_WG-Hoehe aus der eigenen Abtastung; sonst und bei
 * jedem Fehler folgt der unveraenderte DTC-Weg.
 */
@Mixin(targets = "com.ixnovik.cities.natural.runtime.MinecraftNaturalBiomeProbe")
public abstract class MinecraftNaturalBiomeProbeHoeheMixin {
    /**
     * Shadow of the probe's private sampleAt; Mixin binds calls to the real method, so this body
     * never runs.
     */
    @Shadow
    private Optional<NaturalTerrainProbe.Sample> sampleAt(int x, int z,
                                                          boolean v4Preview,
                                                          boolean loadDiskSeeds) {
        throw new AssertionError();
    }

    @Redirect(method = "sampleUncached", at = @At(value = "INVOKE", target = "Lde/quavero/dtc/biomes/worldgen/DtcV4NaturalTerrain;baseHeight(IILnet/minecraft/world/level/levelgen/Heightmap$Types;)I"), require = 0)
    private int b7leistung$hoeheAusAbtastung(DtcV4NaturalTerrain terrain,
                                             int x, int z,
                                             Heightmap.Types heightmap) {
        if (heightmap != Heightmap.Types.WORLD_SURFACE_WG || !Merker.an()) {
            return terrain.baseHeight(x, z, heightmap);
        }
        // Only RuntimeException is caught; an Error still propagates out of sampleUncached.
        try {
            Optional<NaturalTerrainProbe.Sample> wert =
                    sampleAt(x, z, true, true);
            if (wert.isPresent()) {
                // Counted only when a sample exists, so Merker.probeHoehe tallies heights served
                // from sampling, never fallbacks.
                Merker.probeHoehe();
                return wert.get().firstFreeY();
            }
        } catch (RuntimeException irrt) {
            // Faellt auf den DTC-Weg zurueck.
        }
        return terrain.baseHeight(x, z, heightmap);
    }
}
