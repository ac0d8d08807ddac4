/*
 * Redirects every Pattern.matcher call in any method of the trader site projection. For each call
 * it chooses between Merker.mauerwerk and the plain JDK matcher.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Merker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Leitet den Musterabgleich bei aktivem Merker ueber {@link Merker#mauerwerk}; sonst
 * bleibt es beim gewoehnlichen Matcher.
 */
@Mixin(targets = "com.ixnovik.cities.compat.settlements.CitiesTraderSiteProjection")
public abstract class CitiesTraderSiteProjectionMixin {

    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Ljava/util/regex/Pattern;matcher(Ljava/lang/CharSequence;)Ljava/util/regex/Matcher;"), require = 0)
    private static Matcher b7leistung$mauerwerk(Pattern muster, CharSequence werte) {
        // Merker.an() is read on every call, so switching it changes the very next match.
        return Merker.an()
            ? Merker.mauerwerk(muster, werte)
            : muster.matcher(werte);
    }
}
