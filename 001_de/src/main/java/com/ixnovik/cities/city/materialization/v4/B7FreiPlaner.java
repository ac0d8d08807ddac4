/*
 * Decides, for one 16 x 16 chunk, which blocks go onto open ground: litter, wall decorations,
 * free-standing objects, plants, moss or snow, trees, lily pads and replacement ground on tracks
 * and fields. A caller fills the per-cell arrays of the 22 x 22 window and sets seed, role, bx/bz
 * and the availability predicate, then calls plane(). plane() walks the chunk cells and sends each
 * one to a handler chosen by its cell type. Handlers only append Setzen records through setze, so
 * the returned list is the write order. Every random draw comes from los(cell, salt), a hash of
 * seed, salt and world position, so results do not depend on call order and repeat exactly for
 * every chunk that sees the same cell.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Planung der B7-Freiflächen für einen Chunk: Müll, Deko, Objekte und Bewuchs auf Höfen, Brachen,
 * Plätzen, Gehwegrändern und Parkplätzen, dazu verwilderte Beete, Äcker und Laufbahnen.
 *
 * <p>Der Planer liest keine Welt. `B7Freiflaechen.Lauf` füllt die Zellfelder aus Plan und Chunk,
 * `plane()` liefert die Setzungen in Schreibreihenfolge. Das Fenster ist 22 x 22 Zellen groß: die
 * 16 x 16 Spalten des Chunks und je 3 Randzellen (lokal -3..18). Randzellen geben nur Kontext
 * (Wände, Türen, Abstände); gesetzt wird nur im Chunk. Alle Zufälle kommen aus Weltseed und
 * Weltposition, so dass Nachbarchunks dieselben Entscheidungen sehen.</p>
 */
final class B7FreiPlaner {
    /** Zelltypen; der Index ist der Wert in typ[]. */
    static final String[] TYPNAME = {
        "ohne", "strasse", "gehweg", "platz", "parkplatz", "zugang", "fussweg",
        "park", "beet", "brache", "hof", "sandplatz", "teich"
    };
    /** Setz-Arten; der Index ist Setzen.art. */
    static final String[] ARTNAME = {
        "boden", "pflanze", "muell", "deko", "objekt", "bewuchs", "baum", "ersatz"
    };

    /**
     * Window edge length is 16 chunk columns plus RAND cells on each side (16 + 2 * 3 = 22), so
     * ZELLEN is 484 and indices run 0..483.
     */
    static final int BREITE = 22;
    static final int ZELLEN = BREITE * BREITE;
    /**
     * Border width: any lookup that lands outside lx/lz -3..18 is skipped, so a radius-3 check
     * from a chunk cell reaches exactly the window edge.
     */
    private static final int RAND = 3;

    /**
     * Cell types stored in typ[]; each value is the index of its name in TYPNAME, and zellen is
     * indexed the same way.
     */
    static final byte OHNE = 0, STRASSE = 1, GEHWEG = 2, PLATZ = 3, PARKPLATZ = 4, ZUGANG = 5,
            FUSSWEG = 6, PARK = 7, BEET = 8, BRACHE = 9, HOF = 10, SANDPLATZ = 11, TEICH = 12;
    /**
     * Values of Setzen.art, each matching its position in ARTNAME.
     */
    static final int ART_BODEN = 0, ART_PFLANZE = 1, ART_MUELL = 2, ART_DEKO = 3, ART_OBJEKT = 4,
            ART_BEWUCHS = 5, ART_BAUM = 6, ART_ERSATZ = 7;

    // ---- Eingaben (vom Lauf gefüllt) ----------------------------------------
    /** Stadt-Bodenlinie (Strassenhöhe). */
    int L;
    /** Welt-x/z der Chunk-Ecke (lokal 0,0). */
    int bx, bz;
    /**
     * World seed; los mixes a per-decision salt into it, so each kind of decision draws its own
     * independent number per cell.
     */
    long seed;
    /** 0 Kiefernwald, 1 Schnee, 2 verbrannter Wald, 3 Wüste, 4 radioaktive Ödnis. */
    int role;
    /** Ob eine Block-Id gesetzt werden kann. */
    Predicate<String> vorhanden = id -> true;

