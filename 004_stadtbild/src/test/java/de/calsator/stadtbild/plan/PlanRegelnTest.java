/*
 * Pins the plan helpers of the town pipeline with small hand-built inputs whose results can be
 * traced by hand. The helpers covered are zoning and smoothing in Flaechen, field choice in Hoefe,
 * town-type draws in StadtTyp, sewer repair and the building mask in Kanal, building use in
 * Nutzung, Schnell.hypot, the Morph operations and Planbild output. Some tests set global state
 * (StadtTyp.WELT, Welt.AN, the b7.shots.out property) and restore it in finally, so later tests
 * start from the previous value. The morphology test checks against brute-force distance scans
 * rather than fixed arrays.
 */
package de.calsator.stadtbild.plan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Character;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the town jobs rest on: zoning, fields, town types, sewers, building use, morphology, the plan image. */
class PlanRegelnTest {
    /**
     * Flaechen's cost for unreachable cells; waehle never classes such a cell, even when asked for
     * more cells than are open.
     */
    private static final int UNENDLICH = Flaechen.UNENDLICH;

    /** Zoning takes the cheapest open cells, the whole bin that reaches the count, and leaves blocked or classed cells. */
    @Test
    void waehleNimmtDieBilligstenOffenenZellen() {
        // With count 2, cell 6 (cost 0) is blocked and cell 1 (cost 1) is already old town, so
        // cells 2 and 3, which cost 2 each, are the cheapest open ones and take the class.
        int[] kosten = {5, 1, 2, 2, 9, UNENDLICH, 0, 3};
        boolean[] sperre = new boolean[8];
        sperre[6] = true;
        byte[] klasse = new byte[8];
        klasse[1] = Flaechen.ALTSTADT;
        Flaechen.waehle(kosten, sperre, 2, klasse, Flaechen.INDUSTRIE);
        assertArrayEquals(new byte[] {0, Flaechen.ALTSTADT, 6, 6, 0, 0, 0, 0}, klasse);
        // More than there are: every open, reachable cell.
        Flaechen.waehle(kosten, sperre, 50, klasse, Flaechen.LAND);
        assertArrayEquals(new byte[] {7, Flaechen.ALTSTADT, 6, 6, 7, 0, 0, 7}, klasse);
        // A count of 0 changes nothing, even for cell 6, which is no longer blocked here.
        Flaechen.waehle(kosten, new boolean[8], 0, klasse, Flaechen.VILLEN);
        assertEquals(0, klasse[6]);
    }

    /** Smoothing: a lone cell takes the class of six of its eight neighbours, but never becomes old town. */
    @Test
    void glaettenUebernimmtDieMehrheitAberNieAltstadt() {
        // A 5-by-5 grid, so index 12 is the centre cell (2, 2) with all eight neighbours inside
        // the grid.
        int w = 5;
        byte[] klasse = new byte[25];
        java.util.Arrays.fill(klasse, Flaechen.VORSTADT);
        klasse[12] = Flaechen.INDUSTRIE;
        klasse[0] = Flaechen.LAND;
        boolean[] grund = new boolean[25];
        java.util.Arrays.fill(grund, true);
        Flaechen.glaetten(klasse, grund, w, w, new boolean[25]);
        assertEquals(Flaechen.VORSTADT, klasse[12]);
        // Cell 0 is a corner, so it has no full ring of neighbours and keeps LAND although suburb
        // surrounds it.
        assertEquals(Flaechen.LAND, klasse[0], "border cells stay");

        // Here all eight neighbours are old town, yet the centre stays CITY because smoothing
        // never produces ALTSTADT.
        java.util.Arrays.fill(klasse, Flaechen.ALTSTADT);
        klasse[12] = Flaechen.CITY;
        Flaechen.glaetten(klasse, grund, w, w, new boolean[25]);
        assertEquals(Flaechen.CITY, klasse[12]);

        java.util.Arrays.fill(klasse, Flaechen.VORSTADT);
        klasse[12] = Flaechen.INDUSTRIE;
        // The ring mask marks cells that smoothing must leave alone; with index 12 set, the lone
        // industry cell survives.
        boolean[] ring = new boolean[25];
        ring[12] = true;
        Flaechen.glaetten(klasse, grund, w, w, ring);
        assertEquals(Flaechen.INDUSTRIE, klasse[12], "ring cells stay");
    }

