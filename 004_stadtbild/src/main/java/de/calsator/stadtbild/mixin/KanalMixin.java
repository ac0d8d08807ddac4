/*
 * Wraps the construction of the sewer writer inside the sewer factory lambda. While Kanal.an()
 * holds, the town plan is stored in Kanal.PLAN only for the duration of the constructor call. With
 * nodes enabled, it also logs the roundabout positions.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SewerWriter;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.B7Stadtbild;
import de.calsator.stadtbild.plan.Kanal;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Kanalnetz aus dem Lotplan: der Plan wird waehrend des Baus des
 * {@link V5SewerWriter} in {@link Kanal#PLAN} bereitgestellt.
 */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V5Sewers")
public abstract class KanalMixin {

    /** Legt den Lotplan fuer die Dauer des {@link V5SewerWriter}-Konstruktors ab und
     * protokolliert bei aktiven Knoten die Kreiselpositionen. */
    @WrapOperation(method = "lambda$of$1", require = 0,
        at = @At(value = "NEW", target = "com/ixnovik/cities/city/v5/runtime/V5SewerWriter"))
    private static V5SewerWriter b7stadtbild$plan(String realm, int ox, int oz, int baseY, V5TownPlan tp,
            Operation<V5SewerWriter> orig) {
        // When switched off, the writer is built as usual and Kanal.PLAN is not touched.
        if (!Kanal.an()) return orig.call(realm, ox, oz, baseY, tp);
        Kanal.PLAN.set(tp);
        try {
            V5SewerWriter writer = orig.call(realm, ox, oz, baseY, tp);
            // tp and its roundabouts list are both checked for null before iterating.
            if (Kanal.knotenAn() && tp != null && tp.roundabouts() != null) {
                StringBuilder knoten = new StringBuilder();
                for (V5TownPlan.Roundabout r : tp.roundabouts())
                    knoten.append(' ').append(Math.round(ox + r.x())).append('/')
                        .append(Math.round(oz + r.z()));
                B7Stadtbild.LOGGER.info(
                    "B7STADTBILD Kanal {}: Boden y={} obere Kanalebene y={}, Knoten "
                        + "(Kreisel/Plätze):{}", realm, baseY, baseY - 12, knoten);
            }
            return writer;
        } finally {
            // Runs even if the constructor or the logging throws, so no stale plan remains.
            Kanal.PLAN.remove();
        }
    }
}