    /**
     * Marked cells get nothing themselves and are ignored as competitors in lokalesMaximum. They
     * also block objects on adjacent cells and trees within two cells.
     */
    final boolean[] frei = new boolean[ZELLEN];
    final boolean[] vorlage = new boolean[ZELLEN];
    /**
     * Read only by brache: front cells get less litter (0.03), a higher plant share (0.45), rarer
     * objects (0.2) and no tall plants.
     */
    final boolean[] vorne = new boolean[ZELLEN];
    /**
     * Lot kind 1..4 that selects the item list in deko and objekt; other values take the default
     * list.
     */
    final byte[] lotArt = new byte[ZELLEN];
    /**
     * plane() handles a chunk cell only if it is bekannt and not unsicher, and lokalesMaximum
     * likewise ignores unknown neighbours.
     */
    final boolean[] bekannt = new boolean[ZELLEN];
    final boolean[] unsicher = new boolean[ZELLEN];
    /**
     * Border cells carry types too; rand and lokalesMaximum compare neighbours against them.
     */
    final byte[] typ = new byte[ZELLEN];
    /**
     * A wall next to a cell makes it an edge cell and gives deko its facing; a wall within two
     * cells forbids trees.
     */
    final boolean[] wand = new boolean[ZELLEN];
    /**
     * Only consulted by baumPlatz: no tree within three cells of a marked cell.
     */
    final boolean[] hoch = new boolean[ZELLEN];
    /**
     * A door right beside a walkway cell stops litter there. Objects, decorations and litter keep
     * two cells away from doors, and trees keep three.
     */
    final boolean[] tuer = new boolean[ZELLEN];
    /**
     * Water cells take lily pads one above grabenY. This check runs before the type check, so it
     * overrides every other handler.
     */
    final boolean[] graben = new boolean[ZELLEN];
    final int[] grabenY = new int[ZELLEN];
    /**
     * Ground Y of each cell: ground swaps go to gy, items to gy + 1, and the upper half of tall
     * plants to gy + 2.
     */
    final int[] gy = new int[ZELLEN];
    /**
     * Ground code: 1 lets pflanze lay dirt first, 2 alone allows trees and supports plants, and 5
     * supports plants only in role 3.
     */
    final byte[] boden = new byte[ZELLEN];
    /**
     * Red track cells always reach laufbahn; bahnFleck cells do so only when a red cell lies
     * within one cell.
     */
    final boolean[] bahnRot = new boolean[ZELLEN];
    final boolean[] bahnFleck = new boolean[ZELLEN];
    /**
     * Codes 1 to 3 make a cell carry plants in traegtPflanze.
     */
    final byte[] lose = new byte[ZELLEN];
    /**
     * Any nonzero value sends the cell to acker() before the pflanze and offen checks run.
     */
    final byte[] acker = new byte[ZELLEN];
    /**
     * Crop id of a field cell; nachbarFrucht copies it onto an adjacent empty field.
     */
    final String[] frucht = new String[ZELLEN];
    /**
     * Like frei, nass and belegt end a cell's handling, but unlike frei they never act as spacing
     * barriers.
     */
    final boolean[] nass = new boolean[ZELLEN];
    /**
     * Cells already planted are skipped, except fields and water, which are handled before this
     * check.
     */
    final boolean[] pflanze = new boolean[ZELLEN];
    final boolean[] belegt = new boolean[ZELLEN];
    /**
     * Both laub and natur block only trees (baumPlatz), and only on the cell itself.
     */
    final boolean[] laub = new boolean[ZELLEN];
    final boolean[] natur = new boolean[ZELLEN];
    /**
     * Cells that are not open get nothing except lily pads and field changes.
     */
    final boolean[] offen = new boolean[ZELLEN];

    /** Gezählte Chunk-Zellen je Typ (nur nach plane()). */
    final long[] zellen = new long[TYPNAME.length];

    // ---- Fenster ---------------------------------------------------------------
    static int idx(int lx, int lz) {
        // Shifts local coordinates by RAND into row-major order: idx(0, 0) = 3 * 22 + 3 = 69,
        // idx(-3, -3) = 0, idx(18, 18) = 483.
        return (lz + RAND) * BREITE + (lx + RAND);
    }

    static int lx(int i) {
        // Inverse of idx: lx(69) = 69 % 22 - 3 = 0. It only holds for 0 <= i < ZELLEN.
        return i % BREITE - RAND;
    }

    static int lz(int i) {
        return i / BREITE - RAND;
    }

