/*
 * Implements ShopKinds.Grid on V6Bauten by reading its shadowed outside layers. Each of the three
 * methods scans every layer for entries at exactly (a, y, d) and classifies them by substring
 * tests on V6Bauten.idOf.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;

import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes the outside layers of V6Bauten to ShopKinds: position lookups that rank wool
 * (1), signs (2) and any other block (3), the id of a non-wool, non-sign block, and removal
 * of wool (awning) entries.
 */
@Pseudo @Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Bauten", remap = false)
abstract class GridMixin implements ShopKinds.Grid {

    @Shadow @Final private List<List<V6Bauten.Out>> outside;

    /**
     * Returns the highest rank among the matching entries: 0 when there is none, 1 for wool and 2
     * for a sign. Any other block returns 3 at once. An id containing both words counts as wool,
     * and a wool entry together with a sign entry gives 2.
     */
    @Override
    public int b7$outside(int a, int y, int d) {
        int best = 0;
        for (List<V6Bauten.Out> layer : outside) {
            for (V6Bauten.Out ou : layer) {
                if (ou.a() != a || ou.y() != y || ou.d() != d) {
                    continue;
                }
                String id = V6Bauten.idOf(ou.state());
                if (id.contains("wool")) {
                    best = Math.max(best, 1);
                } else if (id.contains("sign")) {
                    best = Math.max(best, 2);
                } else {
                    return 3;
                }
            }
        }
        return best;
    }

    /**
     * Returns the first matching id that contains neither "wool" nor "sign", or the empty string
     * when there is none.
     */
    @Override
    public String b7$outsideId(int a, int y, int d) {
        for (List<V6Bauten.Out> layer : outside) {
            for (V6Bauten.Out ou : layer) {
                if (ou.a() != a || ou.y() != y || ou.d() != d) {
                    continue;
                }
                String id = V6Bauten.idOf(ou.state());
                if (!id.contains("wool") && !id.contains("sign")) {
                    return id;
                }
            }
        }
        return "";
    }

    /**
     * Removes every wool entry at these coordinates from all layers. A layer that rejects removal
     * throws UnsupportedOperationException, which is caught per layer, so the remaining layers are
     * still processed.
     */
    @Override
    public void b7$dropAwning(int a, int y, int d) {
        for (List<V6Bauten.Out> layer : outside) {
            try {
                var it = layer.iterator();
                while (it.hasNext()) {
                    V6Bauten.Out ou = it.next();
                    if (ou.a() == a && ou.y() == y && ou.d() == d
                            && V6Bauten.idOf(ou.state()).contains("wool")) {
                        it.remove();
                    }
                }
            } catch (UnsupportedOperationException ignored) {
                // unmodifiable list - the awning stays
            }
        }
    }
}
