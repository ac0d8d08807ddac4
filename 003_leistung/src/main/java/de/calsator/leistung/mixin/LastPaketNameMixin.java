/*
 * Before the client options load the selected resource packs, this scans the saved pack ids for
 * file packs named verfallene-welt or verfallene_welt that are no longer available. Each such id
 * is swapped for the highest-sorting available pack of the same kind. Kind means whether -vanilla-
 * appears in the id. Sorting pads digit runs, so version numbers compare numerically.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.B7Leistung;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Options;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ersetzt in der Liste gewaehlter Ressourcenpakete ein nicht mehr vorhandenes "Verfallene Welt"-Paket
 * durch den neuesten verfuegbaren Nachfolger derselben Art (mit oder ohne "-vanilla-").
 */
@Mixin(Options.class)
public abstract class LastPaketNameMixin {

    @Inject(method = "loadSelectedResourcePacks", at = @At("HEAD"), require = 0)
    private void b7leistung$verfalleneWelt(PackRepository paketregal, CallbackInfo ci) {
        try {
            // The options' own list is edited in place, so loadSelectedResourcePacks reads the
            // replacements right after this head hook.
            List<String> pakete = ((Options) (Object) this).resourcePacks;
            Collection<String> bekannt = paketregal.getAvailableIds();
            for (int i = 0; i < pakete.size(); i++) {
                String paket = pakete.get(i);
                // Ids that do not match, and matching ids that are still available, stay as they
                // are.
                if (!b7leistung$verfallen(paket) || bekannt.contains(paket)) continue;
                String ersatz = b7leistung$ersatz(paket, bekannt);
                // A replacement that is already selected is skipped, so the same pack is never
                // listed twice; the stale entry then remains.
                if (ersatz == null || pakete.contains(ersatz)) continue;
                // set keeps the stale entry's position, so the pack keeps its place in the
                // selection order.
                pakete.set(i, ersatz);
                B7Leistung.LOGGER.info("B7LEISTUNG Verfallene Welt: {} gibt es nicht mehr, stattdessen {}", paket, ersatz);
            }
        } catch (Throwable e) {
            // Bei einem Fehler bleibt die Paketliste unveraendert.
            B7Leistung.LOGGER.warn("B7LEISTUNG Verfallene Welt: Paketliste nicht angepasst", e);
        }
    }

    private static boolean b7leistung$verfallen(String paket) {
        String kleingeschrieben = paket.toLowerCase(Locale.ROOT);
        // Only ids with the file/ prefix count, and the check ignores case. For example,
        // file/Verfallene_Welt-v2.zip matches, but an id without that prefix never does.
        return kleingeschrieben.startsWith("file/")
                && (kleingeschrieben.contains("verfallene-welt") || kleingeschrieben.contains("verfallene_welt"));
    }

    /** Fuellt Zahlen im Namen auf acht Stellen auf, damit der Textvergleich sie numerisch ordnet. */
    private static String b7leistung$natuerlich(String name) {
        // For example, v2.10 becomes v00000002.00000010 and v2.9 becomes v00000002.00000009, so
        // 2.10 now sorts after 2.9 under plain String comparison.
        StringBuilder uebersetzt = new StringBuilder();
        Matcher zahl = Pattern.compile("\\d+").matcher(name);
        int von = 0;
        while (zahl.find()) {
            uebersetzt.append(name, von, zahl.start());
            String ziffer = zahl.group();
            // Digit runs longer than eight get no padding and are then compared as text only.
            uebersetzt.append("0".repeat(Math.max(0, 8 - ziffer.length()))).append(ziffer);
            von = zahl.end();
        }
        // Appends the text after the last digit run, or the whole name if the name has no digits.
        return uebersetzt.append(name.substring(von)).toString();
    }

    private static String b7leistung$ersatz(String altes, Collection<String> bekannt) {
        // A -vanilla- pack is only replaced by another -vanilla- pack, and a plain pack only by a
        // plain one.
        boolean vanilla = altes.toLowerCase(Locale.ROOT).contains("-vanilla-");
        List<String> nachfolger = new ArrayList<>();
        for (String paket : bekannt) {
            if (b7leistung$verfallen(paket)
                    && paket.toLowerCase(Locale.ROOT).contains("-vanilla-") == vanilla) {
                nachfolger.add(paket);
            }
        }
        // If no candidate of the same kind exists, null is returned and the caller leaves the
        // entry untouched.
        if (nachfolger.isEmpty()) return null;
        nachfolger.sort((a, b) -> b7leistung$natuerlich(a).compareTo(b7leistung$natuerlich(b)));
        // After an ascending sort the last element has the highest padded name, for example -3.zip
        // over -2.zip.
        return nachfolger.get(nachfolger.size() - 1);
    }
}
