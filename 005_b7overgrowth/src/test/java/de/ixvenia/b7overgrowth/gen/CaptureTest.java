/*
 * Checks Capture's contract: records for one chunk on one thread merge into a single capture, a
 * record for another chunk replaces it, and take hands the capture on once, only for the matching
 * chunk and only on the thread that recorded it.
 */
package de.ixvenia.b7overgrowth.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.ixvenia.b7overgrowth.Pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the city's vegetation and litter passes hand on per chunk, kept per thread until the chunk's pass takes it. */
class CaptureTest {
    @BeforeAll
    static void load() {
        Pack.load();
    }

    /**
     * A capture stays with its thread after a test ends, so each test ends with a clear.
     */
    @AfterEach
    void clear() {
        Capture.clear();
    }

    /**
     * A sidewalk street write at the given point, which is enough for Capture to store and
     * compare.
     */
    static V4PineCitySurfacePlan.SurfaceWrite walk(int x, int y, int z) {
        return new V4PineCitySurfacePlan.SurfaceWrite(new CityBlockPoint(x, y, z), Blocks.f_50222_.m_49966_(),
                V4PineCitySurfacePlan.V4SurfaceKind.STREET, V4PineCitySurfacePlan.Layer.SURFACE,
                V4PineCitySurfacePlan.GroundRole.FIXED, V4CityRoadPalette.SurfaceRole.SIDEWALK, "town/street");
    }

    @Test
    void theMainPassAndItsInfillGatherIntoOneCaptureThatTheChunksPassTakesOnce() {
        var chunk = new DtcV4CatalogTemplatePlan.ChunkKey(3, -2);
        List<V4PineCitySurfacePlan.SurfaceWrite> main = List.of(walk(48, 70, -32));
        List<V4PineCitySurfacePlan.SurfaceWrite> infill = List.of(walk(49, 70, -32));
        // Three records for chunk (3, -2): the first sets the role; the second passes the same
        // main list again with no role and a litter-free set; the third adds the infill list and
        // the infill flag.
        Capture.record(chunk, DtcBiomeRole.SNOW, main, List.of(), List.of(), null, false);
        Capture.record(chunk, null, main, null, null, Set.of(7L), false);
        Capture.record(chunk, null, infill, null, null, null, true);
        Capture c = Capture.take(3, -2);
        assertEquals(DtcBiomeRole.SNOW, c.role, "a record without role keeps the one before");
        // main arrives twice yet appears once, followed by the infill write.
        assertEquals(List.of(main.get(0), infill.get(0)), c.surface, "the same list is merged once");
        assertEquals(Set.of(7L), c.litterFree);
        assertTrue(c.infill);
        // A successful take removes the capture.
        assertNull(Capture.take(3, -2), "taken once");
    }

    @Test
    void aRecordForAnotherChunkReplacesTheCaptureAndAStaleOneIsNeverHandedOn() {
        Capture.record(new DtcV4CatalogTemplatePlan.ChunkKey(0, 0), DtcBiomeRole.DESERT,
                new ArrayList<>(List.of(walk(1, 64, 1))), null, null, null, true);
        // The record for the second chunk starts over, so the desert role, the first surface and
        // the infill flag are all gone.
        Capture.record(new DtcV4CatalogTemplatePlan.ChunkKey(1, 0), DtcBiomeRole.SNOW, null, null, null, null, false);
        Capture c = Capture.take(1, 0);
        assertSame(DtcBiomeRole.SNOW, c.role);
        assertTrue(c.surface.isEmpty());
        assertEquals(false, c.infill);

        Capture.record(new DtcV4CatalogTemplatePlan.ChunkKey(5, 5), DtcBiomeRole.SNOW, null, null, null, null, false);
        // A take for the wrong chunk returns null and also drops the capture, so the later take
        // for (5, 5) finds nothing.
        assertNull(Capture.take(6, 5), "another chunk's capture");
        assertNull(Capture.take(5, 5), "the mismatched take cleared it");
    }

    @Test
    void eachThreadKeepsItsOwnCapture() throws Exception {
        Capture.record(new DtcV4CatalogTemplatePlan.ChunkKey(2, 2), DtcBiomeRole.SNOW, null, null, null, null, false);
        Capture[] other = new Capture[1];
        // The other thread sees no capture, while the recording thread still takes its own.
        Thread t = new Thread(() -> other[0] = Capture.take(2, 2));
        t.start();
        t.join();
        assertNull(other[0]);
        assertEquals(DtcBiomeRole.SNOW, Capture.take(2, 2).role);
    }
}
