/*
 * Runs the terrain and settlement code of the other mods with this mod's mixins applied and checks
 * two effects. Each call goes through Stadt.mitWelt with true, the same entry as in world
 * generation. The first test checks a road embankment on low ground: one block under the road in
 * the paved band, and a bed that follows the ground farther out. The second projects an additional
 * city onto ground at 40 and checks that its edge ring stays between 40 and the city's 70 and is
 * not mirror-even north and south.
 */
package de.calsator.stadtbild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.OptionalInt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs this mod does in the terrain and settlement code of the other mods: asked as the world generator asks. */
class GelaendeTest {
    /** A straight earthwork road at y 60 along z = 0, 4 blocks to each side paved, blending over 8 more. */
    private static final List<DtcV4RoadCorridorContract.Piece> STRASSE = List.of(new DtcV4RoadCorridorContract.Piece(
            0, 0, 60, 100, 0, 60, DtcV4RoadCorridorContract.Kind.EARTHWORK, 4.0, 8));

    @BeforeAll
    static void mixins() {
        // Mixins are applied once, before any test class touches the patched code.
        Stadt.mitMixins();
    }

    /**
     * A road embankment follows the terrain toward the end of its band (the fixed fill slope of 0.6 alone would
     * leave a 4-block step there); under the road the bed lies one block below it.
     */
    @Test
    void boeschungGehtInsGelaende() {
        OptionalInt bett = Stadt.mitWelt(true, () -> DtcV4RoadCorridorContract.targetGroundY(STRASSE, 50, 2, 40));
        // The point lies 2 blocks off the road's centre line, inside the 4-block paved half-width,
        // so the bed is at 59, one below the road at 60.
        assertEquals(OptionalInt.of(59), bett);
        // 7 blocks from the road edge, 20 blocks below the road: the slope alone allows 4.2 blocks of fill.
        int mitBoeschung = Stadt.mitWelt(true, () -> DtcV4RoadCorridorContract.targetGroundY(STRASSE, 50, 11, 40))
                .orElseThrow();
        // The fixed slope would give ceil(60 − 0.6 × 7) = ceil(55.8) = 56, so a value below 56
        // shows the embankment following the ground; above 40 shows it has not reached the ground
        // yet.
        assertTrue(mitBoeschung < Math.ceil(60 - 0.6 * 7) && mitBoeschung > 40, "embankment " + mitBoeschung);
    }

    /**
     * An additional city's edge ring runs from the natural ground to the city's ground with a noisy, uneven edge:
     * columns at the same distance north and south of the city differ, and all lie between the two heights.
     */
    @Test
    void zusatzstadtRandUneben() {
        // Two chunks with a street through both, leaving the city east and west.
        Set<CityChunk> chunks = Set.of(new CityChunk(0, 0), new CityChunk(1, 0));
        // Chunks (0,0) and (1,0) cover block x 0 to 31 and z 0 to 15; the ground function passed
        // below puts the natural ground at 40.
        NaturalSettlementLayout stadt = new NaturalSettlementLayout(1, 42L, "katalog", "regeln", "dorf_1",
                DtcBiomeRole.PINE_FOREST, NaturalCitySize.SMALL, 16, 8, 16, 70, 0, 0,
                new CityShape(CitySizeClass.SMALL, 2, 1, chunks), chunks, Set.of(), Set.of(), Set.of(), Set.of(),
                List.of());
        // The counter is static, so the test compares it with its value before the projection and
        // not with zero.
        long spalten = Rand.ZUSATZ_SPALTEN.sum();
        DtcV4AdditionalCityTerrainPlan plan = Stadt.mitWelt(true,
                () -> DtcV4AdditionalCityTerrainPlan.project(List.of(stadt), (x, z) -> 40));
        assertTrue(Rand.ZUSATZ_SPALTEN.sum() > spalten, "ring columns blended by the edge");
        Map<Long, Integer> hoehe = new HashMap<>();
        for (DtcV4AdditionalCityTerrainPlan.PlannedColumn spalte : plan.plannedColumns()) {
            assertTrue(spalte.targetGroundY() >= 40 && spalte.targetGroundY() <= 70, "height " + spalte);
            // Key: x in the high 32 bits, z masked to the low 32 bits, so negative z values do not
            // spill into x.
            hoehe.put(((long) spalte.blockX() << 32) ^ (spalte.blockZ() & 0xFFFFFFFFL), spalte.targetGroundY());
        }
        int ungleich = 0;
        // North and south of the two chunks, at the same distance from them.
        for (long x = 4; x < 28; x++) {
            for (int abstand = 1; abstand < 32; abstand++) {
                // z −abstand and z 15 + abstand lie at equal distance north and south of the
                // city's z range 0 to 15; every such column is expected in the plan.
                Integer nord = hoehe.get((x << 32) ^ (-abstand & 0xFFFFFFFFL));
                Integer sued = hoehe.get((x << 32) ^ (15 + abstand));
                if (!nord.equals(sued)) {
                    ungleich++;
                }
            }
        }
        // A blend by distance alone would give equal heights for every pair, so at least one
        // unequal pair shows the noisy edge.
        assertTrue(ungleich > 0, "the edge is as even as a plain blend");
    }
}
