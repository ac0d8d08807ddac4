package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Town;

import de.calsator.stadtbild.plan.Nutzung;
import de.calsator.stadtbild.plan.Planbild;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gebaeude-Platzierung nach Nutzung.
 *
 * <ul>
 *   <li><b>Gewicht</b>: ersetzt das Gewicht eines Footprints durch {@link Nutzung#gewicht},
 *       abhaengig von Stufe, Hauptstrasse/Ring, der Nutzung des vorigen Gebaeudes derselben
 *       Zeile und dem Stadtcharakter.</li>
 *   <li><b>Gesetzt</b>: merkt sich nach erfolgreicher Platzierung Klasse und Ort je Strasse und
 *       Seite.</li>
 * </ul>
 */
@Mixin(targets = "com.ixnovik.cities.city.v6.V6Lots")
public abstract class GebaeudeMixin {

    @Shadow @Final private V6Town t;
    @Shadow abstract String cat(V5TownPlan.Footprint f);

    /** Quadrat des Hoechstabstands (70 Bloecke) zum vorigen Gebaeude derselben Zeile. */
    @Unique
    private static final double BEIEINANDER = 70.0 * 70;

    /** Nutzung des vorigen Gebaeudes der aktuell platzierten Zeile, sonst {@code null}. */
    @Unique
    private Nutzung.Klasse nachbar;
    /** Zwischengespeicherte Nutzungs-Infos je Footprint-Id. */
    @Unique
    private Map<String, Nutzung.Info> info;
    /** {@code strasse|seite -> {klasse, x, z}} des zuletzt gesetzten Gebaeudes. */
    @Unique
    private Map<String, double[]> letzte;

    /**
     * This runs before every row placement and resets nachbar, so a class from another row or a
     * distant building never carries over.
     */
    @Inject(method = "place", at = @At("HEAD"), require = 0)
    private void b7stadtbild$stelle(V5Street strasse, V5Geometry.P anfang, V5Geometry.P ende, V5TownPlan.Side bauseite,
                                    byte stufe, CallbackInfoReturnable<Double> cir) {
        Nutzung.Klasse k = null;
        if (letzte != null) {
            double[] rest = letzte.get(strasse.id() + "|" + bauseite.name());
            // Comparing squared distances avoids a square root. Buildings 60 blocks apart give
            // 3600 < 4900, so the earlier class counts.
            if (rest != null && (rest[1] - anfang.x()) * (rest[1] - anfang.x())
                              + (rest[2] - anfang.z()) * (rest[2] - anfang.z()) < BEIEINANDER)
                k = Nutzung.Klasse.values()[(int) rest[0]];
        }
        // The class was stored as its ordinal in a double array and is read back via values().
        nachbar = k;
    }

    @Inject(method = "weight", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7stadtbild$gewicht(V5TownPlan.Footprint f, byte ebene, V5Street.Kind art,
                                     CallbackInfoReturnable<Double> cir) {
        if (!Nutzung.an()) return;
        // The map is created lazily per instance. Infos are cached by footprint id, so
        // Nutzung.info runs once per id.
        if (info == null) info = new HashMap<>();
        Nutzung.Info n = info.get(f.id());
        // The size passed is the larger of width and depth.
        if (n == null) info.put(f.id(), n = Nutzung.info(f.id(), cat(f), Math.max(f.width(), f.depth())));
        cir.setReturnValue(Nutzung.gewicht(n, ebene, art == V5Street.Kind.MAIN || art == V5Street.Kind.RING,
            nachbar, t.character));
    }

    @Inject(method = "tryPlace", at = @At("RETURN"), require = 0)
    private void b7stadtbild$gesetzt(V5TownPlan.Footprint f, V5Street strasse, V5Geometry.P anfang, V5Geometry.P ende,
                                     V5TownPlan.Side bauseite, byte ebene, CallbackInfoReturnable<Double> cir) {
        // Only placements with a positive result are recorded. Zero, negative and NaN results are
        // skipped, since !(x > 0) is true for NaN.
        if (!Nutzung.an() || !(cir.getReturnValueD() > 0)) return;
        if (letzte == null) letzte = new HashMap<>();
        Nutzung.Klasse klasse = Nutzung.klasse(f.id(), cat(f), Math.max(f.width(), f.depth()));
        if (Planbild.AN) Planbild.KLASSEN.get().put(f.id(), klasse);
        // There is one entry per street and side, and a later building overwrites the earlier one.
        letzte.put(strasse.id() + "|" + bauseite.name(), new double[]{klasse.ordinal(), anfang.x(), anfang.z()});
    }
}
