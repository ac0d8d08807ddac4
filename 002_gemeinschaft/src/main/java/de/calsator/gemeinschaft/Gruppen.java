package de.calsator.gemeinschaft;

import java.util.HashMap;
import java.util.Map;

/**
 * Gruppen: Einladung, Beitritt, Ablehnen und Verlassen. Eine Gruppe hat hoechstens
 * {@link #MAX} Mitglieder; nur der Fuehrer einer bestehenden Gruppe darf einladen.
 * <p>
 * Einladungen liegen nur im Arbeitsspeicher und verfallen nach zwei Minuten.
 */
public final class Gruppen {

    /** Hoechstzahl der Gruppenmitglieder. */
    public static final int MAX = 8;
    /**
     * Two minutes: 2 * 60 * 1000 = 120000 ms.
     */
    static final long EINLADUNG_MS = 2L * 60L * 1000L;

    private record Einladung(String von, long bis) {}

    /**
     * Keyed by the invited player; a newer invitation replaces the older one. Access goes through
     * synchronized methods.
     */
    private static final Map<String, Einladung> EINLADUNGEN = new HashMap<>();

    private Gruppen() {}

    /** Laedt {@code eingeladener} ein. Antwort ist der Fehlertext, oder {@code null} bei Erfolg. */
    public static synchronized String einladen(String einlader, String eingeladener) {
        if (einlader.equals(eingeladener)) {
            return "b7_gemeinschaft.party.self";
        }
        Daten.Gruppe gruppe = Daten.gruppeVon(einlader);
        Daten.Gruppe gruppeZiel = Daten.gruppeVon(eingeladener);
        // A player already in any group cannot be invited.
        if (gruppeZiel != null) {
            return gruppeZiel == gruppe ? "b7_gemeinschaft.party.already_member" : "b7_gemeinschaft.party.other_party";
        }
        if (gruppe != null && !gruppe.fuehrer.equals(einlader)) {
            return "b7_gemeinschaft.party.not_leader";
        }
        // The size is checked again on accept, because the group may have filled in the meantime.
        if (gruppe != null && gruppe.mitglieder.size() >= MAX) {
            return "b7_gemeinschaft.party.full";
        }
        EINLADUNGEN.put(eingeladener, new Einladung(einlader, Schutz.jetzt() + EINLADUNG_MS));
        return null;
    }

    /** Nimmt die offene Einladung an; gruendet die Gruppe, falls es die erste ist. */
    public static synchronized String annehmen(String spieler) {
        // The invitation is consumed even when it is expired or the player has already joined a
        // group.
        Einladung einladung = EINLADUNGEN.remove(spieler);
        if (einladung == null || einladung.bis < Schutz.jetzt() || Daten.gruppeVon(spieler) != null) {
            return null;
        }
        Daten.Gruppe gruppe = Daten.gruppeVon(einladung.von);
        // The first acceptance founds the group, with the inviter as leader and first member.
        if (gruppe == null) {
            gruppe = new Daten.Gruppe();
            gruppe.fuehrer = einladung.von;
            gruppe.mitglieder.add(einladung.von);
            Daten.inhalt().gruppen.add(gruppe);
        } else if (gruppe.mitglieder.size() >= MAX) {
            return null;
        }
        gruppe.mitglieder.add(spieler);
        Daten.geaendert();
        return gruppe.fuehrer;
    }

    /** Lehnt die offene Einladung ab und liefert, an wen die Antwort geht. */
    public static synchronized String ablehnen(String spieler) {
        Einladung einladung = EINLADUNGEN.remove(spieler);
        return einladung == null ? null : einladung.von;
    }

    public static synchronized String offeneEinladungVon(String spieler) {
        Einladung einladung = EINLADUNGEN.get(spieler);
        return einladung != null && einladung.bis >= Schutz.jetzt() ? einladung.von : null;
    }

    /**
     * Verlaesst die Gruppe und liefert sie, oder {@code null} ohne Gruppe. Bleiben weniger als
     * zwei Mitglieder, wird sie aufgeloest; verlaesst sie der Fuehrer, folgt das erste Mitglied.
     */
    public static synchronized Daten.Gruppe verlassen(String spieler) {
        Daten.Gruppe gruppe = Daten.gruppeVon(spieler);
        if (gruppe == null) {
            return null;
        }
        gruppe.mitglieder.remove(spieler);
        // With two members, one leaving dissolves the group.
        if (gruppe.mitglieder.size() < 2) {
            Daten.inhalt().gruppen.remove(gruppe);
        } else if (gruppe.fuehrer.equals(spieler)) {
            // After the removal, the first remaining member becomes leader.
            gruppe.fuehrer = gruppe.mitglieder.get(0);
        }
        Daten.geaendert();
        return gruppe;
    }
}
