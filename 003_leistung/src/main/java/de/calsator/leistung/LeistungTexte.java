/*
 * Builds the translatable texts that describe the performance profile in the options screen and
 * its tooltip, all keyed under the shared prefix P. tooltip is the entry point: it catches any
 * failure and otherwise hands a non-null choice to text, which appends the parts in a fixed order.
 * info, konkret, rechner and neustart supply those parts from the profile that text reads once. An
 * automatic choice always resolves to the stage detected on this machine, p.erkannt.
 */
package de.calsator.leistung;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Texte zum Leistungsprofil fuer Optionen und Tooltip. */
public final class LeistungTexte {
        /**
         * Every key is built by appending to this prefix, for example P + "wert." + schluessel for
         * the name of a choice.
         */
        static final String P = "b7_leistung.profil.";

        private LeistungTexte() {}

        public static Component name() {
                return Component.translatable(P + "name");
        }

        /** Name der Wahl; null gilt als automatisch. */
        public static Component wert(Leistungswahl profil) {
                // A null choice falls back to automatic, so the key always gets a valid suffix.
                var w = Leistungswahl.AUTOMATISCH;
                if (profil != null) w = profil;
                return Component.translatable(P + "wert." + w.schluessel);
        }

        static Component stufenName(int stufe) {
                return Component.translatable(P + "wert." + Leistungswahl.fuerStufe(stufe).schluessel);
        }

        static int stufeVon(Leistungswahl wahl, Leistungsprofil p) {
                // Null or automatic resolves to the detected stage; an explicit choice uses its
                // own fixed stage.
                return wahl == null || wahl == Leistungswahl.AUTOMATISCH ? p.erkannt : wahl.stufe;
        }

        static Component wahlMitStufe(Leistungswahl wahl, Leistungsprofil p) {
                // For automatic, the detected stage name is passed as an argument so the text can
                // name both.
                return wahl == null || wahl == Leistungswahl.AUTOMATISCH
                                ? Component.translatable(P + "wert.automatisch_mit", stufenName(p.erkannt))
                                : wert(wahl);
        }

        /** Tooltip zur Wahl; bei jedem Fehler nur der Grundtext. */
        public static Component tooltip(Leistungswahl profil, boolean sneak) {
                // Any exception while reading the profile or building the text yields only the
                // basic explanation, so the tooltip still shows something.
                try {
                        return text(profil == null ? Leistungswahl.AUTOMATISCH : profil, sneak);
                } catch (Throwable t) {
                        return Component.translatable(P + "was");
                }
        }

        /** Die ausfuehrliche Erklaerung. */
        public static Component erklaerung(Leistungswahl profil) {
                return tooltip(profil, true);
        }

        /** Baut den Text; mit {@code sneak} die ausfuehrliche Fassung mit allen Stufen. */
        private static Component text(Leistungswahl profil, boolean sneak) {
                // One profile instance serves every part of this text.
                var lp = Leistungsprofil.get();
                var gesamt = Component.empty();

                // Only the detailed version opens with the general explanation.
                if (sneak)
                        gesamt.append(Component.translatable(P + "was")).append("\n\n");

                gesamt.append(Component.translatable(P + "gewaehlt", wert(profil)).withStyle(ChatFormatting.YELLOW))
                                .append("\n");
                gesamt.append(info(profil, lp));
                if (sneak)
                        gesamt.append("\n").append(konkret(stufeVon(profil, lp), lp).withStyle(ChatFormatting.GRAY));

                // The detailed version adds a section on this computer and one on when to change
                // the setting.
                if (sneak) {
                        gesamt.append("\n\n").append(Component.translatable(P + "rechner_titel").withStyle(ChatFormatting.YELLOW))
                                        .append("\n").append(rechner(lp));
                        gesamt.append("\n\n").append(Component.translatable(P + "wann_titel").withStyle(ChatFormatting.YELLOW))
                                        .append("\n").append(Component.translatable(P + "wann"));
                }

                // Both versions carry the restart hint.
                gesamt.append("\n\n").append(neustart(profil, lp));

                if (sneak) {
                        gesamt.append("\n\n").append(Component.translatable(P + "alle").withStyle(ChatFormatting.YELLOW));
                        // Stages 0 through 3 are listed one by one, each with its name,
                        // description and concrete values.
                        for (int stufe = 0; stufe <= 3; stufe++) {
                                var art = Leistungswahl.fuerStufe(stufe);
                                gesamt.append("\n\n")
                                                .append(Component.translatable(P + "wert." + art.schluessel).withStyle(ChatFormatting.GOLD))
                                                .append("\n").append(Component.translatable(P + "info." + art.schluessel))
                                                .append("\n").append(konkret(stufe, lp).withStyle(ChatFormatting.GRAY));
                        }
                } else {
                        // The short version ends with a pointer to the detailed one.
                        gesamt.append("\n").append(Component.translatable(P + "mehr").withStyle(ChatFormatting.GRAY));
                }
                return gesamt;
        }