    /** 64-Bit-Mischung (SplitMix64-Finalisierer) aus zwei Werten. */
    static long mix(long a, long b) {
        // Pure function: equal inputs always give equal outputs, which lets neighbouring chunks
        // reach the same decisions.
        long z = a ^ (b * 0x9E3779B97F4A7C15L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Eine geplante Setzung. */
    static final class Setzen {
        /**
         * World coordinates, already offset by bx/bz in setze.
         */
        final int x, y, z;
        final int art;
        final String id;
        /** "key=value,key=value"; leer ohne Eigenschaften. */
        final String props;
        /**
         * Cell type of the source cell, copied from typ[] when the record is created.
         */
        final int typ;

        Setzen(int x, int y, int z, int art, String id, String props, int typ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.art = art;
            this.id = id;
            this.props = props == null ? "" : props;
            this.typ = typ;
        }
    }

    // ---- Planung ---------------------------------------------------------------
    private final List<Setzen> liste = new ArrayList<>();

    /**
     * Plant den Chunk. Jede Chunk-Zelle wird einmal betrachtet, in z-, dann x-Reihenfolge; eine
     * Zelle erhält höchstens eine Bodenschicht und ein Objekt darüber.
     */
    List<Setzen> plane() {
        // Clearing both makes plane() repeatable on the same instance; the counters and the list
        // start over on each call.
        liste.clear();
        java.util.Arrays.fill(zellen, 0L);
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int i = idx(lx, lz);
                // Every chunk cell is counted, including unknown and uncertain ones. The & 0xff
                // turns the byte into a non-negative index, so stored types must stay below
                // TYPNAME.length.
                zellen[typ[i] & 0xff]++;
                if (!bekannt[i] || unsicher[i]) continue;
                zelle(i);
            }
        }
        // Returns a copy, so a later plane() call, which clears and reuses liste, does not change
        // lists already handed out.
        return List.copyOf(liste);
    }

    private void zelle(int i) {
        int t = typ[i];
        // Roads, access cells and untyped cells never get anything, not even lily pads.
        if (t == OHNE || t == STRASSE || t == ZUGANG) return;
        int x = bx + lx(i), z = bz + lz(i);
        // Teich und Graben: nur Seerosen auf stillem Wasser.
        if (graben[i]) {
            // With gruen 1.0 about 10 % of water cells that are not frei get a pad; in snow (0.5)
            // about 5 %.
            if (!frei[i] && zufall(i, 11) < 0.10 * gruen()) {
                setze(i, grabenY[i] + 1, ART_PFLANZE, "minecraft:lily_pad", "");
            }
            return;
        }
        // Pond cells outside graben stay empty.
        if (t == TEICH) return;
        if (frei[i] || nass[i] || belegt[i]) return;
        int y = gy[i];
        // Äcker: Feldfrüchte verwildern oder werden geräumt, leere Äcker tragen Nachrücker.
        if (acker[i] != 0) {
            acker(i, y);
            return;
        }
        if (pflanze[i]) return; // schon bewachsen
        if (!offen[i]) return;  // überdacht oder zugestellt
        // Laufbahn: rote Bahn, oder ein Fleck (braun, Grobschotter) an roter Bahn.
        if (bahnRot[i] || bahnFleck[i] && nahe(bahnRot, i, 1)) {
            laufbahn(i, y);
            return;
        }
        boolean tuerNah = nahe(tuer, i, 1);
        // A door within two cells, or a frei cell adjacent, blocks objects, decorations, trees and
        // most litter.
        boolean objektSperre = tuerNah || nahe(tuer, i, 2) || nahe(frei, i, 1);
        // Types without a case go to the empty default branch.
        switch (t) {
            case GEHWEG -> gehwegrand(i, y, tuerNah);
            case PLATZ -> platz(i, y, objektSperre);
            case PARKPLATZ -> parkplatz(i, y, objektSperre);
            case FUSSWEG -> fussweg(i, y);
            case PARK, SANDPLATZ -> park(i, y, objektSperre);
            case BEET -> beet(i, y);
            case BRACHE, HOF -> brache(i, y, objektSperre, t == HOF);
            default -> {
            }
        }
    }

