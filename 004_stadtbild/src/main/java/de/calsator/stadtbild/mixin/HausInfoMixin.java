/*
 * After the house builder's build returns, reads every front house and then every rear house
 * through cached field getters. It packs their values into a HausInfo and passes each one to
 * Hauspruefer.haus. The getters are looked up once into the static array f, in a fixed order that
 * the index arithmetic below depends on. Any failure is caught and reported through
 * Hauspruefer.warnung, so it does not reach build's caller.
 */
package de.calsator.stadtbild.mixin;

import de.calsator.stadtbild.haus.HausInfo;
import de.calsator.stadtbild.haus.Hauspruefer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reicht nach {@code V6Haus.build} jedes Haus (Vorder- und Hinterhaeuser) als
 * {@link HausInfo} an den Hauspruefer weiter. Die Felder werden ueber einmal
 * zwischengespeicherte {@link MethodHandle}s gelesen.
 */
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Haus")
public abstract class HausInfoMixin {

    @Shadow @Final private List<Object> houses;
    @Shadow @Final private List<Object> rear;

    /**
     * Holds 18 handles in this order: the nine int getters named in INT, the five boolean getters
     * named in BOOL, then tale, roomBoxes, roomUses and secrets.
     */
    @Unique private static MethodHandle[] f;
    @Unique private static final String[] INT = {"a0","a1","d0","d1","floors","roof","cond","hidden","doorA"};
    @Unique private static final String[] BOOL = {"shop","office","cellar","barred","back"};

    @Inject(method = "build", at = @At("RETURN"), require = 0)
    private void b7stadtbild$haeuser(CallbackInfo ci) {
        try {
            if (f == null) {
                MethodHandles.Lookup l = MethodHandles.lookup();
                Class<?> h = Class.forName("com.ixnovik.cities.city.v5.runtime.V6Haus$House");
                List<MethodHandle> m = new ArrayList<>();
                for (String n : INT) m.add(l.findGetter(h, n, int.class));
                for (String n : BOOL) m.add(l.findGetter(h, n, boolean.class));
                m.add(l.findGetter(h, "tale", Class.forName("com.ixnovik.cities.city.v5.runtime.V6Haus$Story")));
                m.add(l.findGetter(h, "roomBoxes", List.class));
                m.add(l.findGetter(h, "roomUses", List.class));
                m.add(l.findGetter(h, "secrets", List.class));
                f = m.toArray(new MethodHandle[0]);
            }
            MethodHandle[] m = f;
            // Copies houses into a new list and appends rear, so the shadowed lists themselves are
            // not changed.
            List<Object> alle = new ArrayList<>(houses);
            alle.addAll(rear);
            for (Object h : alle) {
                int[] i = new int[INT.length];
                // Handles 0 to 8 match INT, so i[k] holds the field named INT[k]. For example,
                // i[4] is floors.
                for (int k = 0; k < i.length; k++) i[k] = (int) m[k].invoke(h);
                boolean[] b = new boolean[BOOL.length];
                for (int k = 0; k < b.length; k++) b[k] = (boolean) m[i.length + k].invoke(h);
                // r is 9 + 5 = 14, the index of the tale getter. Indices r + 1 to r + 3 are the
                // three list getters.
                int r = i.length + b.length;
                Object geschichte = m[r].invoke(h);
                // Listen als Kopie weitergeben
                @SuppressWarnings({"unchecked", "rawtypes"})
                List raeume = new ArrayList((List) m[r + 1].invoke(h));
                @SuppressWarnings({"unchecked", "rawtypes"})
                List nutzung = new ArrayList((List) m[r + 2].invoke(h));
                @SuppressWarnings({"unchecked", "rawtypes"})
                List geheim = new ArrayList((List) m[r + 3].invoke(h));
                // The argument order interleaves the arrays: shop and office come after roof, then
                // cond, cellar, hidden, barred and back, and doorA comes last.
                Hauspruefer.haus(new HausInfo(i[0], i[1], i[2], i[3], i[4], i[5], b[0], b[1],
                    i[6], b[2], i[7], b[3], b[4], i[8], String.valueOf(geschichte), raeume, nutzung, geheim));
            }
        } catch (Throwable t) {
            // A Throwable stops the loop, so later houses of this build are skipped. Houses
            // already passed on stay passed.
            Hauspruefer.warnung("HausInfo", t);
        }
    }
}
