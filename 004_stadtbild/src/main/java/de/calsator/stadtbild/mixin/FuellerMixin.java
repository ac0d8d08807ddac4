package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Town;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.stadtbild.TypTraeger;
import de.calsator.stadtbild.plan.Hoefe;
import de.calsator.stadtbild.plan.Planbild;
import de.calsator.stadtbild.plan.StadtTyp;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Haeuserfuellung der Stadt.
 *
 * <ul>
 *   <li><b>Hoefe</b> ({@link #b7stadtbild$hoefe}): vor dem Fuellen werden die Fuellungen aus
 *       {@link Hoefe#setzen} angehaengt; waehrend des Laufs kann {@link Hoefe#art} die Art
 *       neuer Fuellungen im Bezirk 7 aendern.</li>
 *   <li><b>Planbild</b> ({@link #b7stadtbild$PlanAm}): schreibt nach dem Fuellen den Lotplan
 *       ueber {@link Planbild#schreiben}.</li>
 * </ul>
 */
@Mixin(targets = "com.ixnovik.cities.city.v6.V6Fill")
public abstract class FuellerMixin {

    /** Legt vor {@code fill} die Hoefe-Fuellungen an und merkt sich den Lauf-Kontext. */
    @Inject(method = "fill", at = @At("HEAD"), require = 0)
    private static void b7stadtbild$hoefe(V6Town t, V5Raster r, List<V5TownPlan.Lot> lots,
                                          List<V5TownPlan.Filler> fillers, CallbackInfo ci) {
        // Without a district grid no Hoefe are set and no context is stored, so the wrap below
        // leaves every kind unchanged.
        if (!Hoefe.an() || t.district == null) return;
        List<V5TownPlan.Filler> extra = Hoefe.setzen(t.W, t.H, t.district, t.ground, t.taken,
            t.clearance, r, t.streets, lots, fillers);
        // The extra fillers go into the caller's list before fill runs, so fill treats them like
        // the given ones. The list must therefore be mutable.
        fillers.addAll(extra);
        // The context is per thread, so parallel fills do not see each other's town. It is set
        // only when Hoefe is active.
        lauf.set(new Object[]{t, lots, fillers});
    }

    /** Nach dem Fuellen: Lauf-Kontext loesen und den Lotplan als Bild festhalten. */
    @Inject(method = "fill", at = @At("RETURN"), require = 0)
    private static void b7stadtbild$PlanAm(V6Town t, V5Raster r, List<V5TownPlan.Lot> lots,
                                           List<V5TownPlan.Filler> fillers, CallbackInfo ci) {
        // The context is removed before the Planbild check, so it never outlives its fill on this
        // thread.
        lauf.remove();
        if (!Planbild.AN) return;
        StadtTyp typ = t instanceof TypTraeger tt ? tt.b7stadtbild$typ() : null;
        Planbild.schreiben(t.W, t.H, t.ground, t.district, t.streets, lots, fillers,
            String.valueOf(t.character), String.valueOf(typ));
        // KLASSEN is filled per thread during lot placement. Clearing it after each image lets the
        // next town start empty.
        Planbild.KLASSEN.get().clear();
    }

    @WrapOperation(method = "fill", require = 0,
        at = @At(value = "NEW", target = "com/ixnovik/cities/city/v5/V5TownPlan$Filler"))
    private static V5TownPlan.Filler b7stadtbild$art(String art, int x0, int z0, int w, int h,
            V5TownPlan.Side bauseite, Operation<V5TownPlan.Filler> orig) {
        String a = art;
        Object[] kontext = lauf.get();
        if (kontext != null) {
            V6Town t = (V6Town) kontext[0];
            @SuppressWarnings("unchecked") List<V5TownPlan.Lot> lots =
                (List<V5TownPlan.Lot>) kontext[1];
            @SuppressWarnings("unchecked") List<V5TownPlan.Filler> fillers =
                (List<V5TownPlan.Filler>) kontext[2];
            // Der Bezirk am Mittelpunkt der Fuellung entscheidet.
            int mx = Math.min(t.W - 1, Math.max(0, x0 + w / 2));
            // Clamping keeps the cell inside the grid when a filler reaches past the edge. For
            // example, x0 = 98, w = 6 and W = 100 give mx = min(99, 101) = 99.
            int mz = Math.min(t.H - 1, Math.max(0, z0 + h / 2));
            // The grid is row-major: index = x + z * W.
            if (t.district[mx + mz * t.W] == 7)
                a = Hoefe.art(a, x0, z0, w, h, lots, fillers);
        }
        return orig.call(a, x0, z0, w, h, bauseite);
    }

    /** Lauf-Kontext {@code {town, lots, fillers}} fuer den Wrap der Fuellungen. */
    @Unique
    private static final ThreadLocal<Object[]> lauf = new ThreadLocal<>();

}
