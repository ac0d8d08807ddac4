package de.calsator.leistung;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Einstieg fuer neue Spieler: nach einer kurzen Frist in der Oberwelt wird die erste
 * Tutorial-Herausforderung verfolgt und ein Hinweis gezeigt. Solange ein Prolog laeuft, wird gewartet.
 *
 * <p>Alles defensiv: ohne Prolog-Mod laeuft der Einstieg direkt ab, ohne Challenges-Mod wird das nur
 * gemeldet.
 *
 * <p>{@code -Db7.leistung.einstieg=false} schaltet den Einstieg ganz ab.
 */
final class Einstieg {

    private Einstieg() {}

    /**
     * Only the exact value "false" turns it off.
     */
    static final boolean AN = !"false".equals(System.getProperty("b7.leistung.einstieg"));

    /** So viele Takte muss ein Spieler bereit sein, bevor der Einstieg startet. */
    private static final int GESEHEN_MAX = 6;

    /** So viele Takte wird auf eine offene Prolog-Wahl gewartet. */
    private static final int VORTRITT_MAX = 15;

    private static final java.util.Map<UUID, Integer> gesehen = new HashMap<>();
    private static final java.util.Set<UUID> fertig = new java.util.HashSet<>();
    /** Wartezaehler fuer Phase CHOICE_PENDING. */
    private static final java.util.Map<UUID, Integer> wahlOffen = new HashMap<>();

    /**
     * Weak so that a stopped server is not kept alive. Identity comparison detects a new server.
     */
    private static java.lang.ref.WeakReference<Object> welt = new java.lang.ref.WeakReference<>(null);

    // Reflexionsziele im Prolog-Mod, einmal aufgeloest
    private static Method prologDaten;
    private static Method prologEintrag;
    private static Field prologPhase;
    private static boolean prologFehlt;

    static void zuruecksetzen() {
        gesehen.clear();
        fertig.clear();
        wahlOffen.clear();
    }

    static void takt(final MinecraftServer server, final List<ServerPlayer> spiele) {
        if (!AN) return;
        if (welt.get() != server) {
            welt = new java.lang.ref.WeakReference<>(server);
            zuruecksetzen(); // neuer Server: alle Zaehler von vorn
        }
        final ServerLevel raum = server.m_129783_();
        for (final ServerPlayer spieler : spiele) {
            final UUID id = spieler.m_20148_();
            // Once a player has been checked, whether or not the start worked, they are skipped
            // until the next server.
            if (fertig.contains(id)) continue;
            // nur lebende Survival-Spieler in der Oberwelt ohne laufenden Prolog
            if (spieler.m_9236_() != raum || spieler.m_5833_() || spieler.m_7500_() || !spieler.m_6084_()
                    || prologOffen(server, spieler)) {
                // Any unmet condition resets the count, so the ready takts must be consecutive.
                gesehen.remove(id);
                continue;
            }
            // merge returns the new count, so the sixth consecutive ready takt goes on.
            if (gesehen.merge(id, 1, Integer::sum) < GESEHEN_MAX) continue;
            // Marked done before the start, so a failing start is not retried in this session.
            fertig.add(id);
            gesehen.remove(id);
            // The tag is stored on the player and outlasts restarts, unlike fertig. A failed start
            // is therefore never retried.
            if (!spieler.m_20049_("b7_einstieg")) continue; // Tag schon vorhanden: Einstieg lief bereits
            try {
                if (starten(spieler)) {
                    spieler.m_213846_(Component.m_237115_("b7_leistung.einstieg.titel")
                            .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                    spieler.m_213846_(Component.m_237110_("b7_leistung.einstieg.text",
                            Component.m_237117_("key.b7_survival.open_character").m_130940_(ChatFormatting.YELLOW)));
                    B7Leistung.LOGGER.info("B7LEISTUNG Einstieg: erste Herausforderung fuer {} verfolgt, Hinweis gezeigt",
                            spieler.m_6302_());
                }
            } catch (final Throwable t) {
                // Challenges-Mod fehlt oder weicht ab
                B7Leistung.LOGGER.info("B7LEISTUNG Einstieg: Herausforderungen nicht verfuegbar ({})", t.toString());
            }
        }
    }

    /** Ob der Prolog fuer den Spieler noch laeuft; eine offene Wahl wird nur begrenzt abgewartet. */
    private static boolean prologOffen(final MinecraftServer server, final ServerPlayer spieler) {
        // Once resolution has failed, the prologue is ignored until restart.
        if (prologFehlt) return false;
        try {
            if (prologPhase == null) {
                final Class<?> daten = Class.forName("com.ixnovik.prologue.game.PrologueData");
                prologDaten = daten.getMethod("get", MinecraftServer.class);
                prologEintrag = daten.getMethod("entry", UUID.class);
                prologPhase = Class.forName("com.ixnovik.prologue.game.PrologueData$Entry").getField("phase");
            }
            final Object eintrag = prologEintrag.invoke(prologDaten.invoke(null, server), spieler.m_20148_());
            final String phase = String.valueOf(prologPhase.get(eintrag));
            // The wait count is only reset with zuruecksetzen. Logging at exactly VORTRITT_MAX
            // logs once per player.
            if ("CHOICE_PENDING".equals(phase)) {
                final int offen = wahlOffen.merge(spieler.m_20148_(), 1, Integer::sum);
                if (offen < VORTRITT_MAX) return true;
                if (offen == VORTRITT_MAX) {
                    B7Leistung.LOGGER.info("B7LEISTUNG Einstieg: Prolog-Wahl fuer {} seit 30 s offen"
                            + " (Angebot uebergangen) - Einstieg trotzdem", spieler.m_6302_());
                }
                return false;
            }
            // Only NONE, DONE and SKIPPED count as finished; every other phase waits.
            return !"NONE".equals(phase) && !"DONE".equals(phase) && !"SKIPPED".equals(phase);
        } catch (final Throwable t) {
            // Any exception disables the prologue check for good, not just for this player.
            prologFehlt = true;
            B7Leistung.LOGGER.info("B7LEISTUNG Einstieg: kein Prolog erkannt ({})", t.toString());
            return false;
        }
    }

    /**
     * Verfolgt die erste Tutorial-Herausforderung, wenn der Spieler noch keine verfolgt oder abgeschlossen hat.
     * {@code true}, wenn das gelungen ist.
     */
    private static boolean starten(final ServerPlayer spieler) throws Exception {
        final Class<?> service = Class.forName("com.ixnovik.survival.challenge.ChallengeService");
        final Class<?> katalog = Class.forName("com.ixnovik.survival.challenge.TutorialChallengeCatalog");
        final Class<?> aufgabe = Class.forName("com.ixnovik.survival.challenge.TutorialChallenge");

        final Object daten = service.getMethod("data", Player.class).invoke(null, spieler);
        final String beobachtet = (String) daten.getClass().getMethod("trackedId").invoke(daten);
        final Collection<?> angenommen = (Collection<?>) daten.getClass().getMethod("claimed").invoke(daten);
        // Players already tracking or having claimed anything are left alone.
        if (!beobachtet.isEmpty() || !angenommen.isEmpty()) return false;

        final Object erste = StartAufgaben.erste(katalog);
        if (erste == null) return false;
        // Only a track result printing as "TRACKED" counts as success.
        return "TRACKED".equals(String.valueOf(
                service.getMethod("track", ServerPlayer.class, aufgabe).invoke(null, spieler, erste)));
    }
}