    /** A point maps to its cell by floor; points off the grid, also just left of it, have none. */
    @Test
    void zelleNurImFeld() {
        // In a 10-wide, 5-high grid, x 7.9 floors to 7 and z 2.1 to 2, giving index 7 + 2 * 10 =
        // 27.
        assertEquals(7 + 2 * 10, Flaechen.zelle(10, 5, 7.9, 2.1));
        // -0.5 floors to -1 and is rejected, although truncation toward zero would give column 0;
        // x 10 equals the width and z 5 the height, so both lie outside.
        assertEquals(-1, Flaechen.zelle(10, 5, -0.5, 2));
        assertEquals(-1, Flaechen.zelle(10, 5, 10, 2));
        assertEquals(-1, Flaechen.zelle(10, 5, 3, 5));
    }

    /** Fields by distance to the nearest farm: acres and pasture near it, pasture or meadow further, meadow far out. */
    @Test
    void felderNachHofabstand() {
        // One 20-by-20 farm lot at the origin; every field kind below is chosen by distance to it.
        List<V5TownPlan.Lot> hof = List.of(new V5TownPlan.Lot("p0", "b7_cities:buildings/FarmBarn", 0, 0, 20, 20,
                V5TownPlan.Side.N));
        List<V5TownPlan.Filler> keine = List.of();
        // An acker 400 away turns into meadow, an acker 200 away is no longer acker, and a meadow
        // 100 away is upgraded.
        assertEquals("wiese", Hoefe.art("acker", 400, 0, 10, 10, hof, keine));
        assertNotEquals("acker", Hoefe.art("acker", 200, 0, 10, 10, hof, keine));
        assertNotEquals("wiese", Hoefe.art("wiese", 100, 0, 10, 10, hof, keine));
        // Without any farm every field is meadow.
        assertEquals("wiese", Hoefe.art("acker", 10, 0, 10, 10, List.of(), keine));
        // A farm too close to another becomes a field; far off it stays.
        assertTrue(Set.of("acker", "weide").contains(Hoefe.art("bauernhof", 60, 60, 20, 20, hof, keine)));
        assertEquals("bauernhof", Hoefe.art("bauernhof", 300, 300, 20, 20, hof, keine));
        // Hen yards stay only right at a farm.
        assertEquals("huehnerhof", Hoefe.art("huehnerhof", 40, 0, 10, 10, hof, keine));
        // A hen yard 40 away stays, while one 120 away becomes an acker.
        assertEquals("acker", Hoefe.art("huehnerhof", 120, 0, 10, 10, hof, keine));
        assertEquals("wiese", Hoefe.art("gewaechshaus", 250, 0, 10, 10, hof, keine));
        // The choice depends on the place only.
        assertEquals(Hoefe.art("acker", 100, 40, 10, 10, hof, keine), Hoefe.art("acker", 100, 40, 10, 10, hof, keine));
        // A bauernhof filler counts as a farm too.
        List<V5TownPlan.Filler> bauernhof = List.of(new V5TownPlan.Filler("bauernhof", 500, 0, 48, 32, V5TownPlan.Side.N));
        assertNotEquals("wiese", Hoefe.art("wiese", 540, 40, 10, 10, List.of(), bauernhof));
    }

