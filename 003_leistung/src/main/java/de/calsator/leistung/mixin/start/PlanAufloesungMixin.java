/*
 * Wraps the four-argument resolve of CapitalSettlementPlanResolver so that a plan from the capital
 * precompute is used first. HauptstadtVorab.nimm receives the storage, the flag and the identity.
 * When it returns a non-null resolution, that resolution is returned directly, and neither the
 * original resolve nor the fallback supplier runs. A null result falls through to the original
 * resolve with all four arguments unchanged.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolution;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolver;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanStorage;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.start.HauptstadtVorab;

import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Hauptstadt-Lageplan zuerst aus der Vorabrechnung nehmen; sonst wie
 * urspruenglich aufloesen.
 */
@Mixin(CapitalSettlementPlanResolver.class)
public abstract class PlanAufloesungMixin {

    /**
     * The full descriptor selects exactly this overload; with require = 0 a missing match leaves
     * resolve unwrapped.
     */
    @WrapMethod(method = "resolve(Lcom/ixnovik/cities/city/persistence/CapitalSettlementPlanStorage;ZLcom/ixnovik/cities/city/persistence/CapitalSettlementPlanResolver$Identity;Ljava/util/function/Supplier;)Lcom/ixnovik/cities/city/persistence/CapitalSettlementPlanResolution;", require = 0)
    private CapitalSettlementPlanResolution b7leistung$gemerkt(CapitalSettlementPlanStorage speicher,
                                                               boolean schalter,
                                                               CapitalSettlementPlanResolver.Identity identitaet,
                                                               Supplier<CapitalSettlementLayout> altRechner,
                                                               Operation<CapitalSettlementPlanResolution> original) {
        // altRechner is not given to nimm; it reaches only the original resolve, and only on a
        // miss.
        CapitalSettlementPlanResolution treffer = HauptstadtVorab.nimm(speicher, schalter, identitaet);
        return treffer != null ? treffer : original.call(speicher, schalter, identitaet, altRechner);
    }
}
