package de.calsator.leistung.mixin;

import com.ixnovik.roadnetwork.corridor.CorridorNetwork;
import com.ixnovik.roadnetwork.corridor.CorridorNetworkPlanner;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.Korridor;

import java.util.List;
import java.util.function.BiPredicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Austauschpunkt für die Korridor-Projektion: je nach Schalter rechnet {@link Korridor}
 * die schnelle oder die ursprüngliche Variante.
 */
@Mixin(CorridorNetworkPlanner.class)
public abstract class CorridorNetworkPlannerMixin {

    /**
     * @reason Schnelle Projektion, abschaltbar über {@link B7Leistung#korridorSchnell()}.
     */
    @Overwrite
    static double[] existingProjection(
            List<CorridorNetwork.Corridor> corridors,
            double x,
            double z,
            double range,
            BiPredicate<Double, Double> skipRadial) {
        // The switch is read on every call. Both variants get identical arguments, so toggling
        // never changes the inputs.
        return B7Leistung.korridorSchnell()
                ? Korridor.existingProjection(corridors, x, z, range, skipRadial)
                : Korridor.original(corridors, x, z, range, skipRadial);
    }
}
