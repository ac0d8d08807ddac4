/*
 * Records the inputs of the city litter step in Capture at the head of DtcV4CityLitter.apply,
 * including its position set, and lets the original method run and return unchanged.
 * CityBindingMixin clears Capture before and after each chunk write and runs Overgrow and DecorFix
 * in between. Any record made here during that write is therefore present while those two run, and
 * it is gone before the next chunk starts.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.ixvenia.b7overgrowth.gen.Capture;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.WorldGenRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Zeichnet die Eingaben der Stadt-Streurechnung samt ihrer Positionsmenge in Capture auf,
 * ohne deren Ergebnis zu beruehren: die Injektion laesst die Original-Methode weiterlaufen
 * und liefern.
 * <p>
 * {@code require = 0}: aendert sich die Signatur, bleibt die Aufzeichnung still aus, anstatt
 * die Stadt-Welterzeugung zu stoeren.
 */
@Pseudo
@Mixin(
    targets = "com.ixnovik.cities.city.materialization.v4.DtcV4CityLitter",
    remap = false)
abstract class CityLitterCaptureMixin {

    /**
     * The full descriptor selects only the apply whose last parameter is a Set and which returns
     * DtcV4CityLitter$Result. An apply with any other parameter list is not hooked, and with
     * require = 0 a missing match injects nothing.
     */
    @Inject(
        method = "apply(Lnet/minecraft/server/level/WorldGenRegion;"
               + "Lcom/ixnovik/cities/city/materialization/v4/DtcV4CatalogTemplatePlan$ChunkKey;"
               + "Lcom/ixnovik/cities/biome/DtcBiomeRole;"
               + "Ljava/util/List;"
               + "Lcom/ixnovik/cities/city/materialization/v4/"
               + "DtcV4CatalogTemplateWriter$NaturalSurfaceSnapshot;"
               + "Ljava/util/List;"
               + "Ljava/util/Collection;"
               + "Ljava/util/Set;"
               + ")Lcom/ixnovik/cities/city/materialization/v4/DtcV4CityLitter$Result;",
        at = @At("HEAD"),
        require = 0,
        remap = false)
    private static void b7overgrowth$litter(
        WorldGenRegion level,
        DtcV4CatalogTemplatePlan.ChunkKey chunkKey,
        DtcBiomeRole role,
        List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
        DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSurface,
        List<DtcV4RoadCorridorContract.Piece> roads,
        Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
        Set<Long> avoid,
        CallbackInfoReturnable<?> cir) {
        // Unlike the vegetation hooks, which pass null for the set, this passes the avoid set
        // itself with the infill flag false. level and naturalSurface are received only to match
        // the signature and are not recorded.
        Capture.record(chunkKey, role, surfaceWrites, roads, buildings, avoid, false);
    }
}