    // ---- Flächen ---------------------------------------------------------------
    /** Gehweg: nur an Rändern (Wand oder Nicht-Verkehrsfläche daneben) Ritzenbewuchs und Müll. */
    private void gehwegrand(int i, int y, boolean tuerNah) {
        if (!rand(i)) return;
        double r = zufall(i, 1);
        // Bands on one draw: with gruen 1.0, r < 0.12 gives growth, 0.12 <= r < 0.15 gives litter
        // unless a door is adjacent, and the rest gets nothing.
        if (r < 0.12 * gruen()) {
            bewuchs(i, y);
        } else if (!tuerNah && r < 0.12 * gruen() + 0.03) {
            muell(i, y, false);
        }
    }

    private void platz(int i, int y, boolean sperre) {
        double r = zufall(i, 2);
        // A decoration is tried first, only next to a wall and only on the local-maximum cell
        // within radius 3. Otherwise one draw gives litter below 0.07 and growth in the next 0.06
        // * gruen.
        if (!sperre && anWand(i) && stelle(i, 30, 3, 0.6)) {
            deko(i, y, wandRichtung(i));
        } else if (!sperre && r < 0.07) {
            muell(i, y, false);
        } else if (r < 0.07 + 0.06 * gruen()) {
            bewuchs(i, y);
        }
    }

    private void parkplatz(int i, int y, boolean sperre) {
        double r = zufall(i, 3);
        // Objects use spacing radius 4. Edge cells grow almost three times as often (0.14 versus
        // 0.05, times gruen).
        if (!sperre && stelle(i, 31, 4, 0.4)) {
            objekt(i, y);
        } else if (!sperre && r < 0.06) {
            muell(i, y, true);
        } else if (r < 0.06 + (rand(i) ? 0.14 : 0.05) * gruen()) {
            bewuchs(i, y);
        }
    }

    private void fussweg(int i, int y) {
        if (!rand(i)) return;
        if (zufall(i, 4) < 0.10 * gruen()) pflanze(i, y, false);
    }

    private void park(int i, int y, boolean sperre) {
        double r = zufall(i, 5);
        // Tree chance scales with gruen; in role 3 the kept share of local maxima is 0.6 * 0.25 =
        // 0.15.
        if (!sperre && baumPlatz(i) && stelle(i, 32, 3, 0.6 * gruen())) {
            baum(i, y);
        } else if (r < 0.35 * gruen()) {
            pflanze(i, y, false);
        } else if (!sperre && r < 0.35 * gruen() + 0.02) {
            muell(i, y, false);
        }
    }

    /** Verwilderte Beete: hohe Stauden, sonst Gras. */
    private void beet(int i, int y) {
        double r = zufall(i, 6);
        // With gruen 1.0 the bands are 30 % tall plants, 45 % plants and 25 % bare. In role 3
        // (0.25) they shrink to 7.5 % and 11.25 %.
        if (r < 0.30 * gruen()) {
            hohePflanze(i, y);
        } else if (r < 0.75 * gruen()) {
            pflanze(i, y, false);
        }
    }

    /** Brachen und Höfe: dichter Bewuchs, Müll, Objekte je Grundstücksart, vereinzelt Bäume. */
    private void brache(int i, int y, boolean sperre, boolean hof) {
        boolean front = vorne[i];
        // Litter and plant shares are 0.03 / 0.45 at the front, 0.10 / 0.35 in yards and 0.07 /
        // 0.35 on waste land. The plant share is then scaled by gruen.
        double muell = front ? 0.03 : hof ? 0.10 : 0.07;
        double gruen = (front ? 0.45 : 0.35) * gruen();
        // Trees come first, then objects (radius 4, salt 34), then one draw. Each success returns,
        // so a cell gets at most one of them. Yards keep half as many tree spots as waste land.
        if (!sperre && baumPlatz(i) && stelle(i, 33, 3, (hof ? 0.25 : 0.5) * gruen())) {
            baum(i, y);
            return;
        }
        if (!sperre && stelle(i, 34, 4, front ? 0.2 : 0.5)) {
            if (anWand(i)) deko(i, y, wandRichtung(i));
            else objekt(i, y);
            return;
        }
        double r = zufall(i, 8);
        if (!sperre && r < muell) {
            muell(i, y, false);
        } else if (r < muell + gruen) {
            // Behind the front, one in five grown cells gets a two-block plant. pflanze with true
            // may lay dirt on code-1 ground first.
            if (!front && zufall(i, 9) < 0.2) hohePflanze(i, y);
            else pflanze(i, y, true);
        }
    }