        /** Beschreibung der Wahl; bei automatisch mit der erkannten Stufe. */
        static MutableComponent info(Leistungswahl wahl, Leistungsprofil p) {
                // Only called from text, which has already replaced null with automatic.
                return wahl == Leistungswahl.AUTOMATISCH
                                ? Component.translatable(P + "info.automatisch", stufenName(p.erkannt))
                                : Component.translatable(P + "info." + wahl.schluessel);
        }

        /** Die konkreten Werte einer Stufe auf diesem Rechner. */
        static MutableComponent konkret(int stufe, Leistungsprofil p) {
                var w = p.werte(stufe);
                // More than one main city picks the plural key; one or fewer picks the single-city
                // key.
                var staedte = Component.translatable(P + (w.hauptstaedte() > 1 ? "konkret.zwei_staedte" : "konkret.eine_stadt"));
                var vorrang = Component.translatable(P + (w.vorrang() ? "konkret.vorrang" : "konkret.ohne_vorrang"));
                return Component.translatable(P + "konkret", w.hintergrund(), p.kerne, w.beimLaden(p.kerne), staedte, vorrang);
        }

        /** Kerne, Punkte (nur wenn das Tempo bekannt ist), Speicher in GB und die erkannte Stufe. */
        static MutableComponent rechner(Leistungsprofil p) {
                // Heap in MB is rounded to whole GB, at least 1: 1536 MB gives 1.5, rounded to 2;
                // 300 MB gives 0, raised to 1.
                long speicher = Math.max(1, Math.round(p.heapMb / 1024.0));
                if (!Leistungsprofil.tempoBekannt()) {
                        return Component.translatable(P + "rechner_ohne_tempo", p.kerne, speicher, stufenName(p.erkannt));
                }
                // Points are rounded and clamped to 1..999: 1234.6 rounds to 1235 and is capped at
                // 999.
                var punkte = Math.max(1, Math.min(999, Math.round(p.punkte())));
                return Component.translatable(P + "rechner", p.kerne, punkte, speicher, stufenName(p.erkannt));
        }

        /** Hinweis auf den Neustart; weicht die Wahl vom aktiven Profil ab, nennt er beide. */
        static MutableComponent neustart(Leistungswahl wahl, Leistungsprofil p) {
                var gesamt = Component.translatable(P + "neustart");
                // The active profile is named whenever the choice or its resolved stage differs,
                // e.g. switching from automatic (detected stage 2) to an explicit stage 2 still
                // shows both.
                if (wahl != p.wahl || stufeVon(wahl, p) != p.stufe) {
                        gesamt.append(" ").append(Component.translatable(P + "aktiv",
                                        wahlMitStufe(p.wahl, p), wahlMitStufe(wahl, p)));
                }
                return gesamt.withStyle(ChatFormatting.GRAY);
        }
}
