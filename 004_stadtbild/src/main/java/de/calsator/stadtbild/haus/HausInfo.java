/*
 * An immutable report of one generated house in plot coordinates. The compact constructor turns
 * null lists and a null story into empty values, so readers such as the furniture count can walk
 * raeume and call nutzung(i) without null checks. Room i and use i belong together by index.
 */
package de.calsator.stadtbild.haus;

import java.util.List;

/**
 * Was der Hauserzeuger ({@code V6Haus}) zu einem Haus meldet, in Plotkoordinaten (a quer, d in
 * die Tiefe): Grundriss a0..a1 × d0..d1, Stockwerke, Dachform, Laden/Büro, Zustand, Keller,
 * Versteckstufe, Barrikade, Hinterhaus, Türspalte, die erzählte Geschichte und die Räume
 * ({a0, d0, a1, d1, y, etage}) mit ihrer Nutzung und den Geheimnissen.
 */
public record HausInfo(int a0, int a1, int d0, int d1, int stockwerke, int dach, boolean laden,
                       boolean buero, int zustand, boolean keller, int versteck, boolean barrikade,
                       boolean hinterhaus, int tuerA, String geschichte, List<int[]> raeume,
                       List<Object> nutzung, List<Object> geheim) {

    /**
     * The lists are kept as given (the mixin already hands over copies); null becomes empty.
     */
    public HausInfo {
        raeume = raeume == null ? List.of() : raeume;
        nutzung = nutzung == null ? List.of() : nutzung;
        geheim = geheim == null ? List.of() : geheim;
        geschichte = geschichte == null ? "" : geschichte;
    }

    /** Liegt die Spalte (a, d) im Grundriss? */
    public boolean enthaelt(int a, int d) {
        // Inclusive at both ends and independent of corner order: a0=4 and a1=1 contain every a
        // from 1 through 4.
        return a >= Math.min(a0, a1) && a <= Math.max(a0, a1) && d >= Math.min(d0, d1) && d <= Math.max(d0, d1);
    }

    /** Nutzung des Raums i, sonst "". */
    public String nutzung(int i) {
        // A missing or null use gives "", so a use list shorter than the room list is tolerated.
        if (i < 0 || i >= nutzung.size()) {
            return "";
        }
        Object n = nutzung.get(i);
        return n == null ? "" : String.valueOf(n);
    }
}