    /** Laufbahnen: rote Bahn bekommt Flecken aus Grobschotter, Erde und Moos, darauf Gras. */
    private void laufbahn(int i, int y) {
        double r = zufall(i, 10);
        double dichte = bahnFleck[i] ? 0.45 : 0.18;
        // The floor of 0.5 keeps tracks weathering in sparse roles: role 3 (gruen 0.25) still uses
        // 0.5, so spot cells hit 0.45 * 0.5 = 22.5 %.
        if (r >= dichte * Math.max(0.5, gruen())) return;
        // From role 2 upward only coarse dirt is used; waehle may return null when no candidate is
        // available.
        String flecken = role >= 2 ? "minecraft:coarse_dirt"
                : waehle(i, 12, "minecraft:coarse_dirt", "minecraft:dirt", "minecraft:moss_block");
        if (flecken == null) return;
        // ART_ERSATZ at y replaces the track surface itself, marked by boden=1, before grass goes
        // on top.
        setze(i, y, ART_ERSATZ, flecken, "boden=1");
        if (zufall(i, 13) < 0.5 * gruen()) setze(i, y + 1, ART_PFLANZE, grasFuerRolle(i), "");
    }

    /** Äcker: 1 Frucht, 2 leer, 3 Mais, 4 belegt. */
    private void acker(int i, int y) {
        double r = zufall(i, 14);
        switch (acker[i]) {
            case 1 -> {
                // Crop cells: 35 % turn to grass, 20 % are cleared to air, and 45 % keep the crop.
                if (r < 0.35) setze(i, y + 1, ART_ERSATZ, grasFuerRolle(i), "");
                else if (r < 0.55) setze(i, y + 1, ART_ERSATZ, "minecraft:air", "");
            }
            case 2 -> {
                String nachbar = nachbarFrucht(i);
                // Only an adjacent state-1 field with a crop can seed, within the 25 % band.
                // Without such a neighbour, or above 0.25, draws up to 0.60 make the field go
                // wild.
                if (nachbar != null && r < 0.25) {
                    // Nachrücker aus der Nachbarfrucht, halbreif.
                    setze(i, y + 1, ART_ERSATZ, nachbar, "age=" + (1 + (int) (zufall(i, 15) * 5)));
                } else if (r < 0.60) {
                    // Acker verwildert: Boden tauschen, Gras darauf.
                    setze(i, y, ART_ERSATZ, "minecraft:coarse_dirt", "boden=1");
                    if (zufall(i, 16) < 0.6 * gruen()) setze(i, y + 1, ART_PFLANZE, grasFuerRolle(i), "");
                }
            }
            case 3 -> {
                if (r < 0.30) setze(i, y + 1, ART_ERSATZ, "minecraft:air", "");
            }
            default -> {
            }
        }
    }

    // ---- Setz-Bausteine ----------------------------------------------------------
    /** Pflanze auf Erde; auf Stein zuerst ein Erdfleck (art 0), der bei Fehlschlag zurückgeht. */
    private void pflanze(int i, int y, boolean erdeErlaubt) {
        String id = grasFuerRolle(i);
        // On code-1 ground nothing happens without permission. With it, the dirt is listed before
        // the plant so the ground is written first.
        if (boden[i] == 1) {
            if (!erdeErlaubt) return;
            String erde = role == 3 ? "minecraft:coarse_dirt" : "minecraft:dirt";
            setze(i, y, ART_BODEN, erde, "");
        } else if (!traegtPflanze(i)) {
            bewuchs(i, y);
            return;
        }
        setze(i, y + 1, ART_PFLANZE, id, "");
    }

    /** Zweiblöckige Pflanze: unten, dann oben; das Oberteil entfällt ohne Unterteil. */
    private void hohePflanze(int i, int y) {
        // Unsuitable ground, desert and wasteland fall back to a single plant.
        if (!traegtPflanze(i) || role == 3 || role == 4) {
            pflanze(i, y, false);
            return;
        }
        // tall_grass is listed twice, so with all ids present it wins 2 of 5 draws.
        String id = role == 2 ? "minecraft:tall_grass"
                : waehle(i, 17, "minecraft:tall_grass", "minecraft:tall_grass", "minecraft:large_fern",
                        "minecraft:lilac", "minecraft:rose_bush");
        if (id == null) return;
        // The lower half is listed before the upper half at y + 2.
        setze(i, y + 1, ART_PFLANZE, id, "half=lower");
        setze(i, y + 2, ART_PFLANZE, id, "half=upper");
    }

