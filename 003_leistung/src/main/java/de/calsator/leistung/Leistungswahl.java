package de.calsator.leistung;

import java.util.Locale;

/**
 * Vorwahl der Leistungsklasse dieses Rechners; {@link #AUTOMATISCH} nimmt die erkannte Stufe.
 */
public enum Leistungswahl {
    /**
     * -1 marks "no fixed level"; the constructor reads stufe only for the other values.
     */
    AUTOMATISCH("automatisch", -1),
    SCHWACH("schwach", 0),
    MITTEL("mittel", 1),
    STARK("stark", 2),
    SEHR_STARK("sehr_stark", 3);

    /** Textschlüssel der Wahl. */
    public final String schluessel;
    public final int stufe;

    Leistungswahl(String schluessel, int stufe) {
        this.schluessel = schluessel;
        this.stufe = stufe;
    }

    /** Liest eine Wahl aus Schlüssel, Namen, "auto" oder Stufenziffer 0-3; sonst automatisch. */
    public static Leistungswahl von(String text) {
        if (text == null) return AUTOMATISCH;
        // "Sehr Stark", "sehr-stark" and "SEHR_STARK" all become "sehr_stark".
        String t = text.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (t.equals("auto")) return AUTOMATISCH;
        for (Leistungswahl w : values()) {
            if (w.schluessel.equals(t) || w.name().toLowerCase(Locale.ROOT).equals(t)) return w;
        }
        // Digits are checked after names; "4" or "-1" fall through to AUTOMATISCH.
        if (t.length() == 1 && t.charAt(0) >= '0' && t.charAt(0) <= '3') return fuerStufe(t.charAt(0) - '0');
        return AUTOMATISCH;
    }

    /** Die Wahl zu einer Stufe; ausserhalb des Bereichs die schwächste bzw. stärkste. */
    public static Leistungswahl fuerStufe(int stufe) {
        // -1 matches AUTOMATISCH here. Other negative values give SCHWACH, and values above 3 give
        // SEHR_STARK.
        for (Leistungswahl w : values()) if (w.stufe == stufe) return w;
        return stufe < 0 ? SCHWACH : SEHR_STARK;
    }
}
