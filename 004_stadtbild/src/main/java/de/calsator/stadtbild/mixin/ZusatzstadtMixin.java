/*
 * Hooks the additional-city terrain plan in two ways. On entry to projectWhile it logs each new
 * city once, with anchor, radius and stored ground height. During projectWhile, the column passed
 * to NaturalSurface.groundY is stored in a per-thread pair. The next blend call on that thread
 * reads the pair to widen the extent counters and lets Rand.zusatz supply the mixed height. This
 * pairing relies on blend following the groundY query for the same column on the same thread.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.B7Stadtbild;
import de.calsator.stadtbild.Rand;
import de.calsator.stadtbild.plan.Planbild;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gelaende der Zusatzstaedte: meldet ihre Lage und ersetzt die Mischung im
 * Rand durch {@link Rand#zusatz}.
 */
@Mixin(targets = "com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan")
public abstract class ZusatzstadtMixin {

    /** Welche Spalte gerade beurteilt wird, fuer die Mischung. */
    @Unique
    private static final ThreadLocal<int[]> b7stadtbild$spalte = ThreadLocal.withInitial(() -> new int[2]);

    /** Bereits gemeldete Zusatzstaedte; je Stadt ein Eintrag. */
    @Unique
    private static final Set<String> b7stadtbild$gemeldet =
        ConcurrentHashMap.newKeySet();

    /** Meldet jede Zusatzstadt einmal mit Anker, Radius und Hoehe. */
    @Inject(method = "projectWhile", at = @At("HEAD"), require = 0)
    private static void b7stadtbild$lage(Collection<NaturalSettlementLayout> layouts,
            DtcV4AdditionalCityTerrainPlan.NaturalSurface nat, Predicate<?> edit,
            CallbackInfoReturnable<?> ci) {
        // Nothing is logged while Planbild.AN is off or when no layouts are given.
        if (!Planbild.AN || layouts == null) {
            return;
        }
        for (NaturalSettlementLayout s : layouts) {
            // The set is shared by all threads, and add is true only on first insertion, so each
            // city id is logged once however often projectWhile sees it.
            if (b7stadtbild$gemeldet.add(s.cityId())) {
                // A city without a stored ground height is logged with -1.
                B7Stadtbild.LOGGER.info("B7STADTBILD Zusatzstadt {} bei {} / {}, Radius {}, H\u00f6he {}",
                    s.cityId(), s.anchorBlockX(), s.anchorBlockZ(), s.radiusBlocks(),
                    s.hasStoredCityGroundY() ? s.cityGroundY() : -1);
            }
        }
    }

    /** Merkt sich die Spalte, deren natuerliche Hoehe abgefragt wird. */
    @WrapOperation(method = "projectWhile", at = @At(value = "INVOKE", target = "Lcom/ixnovik/cities/city/terrain/v4/DtcV4AdditionalCityTerrainPlan$NaturalSurface;groundY(II)I"), require = 0)
    private static int b7stadtbild$natur(DtcV4AdditionalCityTerrainPlan.NaturalSurface surface, int x, int z, Operation<Integer> original) {
        // The array is reused per thread, overwritten by each query, and starts as 0, 0.
        int[] spalte = b7stadtbild$spalte.get();
        spalte[0] = x;
        spalte[1] = z;
        // The original height is returned unchanged; only the coordinates are recorded.
        return original.call(surface, x, z);
    }

    /** Ersetzt die Mischung fuer die gemerkte Spalte und zaehlt ihre Ausdehnung. */
    @Inject(method = "blend", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7stadtbild$mischen(int a, int b, int ring, CallbackInfoReturnable<Integer> cir) {
        // With Rand off or no ring, the original blend runs.
        if (!Rand.an() || ring <= 0) {
            return;
        }
        int[] spalte = b7stadtbild$spalte.get();
        // Each replaced call counts one column and feeds its x and z into the four extent
        // accumulators, so a column blended twice is counted twice.
        Rand.ZUSATZ_SPALTEN.increment();
        Rand.ZUSATZ_MIN_X.accumulate(spalte[0]);
        Rand.ZUSATZ_MAX_X.accumulate(spalte[0]);
        Rand.ZUSATZ_MIN_Z.accumulate(spalte[1]);
        Rand.ZUSATZ_MAX_Z.accumulate(spalte[1]);
        // a and b go to Rand.zusatz together with the recorded column and ring, and the original
        // blend is skipped.
        cir.setReturnValue(Rand.zusatz(spalte[0], spalte[1], a, b, ring));
    }
}