    /** Bewuchs, der auf jedem festen Boden hält: Moosteppich, im Schnee eine Schneeschicht. */
    private void bewuchs(int i, int y) {
        // Role 1 always gets snow and role 0 always moss. Other roles get moss in 30 % of calls
        // and otherwise nothing.
        if (role == 1) {
            setze(i, y + 1, ART_BEWUCHS, "minecraft:snow", "layers=1");
        } else if (role == 0 || zufall(i, 18) < 0.3) {
            setze(i, y + 1, ART_BEWUCHS, "minecraft:moss_carpet", "");
        }
    }

    private void muell(int i, int y, boolean parkplatz) {
        // Both lists use salt 19. trash_bag appears twice in the second list, which doubles its
        // share.
        String id = parkplatz
                ? waehle(i, 19, "b7_ruins:oil_drum", "b7_ruins:trash_bag", "b7_ruins:rubble_pile",
                        "b7_ruins:car_battery", "b7_ruins:cardboard_box")
                : waehle(i, 19, "b7_ruins:trash_bag", "b7_ruins:trash_bag", "b7_ruins:rubble_pile",
                        "b7_ruins:cardboard_box", "b7_ruins:plank_pile", "b7_ruins:plastic_crates",
                        "b7_ruins:wooden_crate");
        // The facing comes from richtung with its own salt, independent of the item choice.
        if (id != null) setze(i, y + 1, ART_MUELL, id, "facing=" + richtung(i, 20));
    }

    /** Deko an der Wand, von ihr weg ausgerichtet. */
    private void deko(int i, int y, String blick) {
        // The lot kind picks the list; kind 1 has no case here and uses the default list.
        String id = switch (lotArt[i]) {
            case 2 -> waehle(i, 21, "b7_ruins:bench_wood", "b7_ruins:planter", "b7_ruins:trash_can",
                    "b7_ruins:vending_machine", "b7_ruins:public_seats");
            case 3 -> waehle(i, 21, "b7_ruins:pallet_stack", "b7_ruins:oil_drum", "b7_ruins:gas_cylinders",
                    "b7_ruins:crate_stack", "b7_ruins:electrical_cabinet");
            case 4 -> waehle(i, 21, "b7_ruins:wooden_crate", "minecraft:hay_block", "b7_ruins:plank_pile",
                    "minecraft:composter");
            default -> waehle(i, 21, "b7_ruins:bench_wood", "b7_ruins:bench_concrete", "b7_ruins:planter",
                    "b7_ruins:trash_can", "b7_ruins:basket");
        };
        // Callers pass wandRichtung of a cell they found next to a wall.
        if (id != null) setze(i, y + 1, ART_DEKO, id, blick == null ? "" : "facing=" + blick);
    }

    /** Freistehendes Objekt nach Grundstücksart. */
    private void objekt(int i, int y) {
        String id = switch (lotArt[i]) {
            case 1 -> waehle(i, 22, "b7_ruins:mattress", "b7_ruins:sofa", "b7_ruins:armchair",
                    "b7_ruins:suitcase", "b7_ruins:chair_broken");
            case 2 -> waehle(i, 22, "b7_ruins:store_shelf", "b7_ruins:cardboard_box", "b7_ruins:utility_cart",
                    "b7_ruins:plastic_crates");
            case 3 -> waehle(i, 22, "b7_ruins:ibc_tank", "b7_ruins:cable_spool", "b7_ruins:hazard_drum",
                    "b7_ruins:generator", "b7_ruins:wrapped_pallet");
            case 4 -> waehle(i, 22, "minecraft:hay_block", "b7_ruins:wooden_crate", "b7_ruins:pallet_boxes");
            default -> waehle(i, 22, "b7_ruins:rubble_pile", "b7_ruins:wooden_barricade", "b7_ruins:sandbags",
                    "b7_ruins:cable_spool");
        };
        if (id != null) setze(i, y + 1, ART_OBJEKT, id, "facing=" + richtung(i, 23));
    }

