/*
 * After V5Sewer.plan returns, and only while nodes are enabled, passes the computed network
 * through Kanal.knoten with the roundabouts, then through Kanal.anschliessen. The method's result
 * is replaced only when a different network object comes back.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import de.calsator.stadtbild.plan.Kanal;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Kanalnetz an den Stadtknoten: haengt nach {@code V5Sewer.plan} die Kreisel
 * ueber {@link Kanal#knoten} und {@link Kanal#anschliessen} an das Netz an.
 */
@Mixin(V5Sewer.class)
public abstract class KanalNetzMixin {

    @Inject(method = "plan", at = @At("RETURN"), cancellable = true, require = 0)
    private static void b7stadtbild$knoten(List<V5Street> streets, V5Raster raster,
                                           List<V5TownPlan.Roundabout> roundabouts,
                                           List<V5TownPlan.Lot> family, V5Geometry.P water,
                                           long seed, CallbackInfoReturnable<V5Sewer.Network> cir) {
        // When switched off, plan's own result stays unchanged.
        if (!Kanal.knotenAn()) return;
        V5Sewer.Network original = cir.getReturnValue();
        V5Sewer.Network netz = Kanal.anschliessen(Kanal.knoten(original, roundabouts));
        // The comparison is by identity, so returning the same instance leaves the original return
        // value in place.
        if (netz != original) cir.setReturnValue(netz);
    }
}
