/*
 * Adjusts how V6Sites places utility buildings in a town. While plant runs, a site search with the
 * argument pair 18, 18 and an anchor point is first retried without the anchor, using another role
 * test and score. It falls back to the original search if that finds nothing. After place returns,
 * extra buildings are requested through the shadowed building method, and each one found
 * increments a counter in Versorgung. Every change is skipped when Versorgung is off.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6Sites;
import com.ixnovik.cities.city.v6.V6Town;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.plan.Versorgung;

import java.util.function.IntPredicate;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Versorgungsbauten: verlegt das Wasserwerk und setzt Saegewerk und
 * Umspannwerk zusaetzlich.
 */
@Mixin(targets = "com.ixnovik.cities.city.v6.V6Sites")
public abstract class VersorgungMixin {

    /**
     * The town being placed; its character decides whether a sawmill is attempted.
     */
    @Shadow
    @Final
    private V6Town t;

    /**
     * Bound to the target's building method; a null result is treated as no placement by both
     * counters.
     */
    @Shadow
    private V6Sites.Fit building(String id, java.util.function.IntPredicate ok, V6Sites.Score score) {
        throw new AssertionError();
    }

    /**
     * Das Wasserwerk (18 x 18 mit Ankerpunkt) wird zuerst ohne Anker in den
     * Rollen 4, 5 oder 7 gesucht; nur wenn das nichts findet, gilt die
     * urspruengliche Suche.
     */
    @WrapOperation(method = "plant", at = @At(value = "INVOKE", target = "Lcom/ixnovik/cities/city/v6/V6Sites;fit(IILcom/ixnovik/cities/city/v5/V5TownPlan$Footprint;Ljava/util/function/IntPredicate;Lcom/ixnovik/cities/city/v6/V6Sites$Score;IZILcom/ixnovik/cities/city/v5/V5Geometry$P;Z)Lcom/ixnovik/cities/city/v6/V6Sites$Fit;"), require = 0)
    private V6Sites.Fit b7stadtbild$wasserwerk(V6Sites id, int seed, int bucket, V5TownPlan.Footprint size, java.util.function.IntPredicate ok, V6Sites.Score score, int blocked, boolean anchor, int gap, V5Geometry.P anchorPoint, boolean allowNeighbors, Operation<V6Sites.Fit> original) {
        // Only calls that carry an anchor point and have both int arguments equal to 18 are
        // redirected; all others pass straight through.
        if (Versorgung.an() && anchorPoint != null && seed == 18 && bucket == 18) {
            // The retry accepts tile roles 4, 5 and 7 and scores ground / 70 - dist / 25, so dist
            // 50 and ground 140 score 0; every other argument is the caller's.
            V6Sites.Fit mit = original.call(id, seed, bucket, size, (java.util.function.IntPredicate) l -> l == 4 || l == 5 || l == 7, (V6Sites.Score) (dist, ground) -> ground / 70.0 - dist / 25.0, blocked, anchor, gap, (V5Geometry.P) null, allowNeighbors);
            if (mit != null) {
                Versorgung.WASSERWERK_UMGEZOGEN.increment();
                return mit;
            }
        }
        // Reached when the redirect does not apply or found nothing; in the second case the search
        // runs again with the caller's own test, score and anchor.
        return original.call(id, seed, bucket, size, ok, score, blocked, anchor, gap, anchorPoint, allowNeighbors);
    }

    /**
     * Nach dem Platzieren: ein Saegewerk in Nadel-, Schnee- und
     * Brandstaedten, ein Umspannwerk in jeder Stadt.
     */
    @Inject(method = "place", at = @At("RETURN"), require = 0)
    private void b7stadtbild$werke(CallbackInfo ci) {
        if (!Versorgung.an()) {
            return;
        }
        // The && short-circuits, so the sawmill search runs only for these three characters, in
        // roles 6 or 7.
        V6Character c = this.t.character;
        if ((c == V6Character.PINE || c == V6Character.SNOW || c == V6Character.BURNT)
                && this.building("b7_cities:dtc_saegering_t4", l -> l == 6 || l == 7,
                        (n, g) -> -n / 20.0 + g / 300.0) != null) {
            Versorgung.SAEGEWERK.increment();
        }
        // Tried in every town, restricted to role 6 and scored by -n / 15 alone, so smaller n
        // wins: n = 30 scores -2.
        if (this.building("b7_cities:dtc_bunker_trafostation_t3", l -> l == 6,
                (n, g) -> -n / 15.0) != null) {
            Versorgung.UMSPANNWERK.increment();
        }
    }
}