    /** With a world seed, the types are shuffled per world: each character gets its own, the same in every town. */
    @Test
    void stadttypJeWeltUndCharakter() {
        // The world seed is set only for this block and removed in finally, so later draws run
        // without a world seed.
        StadtTyp.WELT.set(987654321L);
        try {
            Set<StadtTyp> typen = EnumSet.noneOf(StadtTyp.class);
            for (V6Character c : V6Character.values()) {
                // The layout name and town seed differ between the two calls, so the type may
                // depend only on the world seed and the character.
                StadtTyp typ = StadtTyp.fuer(c, "ring", 1L);
                assertSame(typ, StadtTyp.fuer(c, "band", 2L), "same type for " + c + " in one world");
                typen.add(typ);
            }
            // The number of distinct types equals the smaller of the two enum sizes, so characters
            // get different types while there are enough types to go round.
            assertEquals(Math.min(V6Character.values().length, StadtTyp.values().length), typen.size());
        } finally {
            StadtTyp.WELT.remove();
        }
        // Without a world: a weighted draw by the town's seed, stable for a seed.
        assertSame(StadtTyp.fuer(V6Character.DESERT, null, 77L), StadtTyp.fuer(V6Character.DESERT, null, 77L));
        Set<StadtTyp> gezogen = EnumSet.noneOf(StadtTyp.class);
        for (long seed = 0; seed < 200; seed++) {
            // Each seed is scaled by a fixed 64-bit constant before the draw; all types must
            // appear across the 200 draws, so none has zero weight for PINE with DOPPELREIHE.
            gezogen.add(StadtTyp.waehle(seed * 0x9E3779B97F4A7C15L, V6Character.PINE, "DOPPELREIHE"));
        }
        assertEquals(EnumSet.allOf(StadtTyp.class), gezogen);
    }

    /** The grid town's wall: radius 8.5 % in at the axes, 8.5 % out at the diagonals. */
    @Test
    void rasterWallIstEckig() {
        // At angles 0 and pi/2, radius 100 drops by 8.5 % to 91.5; at pi/4 it rises by 8.5 % to
        // 108.5.
        assertEquals(91.5, StadtTyp.rasterWall(100, 0), 1e-9);
        assertEquals(91.5, StadtTyp.rasterWall(100, Math.PI / 2), 1e-9);
        assertEquals(108.5, StadtTyp.rasterWall(100, Math.PI / 4), 1e-9);
        // wall() returns the profile with 0.085 at index 4, and overwriting the returned array
        // must not reach the next call.
        double[] wall = StadtTyp.RASTER.wall();
        wall[4] = 0;
        assertEquals(0.085, StadtTyp.RASTER.wall()[4], "each call gives a fresh array");
    }

    /**
     * Builds a network from nodes and edges only: the other lists are empty, the int array is
     * zeros sized to the node count, and the last argument is null.
     */
    private static V5Sewer.Network netz(List<P> knoten, List<V5Sewer.Edge> kanten) {
        return new V5Sewer.Network(knoten, kanten, 0, new int[knoten.size()], List.of(), List.of(), List.of(), List.of(),
                List.of(), List.of(), null);
    }

    /** A straight strand between two nodes, with a waypoint every 4 blocks as the planner lays them. */
    private static V5Sewer.Edge kante(List<P> knoten, int von, int bis) {
        P a = knoten.get(von);
        P b = knoten.get(bis);
        // For nodes 40 apart, ceil(40 / 4) gives 10 steps, and the loop yields 11 points including
        // both ends.
        int schritte = (int) Math.ceil(a.dist(b) / 4);
        List<P> weg = new java.util.ArrayList<>();
        for (int i = 0; i <= schritte; i++) {
            weg.add(new P(a.x() + (b.x() - a.x()) * i / schritte, a.z() + (b.z() - a.z()) * i / schritte));
        }
        return new V5Sewer.Edge(von, bis, V5Sewer.Size.TRUNK, weg);
    }

    /** An island of the sewer is joined to the main net by a branch between the nearest nodes, unless it is too far. */
    @Test
    void inselnWerdenAngeschlossen() {
        // Three strands: 0-1 spans x 0..40, 2-3 spans 100..140, and 4-5 spans 400..440.
        List<P> knoten = List.of(new P(0, 0), new P(40, 0), new P(100, 0), new P(140, 0), new P(400, 0), new P(440, 0));
        V5Sewer.Network netz = netz(knoten, List.of(kante(knoten, 0, 1), kante(knoten, 2, 3), kante(knoten, 4, 5)));
        V5Sewer.Network angeschlossen = Kanal.anschliessen(netz);
        // Only one branch is added, between nodes 1 and 2 across a 60-block gap; the 4-5 strand
        // lies 260 from node 3 and stays apart.
        assertEquals(4, angeschlossen.edges().size());
        V5Sewer.Edge neu = angeschlossen.edges().get(3);
        assertEquals(V5Sewer.Size.BRANCH, neu.size());
        assertEquals(Set.of(1, 2), Set.of(neu.from(), neu.to()));
        // Joining adds an edge only, so the node list stays equal.
        assertEquals(netz.nodes(), angeschlossen.nodes());
        // Nothing within reach: the same network comes back.
        V5Sewer.Network fern = netz(knoten, List.of(kante(knoten, 0, 1), kante(knoten, 4, 5)));
        // Without the middle strand, island 4-5 lies 360 from node 1, and the very same network
        // object comes back.
        assertSame(fern, Kanal.anschliessen(fern));
    }

