/*
 * Replaces V4CapitalPrecompute.start when HauptstadtVorab.STAEDTE_PARALLEL is on. In that case a
 * precompute is constructed through the V4CapitalPrecomputeZugriff accessor with a step that calls
 * HauptstadtVorab.staedte for each capital, and is then started. If the flag is off or inputs is
 * null, the original start runs.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.city.runtime.V4CapitalPrecompute;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.start.HauptstadtVorab;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Hauptstadt-Vorabrechnung mit parallel gerechneten Staedten starten, wenn das
 * eingeschaltet ist; sonst laeuft der urspruengliche Start.
 */
@Mixin(V4CapitalPrecompute.class)
public abstract class HauptstadtStartMixin {

    @WrapMethod(method = "start", require = 0)
    private static V4CapitalPrecompute b7leistung$staedteParallel(V4CapitalPrecompute.Inputs inputs,
                                                                  Operation<V4CapitalPrecompute> original) {
        if (HauptstadtVorab.STAEDTE_PARALLEL && inputs != null) {
            // No supplier is passed as the second argument here, unlike the world-load path. The
            // fourth argument, 120000L, is the same value used there.
            return V4CapitalPrecomputeZugriff.b7leistung$starten(
                    V4CapitalPrecomputeZugriff.b7leistung$neu(inputs, null,
                            capital -> HauptstadtVorab.staedte(inputs, capital), 120000L));
        }
        return original.call(inputs);
    }
}
