/*
 * Swaps the label key constant used in Oberflaeche.zeichne. While Lastregler.haeltGerade is true,
 * the button uses the strassen key; otherwise the original key passes through. The flag is read on
 * every draw, so the label follows it at once.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Lastregler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Tauscht den Schluessel der Knopfbeschriftung aus, solange der Lastregler gerade haelt.
 */
@Mixin(targets = "de.calsator.leistung.client.Oberflaeche")
public abstract class LastKnopfMixin {

    @ModifyConstant(method = "zeichne", constant = @Constant(stringValue = "b7_leistung.vorb.erst_waehlen"), require = 0)
    private static String b7leistung$lastKnopf(String vorgabe) {
        return Lastregler.haeltGerade ? "b7_leistung.vorb.strassen" : vorgabe;
    }
}