    /** An island strand that passes by a main-net node is joined by its own nearest node, not by that one. */
    @Test
    void eineInselAmHauptnetzVorbeiWirdMitIhremKnotenAngeschlossen() {
        // The island strand runs from (44, -60) to (44, 60) and passes 4 blocks from main node 1
        // at (40, 0), yet the branch must start at island node 2, about 60 away.
        List<P> knoten = List.of(new P(0, 0), new P(40, 0), new P(44, -60), new P(44, 60));
        V5Sewer.Network netz = netz(knoten, List.of(kante(knoten, 0, 1), kante(knoten, 2, 3)));
        V5Sewer.Edge neu = Kanal.anschliessen(netz).edges().get(2);
        assertEquals(List.of(2, 1), List.of(neu.from(), neu.to()), "island node, main-net node");
    }

    /** Strands at a roundabout node are led up to it; strands already there stay as they are. */
    @Test
    void straengeBisZumKreisel() {
        List<P> knoten = List.of(new P(0, 0), new P(50, 0), new P(0, 50));
        // The first strand ends at (44, 0), 6 short of node 1 at (50, 0); the second ends at (0,
        // 49), 1 short of node 2.
        V5Sewer.Edge kurz = new V5Sewer.Edge(0, 1, V5Sewer.Size.TRUNK, List.of(new P(0, 0), new P(44, 0)));
        V5Sewer.Edge da = new V5Sewer.Edge(0, 2, V5Sewer.Size.TRUNK, List.of(new P(0, 0), new P(0, 49)));
        V5Sewer.Network netz = netz(knoten, List.of(kurz, da));
        V5Sewer.Network neu = Kanal.knoten(netz, List.of(new V5TownPlan.Roundabout(50, 0, 6),
                new V5TownPlan.Roundabout(0, 50, 6)));
        // The short strand gets the node's own point appended, so it now runs on to (50, 0).
        assertEquals(List.of(new P(0, 0), new P(44, 0), new P(50, 0)), neu.edges().get(0).path());
        // The strand ending one block from its roundabout counts as already there and is kept as
        // the same object.
        assertSame(da, neu.edges().get(1));
        // A roundabout far from every node leaves the network object itself unchanged.
        assertSame(netz, Kanal.knoten(netz, List.of(new V5TownPlan.Roundabout(300, 300, 6))));
    }

    /** The building mask keeps 8 blocks from the outline; an outline around less than a tenth of the plan has none. */
    @Test
    void baumaskeHaeltAbstandZumUmriss() {
        // An 80-by-80 square inside a 100-by-100 plan.
        List<P> quadrat = List.of(new P(10, 10), new P(90, 10), new P(90, 90), new P(10, 90));
        boolean[] maske = Kanal.maske(plan(100, quadrat));
        // (50, 50) lies deep inside; x 18 is 8 from the edge at 10 and is kept, x 16 is only 6
        // away and is dropped, and x 5 lies outside the outline.
        assertTrue(maske[50 + 50 * 100]);
        assertTrue(maske[18 + 50 * 100]);
        assertFalse(maske[16 + 50 * 100]);
        assertFalse(maske[5 + 50 * 100]);
        // The 20-by-20 square encloses 400 cells, under a tenth of the plan's 10000, while the
        // 80-by-80 square encloses 6400.
        List<P> klein = List.of(new P(0, 0), new P(20, 0), new P(20, 20), new P(0, 20));
        assertNull(Kanal.maske(plan(100, klein)));
        // Two points enclose no area, which also gives no mask.
        assertNull(Kanal.maske(plan(100, List.of(new P(0, 0), new P(50, 50)))));
    }

