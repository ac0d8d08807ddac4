/*
 * Replaces V6Districts.assign while Flaechen is on, rebuilding the inputs on the W by H grid
 * indexed x + y * W. It first computes geodesic distances from the town node over ground cells. It
 * then rasterizes the ring polygon, samples the shape's tile per cell and collects the hub
 * positions. All of this goes to Flaechen.zuteilen, whose result becomes the town's districts
 * before the original method is cancelled.
 */
package de.calsator.stadtbild.mixin;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v6.V6Town;

import de.calsator.stadtbild.plan.Flaechen;
import de.calsator.stadtbild.plan.Geodaetisch;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ersetzt die Viertelzuteilung durch {@link Flaechen}.
 */
@Mixin(targets = "com.ixnovik.cities.city.v6.V6Districts")
public abstract class ViertelMixin {

    /**
     * Bound to the target's own polygon rasterizer.
     */
    @Shadow
    static boolean[] polygon(List<V5Geometry.P> ring, int W, int H) { throw new AssertionError(); }

    @Inject(method = "assign", at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7stadtbild$zuteilen(V6Town t, CallbackInfo ci) {
        if (!Flaechen.an()) {
            return;
        }
        int W = t.W;
        int H = t.H;
        int N = W * H;

        // The node is truncated to a cell and clamped into the grid: x = -2.7 gives 0, and x = W +
        // 5 gives W - 1.
        int u = Math.max(0, Math.min(W - 1, (int) t.node.x()));
        int v = Math.max(0, Math.min(H - 1, (int) t.node.z()));
        // Distances start from that single cell; the result is kept on the town as gd and also
        // passed on.
        t.gd = Geodaetisch.bloecke(Geodaetisch.von(List.of(u + v * W), t.ground, W, H));

        // With fewer than three ring points there is no polygon and every cell counts as outside.
        boolean[] ring = (t.ring != null && t.ring.size() >= 3)
                ? polygon(t.ring, W, H) : new boolean[N];

        int[] bit = new int[N];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int i = x + y * W;
                // Ground cells take the shape tile at their centre; all other cells get -1.
                bit[i] = t.ground[i] ? t.shape.tileAt(x + 0.5, y + 0.5) : -1;
            }
        }

        double[][] anker = new double[t.hub.length][];
        for (int k = 0; k < anker.length; k++) {
            // A missing hub leaves a null anchor at the same index.
            if (t.hub[k] != null) {
                anker[k] = new double[]{t.hub[k].x(), t.hub[k].z()};
            }
        }

        // Draws one long from the town's random generator, so later draws from it depend on this
        // step.
        t.district = Flaechen.zuteilen(new Flaechen.Eingabe(
                W, H, t.ground, t.clearance, t.gd, ring, t.ringRadius,
                t.node.x(), t.node.z(),
                t.streets, t.roadOwner, bit, t.tileRole, anker,
                t.shape.main(), t.character, t.rng.nextLong()));
        // Cancelling skips the original assignment entirely.
        ci.cancel();
    }
}