    /** Baum auf Erdboden; gesetzt wird der Bodenblock, der Baum wächst darüber. */
    private void baum(int i, int y) {
        // Role 0 mixes 70 % spruce, then 80 % of the rest birch (24 % overall) and 6 % tall birch.
        String art = switch (role) {
            case 1 -> "dynamictrees:spruce";
            case 2 -> "b7_biomes:charred_spruce";
            case 3, 4 -> "b7_biomes:weathered_oak";
            default -> zufall(i, 24) < 0.7 ? "dynamictrees:spruce"
                    : zufall(i, 25) < 0.8 ? "dynamictrees:birch" : "dynamictrees:tall_birch";
        };
        // Unlike other items, ART_BAUM is placed at ground height y, not y + 1.
        setze(i, y, ART_BAUM, art, "");
    }

    private void setze(int i, int y, int art, String id, String props) {
        // Converts local to world coordinates and records the cell type.
        liste.add(new Setzen(bx + lx(i), y, bz + lz(i), art, id, props, typ[i]));
    }

    // ---- Zellfragen ----------------------------------------------------------------
    /** Erdiger Boden, auf dem Gras und Blumen halten (Erde, Gras, Moos, Schlamm, Pfad). */
    private boolean traegtPflanze(int i) {
        return boden[i] == 2 || lose[i] == 1 || lose[i] == 2 || lose[i] == 3
                || role == 3 && boden[i] == 5;
    }

    /** Freie, erdige Zelle ohne Laub darüber und ohne Wand in zwei Zellen Abstand. */
    private boolean baumPlatz(int i) {
        // Radii are 2 for walls, 3 for tall cells, 3 for doors and 2 for frei, all Chebyshev and
        // excluding the cell itself.
        return boden[i] == 2 && !laub[i] && !natur[i] && !nahe(wand, i, 2) && !nahe(hoch, i, 3)
                && !nahe(tuer, i, 3) && !nahe(frei, i, 2);
    }

    /** Rand: eine Wand oder eine Zelle anderer Art (kein Gehweg, keine Strasse) grenzt an. */
    private boolean rand(int i) {
        int t = typ[i];
        for (int[] d : VIER) {
            int n = nachbar(i, d[0], d[1]);
            // For chunk cells all four neighbours lie inside the window, so -1 only occurs for
            // border cells.
            if (n < 0) continue;
            if (wand[n]) return true;
            int nt = typ[n];
            // Same-type neighbours and traffic or untyped cells do not make an edge; any other
            // type does, e.g. a walkway cell next to a PARK cell.
            if (nt != t && nt != STRASSE && nt != GEHWEG && nt != ZUGANG && nt != OHNE) return true;
        }
        return false;
    }

    private boolean anWand(int i) {
        return wandRichtung(i) != null;
    }

    /** Blickrichtung von der angrenzenden Wand weg, oder null ohne Wand. */
    private String wandRichtung(int i) {
        // The first wall in VIER order wins: a wall to the north (dz -1) gives "south", and walls
        // on several sides are checked north, south, east, west.
        for (int k = 0; k < VIER.length; k++) {
            int n = nachbar(i, VIER[k][0], VIER[k][1]);
            if (n >= 0 && wand[n]) return GEGENUEBER[k];
        }
        return null;
    }

