/*
 * Puts a cache in front of the atomic plan storage, with keys built by Plaene.schluessel from
 * dataRoot and the key string. For inspectPath and load, a cached entry found at HEAD is returned
 * and the real method is cancelled; otherwise the real result is cached at RETURN. storeAtomically
 * invalidates the key twice, first with true at HEAD and then with false at RETURN. The read hooks
 * do nothing when Plaene.an() is false, and every hook skips a null key.
 */
package de.calsator.leistung.mixin.welt;

import com.ixnovik.cities.city.persistence.NaturalSettlementPlan;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanStorage;

import de.calsator.leistung.Plaene;

import java.nio.file.Path;
import java.util.Optional;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Speicher der natürlich gesetzten Siedlungspläne: gelesene Wegzustände und Pläne werden im
 * Speicher gehalten. Beim Schreiben eines Plans wird der gemerkte Stand vergessen.
 */
@Mixin(targets = "com.ixnovik.cities.city.persistence.AtomicNaturalSettlementPlanStorage")
public abstract class PlanSpeicherMixin {
    /**
     * Passed with every key to Plaene.schluessel, so cache keys involve the storage root as well
     * as the key string.
     */
    @Shadow @Final private Path dataRoot;

    @Inject(method = "inspectPath", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$zustandVor(String key, CallbackInfoReturnable<NaturalSettlementPlanStorage.PathState> cb) {
        if (!Plaene.an() || key == null) return;
        // The cache hands back Object, so this cast relies on zustandLegen having stored a
        // PathState under the same cache key.
        Object treffer = Plaene.zustand(Plaene.schluessel(dataRoot, key));
        if (treffer != null) cb.setReturnValue((NaturalSettlementPlanStorage.PathState) treffer);
    }

    /** Nur fehlende Wege und reguläre Dateien merken. */
    @Inject(method = "inspectPath", at = @At("RETURN"), require = 0)
    private void b7leistung$zustandNach(String key, CallbackInfoReturnable<NaturalSettlementPlanStorage.PathState> cb) {
        if (!Plaene.an() || key == null) return;
        NaturalSettlementPlanStorage.PathState zustand = cb.getReturnValue();
        // Any other state is not cached and is inspected again on every call.
        if (zustand == NaturalSettlementPlanStorage.PathState.MISSING
            || zustand == NaturalSettlementPlanStorage.PathState.REGULAR_FILE) {
            Plaene.zustandLegen(Plaene.schluessel(dataRoot, key), zustand);
        }
    }

    /**
     * The cached Object is cast to Optional without a type check, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    @Inject(method = "load", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$planVor(String key, CallbackInfoReturnable<Optional<NaturalSettlementPlan>> cb) {
        if (!Plaene.an() || key == null) return;
        Object treffer = Plaene.plan(Plaene.schluessel(dataRoot, key));
        if (treffer != null) cb.setReturnValue((Optional<NaturalSettlementPlan>) treffer);
    }

    @Inject(method = "load", at = @At("RETURN"), require = 0)
    private void b7leistung$planNach(String key, CallbackInfoReturnable<Optional<NaturalSettlementPlan>> cb) {
        if (!Plaene.an() || key == null) return;
        Optional<NaturalSettlementPlan> plan = cb.getReturnValue();
        // Null or empty results are not cached, so a plan that is not there is looked up again on
        // the next load.
        if (plan != null && plan.isPresent()) {
            Plaene.planLegen(Plaene.schluessel(dataRoot, key), plan);
        }
    }

    // Vor und nach dem Schreiben stimmt der gemerkte Stand nicht mehr.
    @Inject(method = "storeAtomically", at = @At("HEAD"), require = 0)
    private void b7leistung$schreibenVor(String key, NaturalSettlementPlan plan, CallbackInfo cb) {
        // Invalidation at HEAD runs before the write starts. The RETURN hook below only runs when
        // the write returns normally, because an exception skips a RETURN injection.
        if (key != null) Plaene.vergessen(Plaene.schluessel(dataRoot, key), true);
    }

    @Inject(method = "storeAtomically", at = @At("RETURN"), require = 0)
    private void b7leistung$schreibenNach(String key, NaturalSettlementPlan plan, CallbackInfo cb) {
        if (key != null) Plaene.vergessen(Plaene.schluessel(dataRoot, key), false);
    }
}
