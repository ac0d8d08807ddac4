/*
 * Cuts short the two DecalBook searches at their head when the shadowed cell map has no entries.
 * In that case each injection calls Meldungen.BLUT_LEER.einmal() and sets null as the result;
 * otherwise it returns and the original search runs unchanged. Both use require = 0, so a missing
 * method leaves the other injection in place.
 */
package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.Meldungen;
import de.ixvenia.dtcblood.core.DecalBook;

import java.util.ArrayList;
import java.util.HashMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blut-Decals: ist die Zellen-Tabelle leer, liefern {@code findCovering}/{@code findOverlap}
 * sofort {@code null}, ohne die Suche zu durchlaufen. */
@Mixin(DecalBook.class)
public abstract class BlutDecalLeerMixin {

    /**
     * Only emptiness is read, so a map holding keys whose ticket lists are empty still takes the
     * full search.
     */
    @Shadow @Final private HashMap<Long, ArrayList<DecalBook.Ticket>> cells;

    @Inject(method="findCovering", at=@At("HEAD"), cancellable=true, require=0)
    private void b7leistung$leerCovering(final int baseX, final int baseZ, final double cx, final double cy,
                                         final double cz, final float width, final float depth,
                                         final double maxDy, final CallbackInfoReturnable<DecalBook.Ticket> rueckgabe) {
        if (cells.isEmpty()) {
            Meldungen.BLUT_LEER.einmal();
            // Setting the return value on a cancellable callback cancels the method, so the
            // original body and its parameters go unused.
            rueckgabe.setReturnValue(null);
        }
    }

    @Inject(method="findOverlap", at=@At("HEAD"), cancellable=true, require=0)
    private void b7leistung$leerOverlap(final int baseX, final int baseZ, final double cx, final double cy,
                                        final double cz, final float width, final float depth,
                                        final CallbackInfoReturnable<DecalBook.Ticket> rueckgabe) {
        if (cells.isEmpty()) {
            Meldungen.BLUT_LEER.einmal();
            rueckgabe.setReturnValue(null);
        }
    }
}
