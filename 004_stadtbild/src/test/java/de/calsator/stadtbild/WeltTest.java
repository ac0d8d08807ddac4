/*
 * Checks two static helpers of Welt against files written into a fresh temporary folder.
 * Welt.revision reads a number from a mark file, and Welt.hatChunks decides from region and
 * catalog files whether a world already holds chunks. Each test writes files, calls the helper and
 * compares the result, and the folder is new per test, so nothing carries over between them.
 */
package de.calsator.stadtbild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the world mark: how its revision is read and when a world without one counts as existing. */
class WeltTest {
    /**
     * JUnit fills this with a new empty directory before each test, and both tests use it as the
     * world root.
     */
    @TempDir
    Path welt;

    /** The first revision= line counts, spaces trimmed; a mark without a readable number is revision 1. */
    @Test
    void revisionDerMarke() throws Exception {
        Path marke = welt.resolve(Welt.MARKE);
        // The first revision line carries " 5 ", so the expected 5 shows that the spaces are
        // trimmed and that the later revision=9 is ignored.
        Files.writeString(marke, "Block 7\nrevision= 5 \nrevision=9\n");
        assertEquals(5, Welt.revision(marke));
        // The same mark file is overwritten: "zwei" parses as no number, so the fallback of 1
        // applies.
        Files.writeString(marke, "revision=zwei\n");
        assertEquals(1, Welt.revision(marke));
        Files.writeString(marke, "nur Text\n");
        assertEquals(1, Welt.revision(marke));
        // A file that does not exist also gives 1, so the call must not throw for it.
        assertEquals(1, Welt.revision(welt.resolve("fehlt.txt")));
    }

    /** Region files in the three region folders, or a catalog pin up to three levels under data, mark an old world. */
    @Test
    void chunkdateienZeigenEineBestehendeWelt() throws Exception {
        assertFalse(Welt.hatChunks(welt));
        Files.createDirectories(welt.resolve("region/alt"));
        Files.writeString(welt.resolve("region/alt/r.0.0.mca"), "");
        Files.writeString(welt.resolve("region/r.0.0.mcc"), "");
        // Neither file counts: the .mca lies one folder too deep, and the other sits at the right
        // depth but ends in .mcc.
        assertFalse(Welt.hatChunks(welt), "only .mca files directly in a region folder count");
        Files.createDirectories(welt.resolve("data/a/b/c"));
        // data/a/b/c/b7_catalog_pin.dat lies four levels under data and is not accepted, while
        // data/a/b/catalog_pin.json at three levels is.
        Files.writeString(welt.resolve("data/a/b/c/b7_catalog_pin.dat"), "");
        assertFalse(Welt.hatChunks(welt), "a pin four levels down does not count");
        Files.writeString(welt.resolve("data/a/b/catalog_pin.json"), "");
        assertTrue(Welt.hatChunks(welt));

        // A second root shows that a DIM-1/region folder alone is enough, and that a negative
        // coordinate in the file name still matches.
        Path andere = welt.resolve("andere");
        Files.createDirectories(andere.resolve("DIM-1/region"));
        Files.writeString(andere.resolve("DIM-1/region/r.-1.0.mca"), "");
        assertTrue(Welt.hatChunks(andere));
    }
}
