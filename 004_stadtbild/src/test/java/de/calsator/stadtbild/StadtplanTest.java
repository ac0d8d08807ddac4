/*
 * Plans one PINE town with seed 1234 once for the whole class, with the new look on. PER_CLASS
 * lets @BeforeAll be an instance method. Each test then reads a different result of the mod's
 * planning back from that town: zoning per cell, farm placement, field kinds by farm distance, the
 * plan image, the town type, utility buildings, the sewer mask, grid morphology and the house
 * checker's gzip dumps. Some tests replan with their own catalog or build their own plan. Several
 * compare global counters before and after a call to prove the mod's code path ran.
 */
package de.calsator.stadtbild;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.v5.V5Grid;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5Decor;
import com.ixnovik.cities.city.v5.runtime.V5SewerWriter;
import com.ixnovik.cities.city.v5.runtime.V5Sewers;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6Town;
import de.calsator.stadtbild.plan.Flaechen;
import de.calsator.stadtbild.plan.Hoefe;
import de.calsator.stadtbild.plan.Kanal;
import de.calsator.stadtbild.plan.Morph;
import de.calsator.stadtbild.plan.StadtTyp;
import de.calsator.stadtbild.plan.Versorgung;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The town jobs: a capital's town planned by the cities mod's V6 planner with this mod's mixins in it (new look on,
 * as in a new world), read back from the planned town.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StadtplanTest {
    /**
     * Filled once in planen and only read by the tests.
     */
    private V6Town stadt;
    private V5TownPlan plan;

    @BeforeAll
    void planen() {
        // An assumption failing in @BeforeAll skips every test of the class before any planning
        // happens.
        Stadt.mitMixins();
        // Planning sees Welt.AN true, and the flag is restored afterwards. Later calls that need
        // the new look therefore wrap themselves in mitWelt again.
        stadt = Stadt.mitWelt(true, () -> Stadt.planen(1234L, V6Character.PINE, Stadt.KATALOG));
        plan = stadt.plan();
    }

    /** Every ground cell gets a zoning class, and the land share follows the town's profile. */
    @Test
    void viertelNachFlaechenwidmung() {
        int grund = 0;
        int land = 0;
        // district and ground share the index x + z * W. Off-ground cells must hold NONE, and
        // ground cells a class in the range ALTSTADT..STADTTEIL.
        for (int i = 0; i < stadt.district.length; i++) {
            if (!stadt.ground[i]) {
                assertEquals(Flaechen.NONE, stadt.district[i], "off the ground at " + i);
                continue;
            }
            grund++;
            assertTrue(stadt.district[i] >= Flaechen.ALTSTADT && stadt.district[i] <= Flaechen.STADTTEIL,
                    "class of ground cell " + i);
            if (stadt.district[i] == Flaechen.LAND) {
                land++;
            }
        }
        // This is the share of LAND among ground cells only. For example, 3000 land cells out of
        // 20000 ground cells give 0.15, which lies inside the open range (0.05, 0.25). With no
        // ground at all the division gives NaN and the check fails.
        double anteil = land / (double) grund;
        assertTrue(anteil > 0.05 && anteil < 0.25, "land share " + anteil);
    }

    /** With use weights every building has a chance; a farm also stands off the land zone. */
    @Test
    void gebaeudeNachNutzung() {
        // Index 2 of KATALOG is the farm footprint. A town planned with only that building shows
        // whether farms can land outside the LAND zone.
        List<V5TownPlan.Footprint> nurHof = List.of(Stadt.KATALOG.get(2));
        V6Town hoefe = Stadt.mitWelt(true, () -> Stadt.planen(1234L, V6Character.PINE, nurHof));
        int abseits = 0;
        for (V5TownPlan.Lot lot : hoefe.plan().lots()) {
            // A lot counts as being on the land zone as soon as one of its cells is LAND. Only
            // lots with no LAND cell at all are counted here.
            if (!beruehrt(hoefe, lot, Flaechen.LAND)) {
                abseits++;
            }
        }
        // With no lots, abseits would also be 0, so this check gives the clearer failure.
        assertFalse(hoefe.plan().lots().isEmpty(), "farm lots");
        assertTrue(abseits > 0, "farms outside the land zone");
    }

    /**
     * Scans the lot's rectangle from x0 to x0+w-1 and from z0 to z0+h-1, stopping at the first
     * cell of the given class. The lot must lie inside the W x H grid.
     */
    private static boolean beruehrt(V6Town town, V5TownPlan.Lot lot, byte klasse) {
        for (int z = lot.z0(); z < lot.z0() + lot.h(); z++) {
            for (int x = lot.x0(); x < lot.x0() + lot.w(); x++) {
                if (town.district[x + z * town.W] == klasse) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fields on the land are painted by their distance to the nearest farm. */
    @Test
    void felderNachHofabstand() {
        // Farm centres in block coordinates come from two sources: building lots that Hoefe.istHof
        // accepts, and filler plots of kind bauernhof.
        List<double[]> hoefe = new ArrayList<>();
        for (V5TownPlan.Lot lot : plan.lots()) {
            if (Hoefe.istHof(lot.buildingId())) {
                hoefe.add(new double[] {lot.x0() + lot.w() / 2.0, lot.z0() + lot.h() / 2.0});
            }
        }
        for (V5TownPlan.Filler f : plan.fillers()) {
            if (f.kind().equals("bauernhof")) {
                hoefe.add(new double[] {f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0});
            }
        }
        int felder = 0;
        for (V5TownPlan.Filler f : plan.fillers()) {
            // This is the filler's centre cell, clamped to the last column and row so that a plot
            // reaching the map edge still indexes inside the grid.
            int mx = Math.min(stadt.W - 1, f.x0() + f.w() / 2);
            int mz = Math.min(stadt.H - 1, f.z0() + f.h() / 2);
            if (stadt.district[mx + mz * stadt.W] != Flaechen.LAND
                    || !List.of("acker", "weide", "wiese").contains(f.kind())) {
                continue;
            }
            felder++;
            // The distance runs from the filler's exact centre to the nearest farm centre. With no
            // farms it stays at Double.MAX_VALUE, so every field on the land would then have to be
            // a wiese.
            double d = Double.MAX_VALUE;
            for (double[] h : hoefe) {
                d = Math.min(d, Math.hypot(h[0] - (f.x0() + f.w() / 2.0), h[1] - (f.z0() + f.h() / 2.0)));
            }
            // There are three bands. Beyond 280 blocks only wiese is allowed; from 160 to 280
            // acker is forbidden; at 160 or less wiese is forbidden. For example, a field 200
            // blocks from its nearest farm may be weide or wiese.
            if (d > 280) {
                assertEquals("wiese", f.kind(), "far field at " + f.x0() + "," + f.z0());
            } else if (d > 160) {
                assertFalse(f.kind().equals("acker"), "field beyond the farm's acres at " + f.x0() + "," + f.z0());
            } else {
                assertFalse(f.kind().equals("wiese"), "meadow next to a farm at " + f.x0() + "," + f.z0());
            }
        }
        assertTrue(felder > 0, "fields on the land");
    }

    /** After filling, the lot plan is written as plan_<character>.png, one pixel per block plus a caption. */
    @Test
    void planbildGeschrieben() throws Exception {
        // The image was already written during the class-level planning, because Stadt's switches
        // point the mod at BILDER. The file name is built from the town's character.
        Path bild = Stadt.BILDER.resolve("plan_" + stadt.character + ".png");
        assertTrue(Files.isRegularFile(bild), "plan image " + bild);
        BufferedImage gelesen = ImageIO.read(bild.toFile());
        assertEquals(stadt.W, gelesen.getWidth());
        // The 40 rows beyond the map height hold the caption. Width matches W, one pixel per
        // block.
        assertEquals(stadt.H + 40, gelesen.getHeight());
        // A shop's lot is filled red; its middle lies off the 100-block grid lines and the streets.
        V5TownPlan.Lot laden = plan.lots().stream()
                .filter(l -> l.buildingId().contains("laden") && (l.x0() + l.w() / 2) % 100 != 0
                        && (l.z0() + l.h() / 2) % 100 != 0)
                .findFirst().orElseThrow();
        // The lot centre is used directly as pixel coordinates, so the map occupies rows 0 to H-1.
        // Masking with 0xFFFFFF drops the alpha byte. If no shop lot has its centre off multiples
        // of 100 on both axes, orElseThrow fails the test.
        assertEquals(0xDC2828, gelesen.getRGB(laden.x0() + laden.w() / 2, laden.z0() + laden.h() / 2) & 0xFFFFFF);
    }

    /** The town gets a type, kept on the town, whose wall shapes the ring's wobble. */
    @Test
    void stadttypFormtDenWall() {
        // Casting through Object lets the compiler accept a cast to the mixin interface, which
        // V6Town does not declare. The cast holds at run time because mitMixins passed.
        StadtTyp typ = ((TypTraeger) (Object) stadt).b7stadtbild$typ();
        assertNotNull(typ, "town type");
        // The ring amplitudes must equal the type's wall values element by element, with zero
        // tolerance.
        assertArrayEquals(typ.wall(), stadt.ringAmp, 0.0);
    }

    /** The sawmill is placed in a pine town, on industry or land, and the waterworks moves to a quiet edge. */
    @Test
    void versorgungsbauten() {
        List<V5TownPlan.Footprint> katalog = new ArrayList<>(Stadt.KATALOG);
        katalog.add(new V5TownPlan.Footprint("b7_cities:dtc_saegering_t4", 20, 16, "saegewerk"));
        katalog.add(new V5TownPlan.Footprint("b7_cities:wasserwerk_t2", 18, 18, "wasserwerk"));
        // The counters are global sums, so only the increase across this single planning run is
        // checked. Exactly one placement of each building is expected.
        long saege = Versorgung.SAEGEWERK.sum();
        long umgezogen = Versorgung.WASSERWERK_UMGEZOGEN.sum();
        V6Town town = Stadt.mitWelt(true, () -> Stadt.planen(1234L, V6Character.PINE, katalog));
        V5TownPlan.Lot saegewerk = lot(town, "dtc_saegering_t4");
        assertEquals(saege + 1, Versorgung.SAEGEWERK.sum());
        // mitte gives the district class at the sawmill lot's centre cell.
        assertTrue(List.of(Flaechen.INDUSTRIE, Flaechen.LAND).contains(mitte(town, saegewerk)));
        V5TownPlan.Lot wasserwerk = lot(town, "wasserwerk_t2");
        assertEquals(umgezogen + 1, Versorgung.WASSERWERK_UMGEZOGEN.sum());
        assertTrue(List.of(Flaechen.VORSTADT, Flaechen.VILLEN, Flaechen.LAND).contains(mitte(town, wasserwerk)),
                "waterworks district " + mitte(town, wasserwerk));
    }

    /**
     * Matches on the end of the building id, so the namespace prefix is ignored. If several lots
     * match, the first one is used.
     */
    private static V5TownPlan.Lot lot(V6Town town, String id) {
        return town.plan().lots().stream().filter(l -> l.buildingId().endsWith(id)).findFirst()
                .orElseThrow(() -> new AssertionError("no lot of " + id));
    }

    private static byte mitte(V6Town town, V5TownPlan.Lot lot) {
        // Uses the same x + z * W layout as district and integer halves. For example, a lot 20
        // wide at x0 100 reads column 110.
        return town.district[lot.x0() + lot.w() / 2 + (lot.z0() + lot.h() / 2) * town.W];
    }

    /** The town's sewer writer digs only under the building mask (inside the outline, 8 blocks from its edge). */
    @Test
    void kanalNurUnterDerBaumaske() {
        // The reference mask is built here from the shared plan. MASKEN is read after this call,
        // so the increase checked below comes only from building the writer.
        boolean[] maske = Kanal.maske(plan);
        long masken = Kanal.MASKEN.sum();
        V5SewerWriter kanal = Stadt.mitWelt(true, () -> V5Sewers.of(List.of(
                new V5SurfacePlan("capital_test", DtcBiomeRole.PINE_FOREST, 64, 0, 0, plan))).writers().get(0));
        assertTrue(Kanal.MASKEN.sum() > masken, "mask built for the writer");
        assertTrue(kanal.chunkCount() > 0);
        // Only whole 16-block chunks are checked, so there are 512 / 16 = 32 chunks per axis. A
        // chunk the sewer reaches passes if at least one of its cells is masked.
        for (int cz = 0; cz < stadt.H / 16; cz++) {
            for (int cx = 0; cx < stadt.W / 16; cx++) {
                if (kanal.reachesChunk(cx, cz)) {
                    assertTrue(maskiert(maske, stadt.W, cx, cz), "sewer in chunk " + cx + "," + cz + " outside the mask");
                }
            }
        }
    }

    /**
     * Returns true if any of the chunk's 256 cells is set in the mask. cx and cz must lie inside
     * the grid.
     */
    private static boolean maskiert(boolean[] maske, int breite, int cx, int cz) {
        for (int z = cz * 16; z < cz * 16 + 16; z++) {
            for (int x = cx * 16; x < cx * 16 + 16; x++) {
                if (maske[x + z * breite]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The fast grid morphology answers the planner's calls: distances as the exact transform gives them, dilation
     * and erosion over every cell centre within the radius (with its 0.2 slack) of a set or cleared cell.
     */
    @Test
    void schnelleMorphologie() {
        // frei is the complement of ground, and it is the set that distanceTo is given.
        boolean[] frei = new boolean[stadt.ground.length];
        for (int i = 0; i < frei.length; i++) {
            frei[i] = !stadt.ground[i];
        }
        int w = stadt.W;
        int h = stadt.H;
        // Each of the three calls made under the new look adds one to Morph.SCHNELL, hence the
        // expected increase of 3.
        long vorher = Morph.SCHNELL.sum();
        boolean[] dilatiert = Stadt.mitWelt(true, () -> V5Grid.dilate(stadt.ground, w, h, 3));
        boolean[] erodiert = Stadt.mitWelt(true, () -> V5Grid.erode(stadt.ground, w, h, 3));
        double[] abstand = Stadt.mitWelt(true, () -> V5Grid.distanceTo(frei, w, h));
        assertEquals(vorher + 3, Morph.SCHNELL.sum(), "answered by the fast morphology");
        // The same call with the new look off gives the planner's own transform, which serves as
        // the reference. Values must agree within 1e-9.
        assertArrayEquals(Stadt.mitWelt(false, () -> V5Grid.distanceTo(frei, w, h)), abstand, 1e-9);
        for (int z = 0; z < h; z++) {
            for (int x = 0; x < w; x++) {
                int i = x + z * w;
                // Dilation is true where some ground cell lies within the radius, and erosion is
                // true where no off-ground cell does. Cells outside the grid count as neither, so
                // erosion at the border only looks inward.
                assertEquals(nahe(stadt.ground, w, h, x, z, true), dilatiert[i], "dilated at " + x + "," + z);
                assertEquals(!nahe(stadt.ground, w, h, x, z, false), erodiert[i], "eroded at " + x + "," + z);
            }
        }
    }

    /** A cell whose value is the given one lies within 3.2 blocks (centre to centre) of (x, z). */
    private static boolean nahe(boolean[] feld, int w, int h, int x, int z, boolean wert) {
        // The radius is the call's 3 plus the 0.2 slack. With integer offsets, dx 3 and dz 1 give
        // 10, which is at most 10.24 and counts; dx 3 and dz 2 give 13, which does not.
        for (int dz = -3; dz <= 3; dz++) {
            for (int dx = -3; dx <= 3; dx++) {
                int nx = x + dx;
                int nz = z + dz;
                if (nx >= 0 && nz >= 0 && nx < w && nz < h && feld[nx + nz * w] == wert
                        && dx * dx + dz * dz <= 3.2 * 3.2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The house checker looks at every plot of the town's fillers before and after it is committed. */
    @Test
    void hauspruefungJeGrundstueck() throws Exception {
        BuiltInRegistries.bootStrap();
        // Files that exist before the run are removed from the later listing, so dumps left by
        // other tests in the same directory are ignored.
        List<Path> vorher = dumps();
        Stadt.mitWelt(true, () -> {
            // fillers() is called for its side effect: the house checker writes one gzip dump
            // while the plots are filled.
            new V5Decor(new V5SurfacePlan("capital_test", DtcBiomeRole.PINE_FOREST, 64, 0, 0, plan), 1234L).fillers();
            return null;
        });
        List<Path> neu = new ArrayList<>(dumps());
        neu.removeAll(vorher);
        assertEquals(1, neu.size(), "one dump for the town");
        int vor = 0;
        int nach = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(Files.newInputStream(neu.get(0))), StandardCharsets.UTF_8))) {
            // Lines are counted by the literal JSON fragments for the phases vor and nach. A line
            // holding both fragments would count toward both.
            for (String zeile = in.readLine(); zeile != null; zeile = in.readLine()) {
                vor += zeile.contains("\"phase\":\"vor\"") ? 1 : 0;
                nach += zeile.contains("\"phase\":\"nach\"") ? 1 : 0;
            }
        }
        // Expects one vor record and one nach record for each filler of the shared plan.
        assertEquals(plan.fillers().size(), vor);
        assertEquals(plan.fillers().size(), nach);
    }

    /** The house the house generator builds on a farmstead plot is reported to the checker with its storeys and rooms. */
    @Test
    void hausberichtJeHof() throws Exception {
        BuiltInRegistries.bootStrap();
        // A 64 x 64 plan with a single bauernhof filler (8, 8, 48, 32, side N) and every other
        // list empty.
        V5TownPlan hof = new V5TownPlan("hof_test", 64, 64, List.of(),
                List.of(new V5TownPlan.Filler("bauernhof", 8, 8, 48, 32, V5TownPlan.Side.N)), List.of(), List.of(),
                List.of(), null, List.of());
        List<Path> vorher = dumps();
        Stadt.mitWelt(true, () -> {
            new V5Decor(new V5SurfacePlan("hof_test", DtcBiomeRole.PINE_FOREST, 64, 0, 0, hof), 99L).fillers();
            return null;
        });
        List<Path> neu = new ArrayList<>(dumps());
        neu.removeAll(vorher);
        assertEquals(1, neu.size(), "one dump for the town");
        String vor;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(Files.newInputStream(neu.get(0))), StandardCharsets.UTF_8))) {
            // With only one filler, the first vor record belongs to the farmstead plot.
            // orElseThrow fails the test if there is none.
            vor = in.lines().filter(zeile -> zeile.contains("\"phase\":\"vor\"")).findFirst().orElseThrow();
        }
        assertTrue(vor.contains("\"art\":\"bauernhof\""), vor.substring(0, 120));
        int haeuser = vor.indexOf("\"haeuser\":[{");
        assertTrue(haeuser > 0, "house reported");
        // Both searches start at the haeuser array, so etagen and raeume must appear after it in
        // the record. indexOf returns -1 when a key is absent.
        assertTrue(vor.indexOf("\"etagen\":", haeuser) > 0 && vor.indexOf("\"raeume\":[", haeuser) > 0);
    }

    private static List<Path> dumps() throws Exception {
        // DUMPS is not created in advance, so the directory may be missing until the checker
        // writes its first dump. An empty list stands for that case.
        if (!Files.isDirectory(Stadt.DUMPS)) {
            return List.of();
        }
        // Files.list holds an open directory stream. toList reads it completely before
        // try-with-resources closes it.
        try (Stream<Path> dateien = Files.list(Stadt.DUMPS)) {
            return dateien.toList();
        }
    }
}