    private static V5TownPlan plan(int groesse, List<P> umriss) {
        return new V5TownPlan("t", groesse, groesse, List.of(), List.of(), List.of(), List.of(), List.of(), null, umriss);
    }

    /** The use of a building: the first matching word wins, the id before the category, else its size decides. */
    @Test
    void nutzungNachId() {
        // The FarmHouse id wins over the category "wohnen".
        assertEquals(Nutzung.Klasse.HOF, Nutzung.klasse("b7_cities:buildings/FarmHouse", "wohnen", 12));
        assertEquals(Nutzung.Klasse.LADEN, Nutzung.klasse("b7_cities:kiosk_ecke", null, 6));
        // The id matches nothing, so the category Sawmill decides.
        assertEquals(Nutzung.Klasse.INDUSTRIE, Nutzung.klasse("b7_cities:x_17", "Sawmill", 30));
        // With neither matching, the size decides: 24 and up is dense housing, and 23 is a house.
        assertEquals(Nutzung.Klasse.WOHN_DICHT, Nutzung.klasse("b7_cities:x_17", "misc", 24));
        assertEquals(Nutzung.Klasse.WOHN_HAUS, Nutzung.klasse("b7_cities:x_17", "misc", 23));
        // kurz keeps the lower-cased part after the last slash and maps null to an empty string.
        assertEquals("barn01", Nutzung.kurz("b7_cities:buildings/Barn01"));
        assertEquals("", Nutzung.kurz(null));
    }

    /** Every building keeps some weight; shops gain on main streets, farms lose; like sits by like. */
    @Test
    void gewichtNachLage() {
        Nutzung.Info hof = Nutzung.info("b7_cities:farmbarn", "hof", 20);
        Nutzung.Info laden = Nutzung.info("b7_cities:laden", "laden", 10);
        Nutzung.Info fabrik = Nutzung.info("b7_cities:fabrik", "x", 30);
        // The level runs from -1 through 9 to cover classes beyond the named ones, and even the
        // worst pairing must stay above zero.
        for (byte ebene = -1; ebene < 10; ebene++) {
            assertTrue(Nutzung.gewicht(hof, ebene, true, Nutzung.Klasse.LADEN, V6Character.WASTE) > 0);
        }
        assertTrue(Nutzung.gewicht(laden, Flaechen.CITY, true, null, null)
                > Nutzung.gewicht(laden, Flaechen.CITY, false, null, null));
        assertTrue(Nutzung.gewicht(hof, Flaechen.LAND, true, null, null)
                < Nutzung.gewicht(hof, Flaechen.LAND, false, null, null));
        // A factory in industry weighs more next to industry than next to houses.
        assertTrue(Nutzung.gewicht(fabrik, Flaechen.INDUSTRIE, false, Nutzung.Klasse.WOHN_HAUS, null)
                < Nutzung.gewicht(fabrik, Flaechen.INDUSTRIE, false, Nutzung.Klasse.INDUSTRIE, null));
    }

    /** The fast hypot gives Math.hypot's value, also where the plain square sum would overflow or underflow. */
    @Test
    void schnellesHypot() {
        // Welt.AN is static, so its earlier value is restored in finally, and the assertions run
        // with it set to true.
        boolean vorher = de.calsator.stadtbild.Welt.AN;
        de.calsator.stadtbild.Welt.AN = true;
        try {
            assertEquals(5.0, Schnell.hypot(3, -4), 1e-12);
            // 1e200 squared overflows a double and 3e-200 squared underflows to zero, so only a
            // scaled computation can equal Math.hypot exactly.
            assertEquals(Math.hypot(1e200, 1e200), Schnell.hypot(1e200, 1e200));
            assertEquals(Math.hypot(3e-200, 4e-200), Schnell.hypot(3e-200, 4e-200));
            assertEquals(0.0, Schnell.hypot(0, 0));
        } finally {
            de.calsator.stadtbild.Welt.AN = vorher;
        }
    }

