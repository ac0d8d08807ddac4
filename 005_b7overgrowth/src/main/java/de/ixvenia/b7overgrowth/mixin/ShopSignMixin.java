package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Haus;
import com.ixnovik.cities.city.v5.runtime.V6Schilder;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.ixvenia.b7overgrowth.gen.ShopKinds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Pseudo + string targets: the target class is referenced by name only. require = 0:
// if these method signatures stop matching, the injectors are skipped instead of
// failing to launch.
@Pseudo
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Schilder", remap = false)
abstract class ShopSignMixin {

    /**
     * The trade-matched picker. When the house carries no shop kind, the draw is limited
     * to the GENERIC kinds; otherwise the draw is made over the house's own kind only, and
     * refused if the town's list does not contain it.
     */
    @WrapOperation(method = "shop",
            at = @At(value = "INVOKE",
                    target = "Lcom/ixnovik/cities/city/v5/runtime/V6Schilder;choose(Lcom/ixnovik/cities/city/v5/runtime/V6Schilder$Town;[Ljava/lang/String;IJII)Ljava/lang/String;"),
            require = 0, remap = false)
    private static String b7$sameTrade(V6Schilder.Town town, String[] trades, int count, long salt, int boardW, int boardH,
                                       Operation<String> original,
                                       @Local(argsOnly = true) V6Haus.House house) {
        // A null house, a house that is not a ShopKinds.Kind, or a kind of null all take the
        // generic path below.
        String kind = house instanceof ShopKinds.Kind k ? k.b7$shopKind() : null;
        if (kind == null) {
            // No known kind: draw over the GENERIC building kinds only.
            int size = 0;
            for (String word : trades) {
                if (ShopKinds.GENERIC.contains(word)) size++;
            }
            // Two passes size the array exactly, so original choose never sees null slots; with no
            // generic words it is empty.
            String[] filtered = new String[size];
            int n = 0;
            for (String word : trades) {
                if (ShopKinds.GENERIC.contains(word)) filtered[n++] = word;
            }
            // Counted even when no generic word is present and null is returned.
            ShopKinds.SIGN_GENERIC.incrementAndGet();
            return n == 0 ? null : original.call(town, filtered, count, salt, boardW, boardH);
        }
        // The loop only tests membership, so duplicates of the kind in trades change nothing.
        for (String t : trades) {
            if (t.equals(kind)) {
                // A one-element list means the draw can only yield this kind or null; count, salt
                // and board size pass through unchanged.
                String chosen = original.call(town, new String[] { kind }, count, salt, boardW, boardH);
                if (chosen != null) {
                    ShopKinds.SIGN_MATCHED.incrementAndGet();
                } else {
                    // The draw gave nothing even though the trade is on the list.
                    ShopKinds.SIGN_REFUSED.incrementAndGet();
                }
                return chosen;
            }
        }
        // Trade not on this town's list: bare house beats a mislabelled one.
        ShopKinds.SIGN_REFUSED.incrementAndGet();
        return null;
    }

    /**
     * Makes the first near check in kiosk always report false.
     */
    @WrapOperation(method = "kiosk",
            at = @At(value = "INVOKE",
                    target = "Lcom/ixnovik/cities/city/v5/runtime/V6Schilder$Town;near(Ljava/lang/String;II)Z", ordinal = 0),
            require = 0, remap = false)
    private static boolean b7$noLottery(V6Schilder.Town town, String what, int x, int z, Operation<Boolean> original) {
        // Original is never called, so Town.near is not evaluated here.
        return false;
    }
}