    /** Ob in Chebyshev-Abstand r (ohne die Zelle selbst) ein Feld gesetzt ist. */
    private boolean nahe(boolean[] feld, int i, int r) {
        int x = lx(i), z = lz(i);
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx == 0 && dz == 0) continue;
                int nx = x + dx, nz = z + dz;
                // Offsets outside the window are skipped, not treated as set.
                if (nx < -RAND || nx >= 16 + RAND || nz < -RAND || nz >= 16 + RAND) continue;
                if (feld[idx(nx, nz)]) return true;
            }
        }
        return false;
    }

    /**
     * Eine Stelle für ein einzelnes Objekt: die Zelle ist im Umkreis r die mit dem höchsten Los,
     * und ein zweites Los hält nur den Anteil der so verteilten Stellen.
     */
    private boolean stelle(int i, int salz, int r, double anteil) {
        // Two independent draws: salt picks the spot, and salt + 100 decides whether it is used.
        return lokalesMaximum(i, salz, r) && zufall(i, salz + 100) < anteil;
    }

    /**
     * Abstandsregel: die Zelle gewinnt nur, wenn ihr Los unter allen gleichartigen Zellen im
     * Umkreis r am höchsten ist. Randzellen zählen mit, so dass Nachbarchunks dieselbe Zelle wählen.
     */
    private boolean lokalesMaximum(int i, int salz, int r) {
        long eigen = los(i, salz);
        int x = lx(i), z = lz(i);
        for (int dz = -r; dz <= r; dz++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx == 0 && dz == 0) continue;
                int nx = x + dx, nz = z + dz;
                if (nx < -RAND || nx >= 16 + RAND || nz < -RAND || nz >= 16 + RAND) continue;
                int n = idx(nx, nz);
                // Only neighbours of the same type that are known and not frei compete.
                if (typ[n] != typ[i] || !bekannt[n] || frei[n]) continue;
                // Unsigned compare over all 64 bits. An equal value does not disqualify, so only a
                // strictly higher neighbour wins.
                if (Long.compareUnsigned(los(n, salz), eigen) > 0) return false;
            }
        }
        return true;
    }

    private int nachbar(int i, int dx, int dz) {
        int nx = lx(i) + dx, nz = lz(i) + dz;
        if (nx < -RAND || nx >= 16 + RAND || nz < -RAND || nz >= 16 + RAND) return -1;
        return idx(nx, nz);
    }

    /** Die Frucht eines angrenzenden Ackers, falls eine steht. */
    private String nachbarFrucht(int i) {
        for (int[] d : VIER) {
            int n = nachbar(i, d[0], d[1]);
            // Returns the first match in north, south, east, west order.
            if (n >= 0 && acker[n] == 1 && frucht[n] != null) return frucht[n];
        }
        return null;
    }

    /** Wachstumsfaktor der Rolle: Kiefernwald voll, Schnee und Brand weniger, Wüste und Ödnis kaum. */
    private double gruen() {
        return switch (role) {
            case 1 -> 0.5;
            case 2 -> 0.6;
            case 3 -> 0.25;
            case 4 -> 0.35;
            default -> 1.0;
        };
    }

    private String grasFuerRolle(int i) {
        return switch (role) {
            case 1 -> zufall(i, 26) < 0.7 ? "minecraft:grass" : "minecraft:fern";
            // Roles 2 to 4 give 60 % dead bush, otherwise grass.
            case 2, 3, 4 -> zufall(i, 26) < 0.6 ? "minecraft:dead_bush" : "minecraft:grass";
            default -> {
                double r = zufall(i, 26);
                // Role 0 bands: 62 % grass, 18 % fern, 8 % dandelion, 6 % poppy and 6 %
                // cornflower.
                yield r < 0.62 ? "minecraft:grass" : r < 0.80 ? "minecraft:fern"
                        : r < 0.88 ? "minecraft:dandelion" : r < 0.94 ? "minecraft:poppy" : "minecraft:cornflower";
            }
        };
    }

    /** Wählt per Los eine vorhandene Id; null, wenn keine vorhanden ist. */
    private String waehle(int i, int salz, String... ids) {
        // Filtering through vorhanden first keeps the pick among placeable ids. The index is los
        // modulo the count left, so a missing id changes which id the other draws select.
        List<String> da = new ArrayList<>(ids.length);
        for (String id : ids) if (vorhanden.test(id)) da.add(id);
        if (da.isEmpty()) return null;
        return da.get((int) Long.remainderUnsigned(los(i, salz), da.size()));
    }

    private String richtung(int i, int salz) {
        // The top two bits of los give 0..3, one of the four GEGENUEBER facings.
        return GEGENUEBER[(int) (los(i, salz) >>> 62)];
    }

    private long los(int i, int salz) {
        int x = bx + lx(i), z = bz + lz(i);
        // x fills the high 32 bits and z the low 32; masking z stops a negative z from
        // sign-extending over x. The salt is multiplied into the seed, so each salt yields a
        // separate stream.
        return mix(seed ^ (salz * 0x632BE59BD9B4E019L), ((long) x << 32) ^ (z & 0xffffffffL));
    }

    /** Gleichverteilt in [0, 1). */
    private double zufall(int i, int salz) {
        // Keeps the top 53 bits and scales by 2^-53, the width of a double mantissa, giving exact
        // multiples of 2^-53 below 1.
        return (los(i, salz) >>> 11) * 0x1.0p-53;
    }

    /** Nord, Süd, Ost, West als (dx, dz). */
    private static final int[][] VIER = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}};
    /** Blick weg von VIER[k]. */
    private static final String[] GEGENUEBER = {"south", "north", "west", "east"};
}