    /** Dilation and erosion reach every cell within the radius plus 0.2, on the local path and the transform path. */
    @Test
    void morphologieUeberAlleRadien() {
        // A 60-by-40 field with about one cell in forty set; Random(5) gives the same field every
        // run.
        int w = 60;
        int h = 40;
        boolean[] feld = new boolean[w * h];
        Random zufall = new Random(5);
        for (int i = 0; i < feld.length; i++) {
            feld[i] = zufall.nextInt(40) == 0;
        }
        for (int radius : new int[] {0, 2, 8, 9, 13}) {
            boolean[] dilatiert = Morph.dilate(feld, w, h, radius);
            boolean[] inverse = new boolean[feld.length];
            for (int i = 0; i < feld.length; i++) {
                inverse[i] = !feld[i];
            }
            // Eroding the complement must give exactly the complement of the dilation, which is
            // checked cell by cell.
            boolean[] erodiert = Morph.erode(inverse, w, h, radius);
            for (int z = 0; z < h; z++) {
                for (int x = 0; x < w; x++) {
                    // Reference check: radius 2 reaches offset (2, 0) at distance 2, but not (2,
                    // 1) at 2.236, because the reach is 2.2.
                    boolean nah = nahe(feld, w, h, x, z, radius + 0.2);
                    assertEquals(nah, dilatiert[x + z * w], "dilate r" + radius + " at " + x + "," + z);
                    assertEquals(!nah, erodiert[x + z * w], "erode r" + radius + " at " + x + "," + z);
                }
            }
        }
        // Compared with the brute-force distance to the nearest set cell, to within 1e-9.
        double[] abstand = Morph.distanceTo(feld, w, h);
        for (int z = 0; z < h; z++) {
            for (int x = 0; x < w; x++) {
                double d = Double.MAX_VALUE;
                for (int i = 0; i < feld.length; i++) {
                    if (feld[i]) {
                        d = Math.min(d, Math.hypot(i % w - x, i / w - z));
                    }
                }
                assertEquals(d, abstand[x + z * w], 1e-9);
            }
        }
        // An empty field has no distance map, dilating nothing stays empty, and eroding an
        // all-true field stays true.
        assertNull(Morph.distanceTo(new boolean[w * h], w, h));
        assertFalse(Morph.dilate(new boolean[w * h], w, h, 12)[0]);
        assertTrue(Morph.erode(inverseOf(new boolean[w * h]), w, h, 12)[0]);
    }

    private static boolean[] inverseOf(boolean[] feld) {
        boolean[] inverse = new boolean[feld.length];
        for (int i = 0; i < feld.length; i++) {
            inverse[i] = !feld[i];
        }
        return inverse;
    }

    /**
     * Scans every cell, so it is slow but exact; it serves only as the reference here.
     */
    private static boolean nahe(boolean[] feld, int w, int h, int x, int z, double reichweite) {
        for (int i = 0; i < feld.length; i++) {
            if (feld[i] && Math.hypot(i % w - x, i / w - z) <= reichweite) {
                return true;
            }
        }
        return false;
    }

    /** A plan image that cannot be drawn (too short a ground array) is not written and throws nothing. */
    @Test
    void planbildOhneGueltigeDatenWirdNichtGeschrieben(@TempDir Path dir) throws Exception {
        // The property names the output folder; the earlier value is restored in finally or
        // cleared if there was none.
        String vorher = System.getProperty("b7.shots.out");
        System.setProperty("b7.shots.out", dir.toString());
        try {
            // A 10-by-10 plan needs 100 ground cells, and 5 must produce no file and no exception.
            Planbild.schreiben(10, 10, new boolean[5], null, List.of(), List.of(), List.of(), "kaputt", "RING");
            assertFalse(Files.exists(dir.resolve("plan_kaputt.png")));
            // With a full ground array and one acker filler, the file is written as plan_ plus the
            // name plus .png.
            Planbild.schreiben(10, 10, new boolean[100], null, List.of(), List.of(),
                    List.of(new V5TownPlan.Filler("acker", 1, 1, 3, 3, V5TownPlan.Side.N)), "heil", "RING");
            assertTrue(Files.exists(dir.resolve("plan_heil.png")));
        } finally {
            if (vorher == null) {
                System.clearProperty("b7.shots.out");
            } else {
                System.setProperty("b7.shots.out", vorher);
            }
        }
    }
}
