package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.ixvenia.b7overgrowth.gen.Capture;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.Collection;
import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.world.level.WorldGenLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fangt die Eingaben der Stadt-Vegetation ein, ohne den Vegetationslauf zu beruehren:
 * die Injektionen zeichnen nur auf und lassen die Original-Methode weiterlaufen. Die
 * Hauptfahrt und ihr Verputz (applyInfill) zeichnen beide in Capture auf.
 * <p>
 * {@code require = 0}: aendern sich die Signaturen, bleibt die Aufzeichnung still aus,
 * anstatt die Stadt-Welterzeugung zu stoeren.
 */
@Pseudo
@Mixin(
    targets = "com.ixnovik.cities.city.materialization.v4.DtcV4CityVegetation",
    remap = false)
abstract class CityCaptureMixin {

    /**
     * Runs at the head of apply. It only records the inputs and lets the vegetation run go on. The
     * level and the natural surface snapshot are not recorded.
     */
    @Inject(
        method = "apply",
        at = @At("HEAD"),
        require = 0,
        remap = false)
    private static void b7overgrowth$vegetation(
        WorldGenLevel level,
        DtcV4CatalogTemplatePlan.ChunkKey chunkKey,
        DtcBiomeRole role,
        List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
        DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSurface,
        List<DtcV4RoadCorridorContract.Piece> roads,
        Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
        CallbackInfoReturnable<?> cir) {
        // No avoid set is passed here (null), and false marks this as the main pass.
        Capture.record(chunkKey, role, surfaceWrites, roads, buildings, null, false);
    }

    /**
     * applyInfill gets its own record so Capture can tell the infill from the main pass. The
     * elevationAt operator is not recorded.
     */
    @Inject(
        method = "applyInfill",
        at = @At("HEAD"),
        require = 0,
        remap = false)
    private static void b7overgrowth$infill(
        WorldGenLevel level,
        DtcV4CatalogTemplatePlan.ChunkKey chunkKey,
        DtcBiomeRole role,
        List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
        List<DtcV4RoadCorridorContract.Piece> roads,
        Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
        IntBinaryOperator elevationAt,
        CallbackInfoReturnable<?> cir) {
        // true marks this record as the infill pass. The avoid set is null as in the main pass.
        Capture.record(chunkKey, role, surfaceWrites, roads, buildings, null, true);
    }
}
