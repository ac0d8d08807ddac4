/*
 * Checks the write-once journal of writer obstructions. Each entry is filed at an address derived
 * from a seed and two roots. The first entry at an address is kept, and later writes to that
 * address never replace it. A stored entry is only returned if its bytes still match its stored
 * root and it belongs to the address it is read from. Every entry built here shares one marker for
 * chunk (2, -1), so only the obstruction's x varies.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The write-once journal of writer obstructions in the world save. */
class WriterObstructionJournalTest {
    @TempDir
    Path data;

    /**
     * Hashes of different single bytes give distinct, well-formed roots.
     */
    private static String root(int n) {
        return CanonicalSha256.of(new byte[]{(byte) n});
    }

    /**
     * Chunk (2, -1) spans x 32..47 and z -16..-1. The obstruction's z of -5 always fits, so x
     * decides: 33 and 40 are inside, 16 is not.
     */
    private static RoadWriterObstructionJournal.Entry entry(int x, CurrentChunkOwnershipEvidenceGate.ForeignOverlap foreign) {
        DeferredCurrentChunkMarkerCodec.Marker marker = new DeferredCurrentChunkMarkerCodec.Marker(
                "minecraft:overworld", 2, -1, root(1), root(2), root(3), root(4));
        return new RoadWriterObstructionJournal.Entry(99L, root(5), root(6), marker,
                new CurrentChunkWriteExecutor.OwnershipObstruction(x, 70, -5, true,
                        CurrentChunkOwnershipEvidenceGate.CitiesOwnership.NONE,
                        CurrentChunkOwnershipEvidenceGate.Protection.NONE, foreign));
    }

    @Test
    void theFirstEntryOfAnAddressStays() throws IOException {
        RoadWriterObstructionJournal.Entry first = entry(33, CurrentChunkOwnershipEvidenceGate.ForeignOverlap.PRESENT);
        assertTrue(RoadWriterObstructionJournal.writeOnce(data, first));
        // The address is the seed 99 with root(1) and root(5), the same values the entry's marker
        // and fields carry.
        Path file = RoadWriterObstructionJournal.target(data, 99L, root(1), root(5));
        byte[] written = Files.readAllBytes(file);

        // A later obstruction at the same address is answered by the entry already there.
        RoadWriterObstructionJournal.Entry later = entry(40, CurrentChunkOwnershipEvidenceGate.ForeignOverlap.UNKNOWN);
        // writeOnce also returns true when a different entry already fills the address; the
        // unchanged bytes show nothing was rewritten.
        assertTrue(RoadWriterObstructionJournal.writeOnce(data, later));
        assertArrayEquals(written, Files.readAllBytes(file));
        assertEquals(Optional.of(first), RoadWriterObstructionJournal.readExact(data, 99L, root(1), root(5)));
        // Another seed is another address, with nothing written yet.
        assertEquals(Optional.empty(), RoadWriterObstructionJournal.readExact(data, 98L, root(1), root(5)));
    }

    @Test
    void aChangedOrMisplacedEntryIsNotTrusted() throws IOException {
        RoadWriterObstructionJournal.Entry entry = entry(33, CurrentChunkOwnershipEvidenceGate.ForeignOverlap.PRESENT);
        assertTrue(RoadWriterObstructionJournal.writeOnce(data, entry));
        Path file = RoadWriterObstructionJournal.target(data, 99L, root(1), root(5));
        byte[] bytes = Files.readAllBytes(file);

        // y 70 turned into 71 (the low byte of y, before z, the flag, the kind, three facets and the root):
        // the stored root no longer matches.
        byte[] changed = bytes.clone();
        // Counted back from the end, the layout is a 64-byte root, five one-byte fields and z's 4
        // bytes. The byte before them is y's low byte, and flipping bit 0 turns 70 into 71.
        changed[changed.length - 64 - 5 - 4 - 1] ^= 1;
        Files.write(file, changed);
        assertThrows(IOException.class, () -> RoadWriterObstructionJournal.readExact(data, 99L, root(1), root(5)));
        // A damaged file blocks its address: writeOnce throws instead of overwriting it.
        assertThrows(IOException.class, () -> RoadWriterObstructionJournal.writeOnce(data, entry));

        // A valid entry copied under another address's name is not that address's entry.
        Files.write(file, bytes);
        Path elsewhere = RoadWriterObstructionJournal.target(data, 7L, root(1), root(5));
        Files.write(elsewhere, bytes);
        // The entry's own seed is 99, so under seed 7 it is not returned; the read yields empty
        // instead of an error.
        assertEquals(Optional.empty(), RoadWriterObstructionJournal.readExact(data, 7L, root(1), root(5)));
        // The address is occupied by an entry that does not belong to it, so writeOnce reports
        // false and leaves the file as it is.
        assertFalse(RoadWriterObstructionJournal.writeOnce(data, new RoadWriterObstructionJournal.Entry(7L, root(5),
                root(6), entry.marker(), entry.obstruction())));
    }

    @Test
    void anObstructionOutsideItsChunkIsNoEntry() {
        assertThrows(IllegalArgumentException.class,
                () -> entry(16, CurrentChunkOwnershipEvidenceGate.ForeignOverlap.PRESENT));
    }
}
