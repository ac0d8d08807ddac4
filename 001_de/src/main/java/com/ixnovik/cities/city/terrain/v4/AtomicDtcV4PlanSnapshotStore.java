/*
 * Persists one plan snapshot per world and writes it only once. publishNew encodes through
 * DtcV4PlanSnapshotCodec and writes a temporary file beside the target. It then flushes that file,
 * verifies it by reading it back and decoding, and moves it atomically into place. load reads the
 * file with the same size bound and decodes it. Both methods are synchronized on the store, and
 * failures are rethrown as DtcV4PlanPersistenceException.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * The world's one V4 plan snapshot file, {@code data/b7_cities/v4_capital_plan.dat}. It is written
 * once, atomically, and never replaced; reads are bounded and never follow links.
 */
public final class AtomicDtcV4PlanSnapshotStore {
    /** Upper bound of the compressed file. */
    private static final int MAX_FILE_BYTES = 32 * 1024 * 1024;

    private final Path directory;
    private final Path path;

    public AtomicDtcV4PlanSnapshotStore(MinecraftServer server) {
        this(Port211.dataPath(Objects.requireNonNull(server, "server")));
    }

    /**
     * Takes the data directory directly; the snapshot lives at b7_cities/v4_capital_plan.dat under
     * it.
     */
    AtomicDtcV4PlanSnapshotStore(Path dataDirectory) {
        this.directory = dataDirectory.resolve("b7_cities");
        this.path = directory.resolve("v4_capital_plan.dat");
    }

    public Path path() {
        return path;
    }

    /** The stored snapshot, or empty when none was ever published. */
    public synchronized Optional<DtcV4PlanSnapshotCodec.Snapshot> load() {
        BasicFileAttributes attributes;
        try {
            // Reading attributes without following links makes a symbolic link report itself as a
            // link, so load rejects it instead of reading its target.
            attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            // A missing file means nothing was published, which is not an error.
            return Optional.empty();
        } catch (IOException e) {
            throw new DtcV4PlanPersistenceException("Cannot inspect V4 plan snapshot " + path, e);
        }
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot path is not a regular file: " + path);
        }
        return Optional.of(DtcV4PlanSnapshotCodec.decode(readBounded(path)));
    }

    /** Publishes the first snapshot of this world; an existing snapshot is never replaced. */
    public synchronized void publishNew(DtcV4PlanSnapshotCodec.Snapshot snapshot) {
        byte[] encoded = DtcV4PlanSnapshotCodec.encode(snapshot);
        // The size is checked before touching the disk, so an oversized snapshot leaves no pending
        // file behind.
        if (encoded.length > MAX_FILE_BYTES) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot exceeds its size bound");
        }
        // With links not followed, even a dangling link at the path counts as existing and blocks
        // publishing.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot already exists: " + path);
        }
        Path temporary = null;
        try {
            Files.createDirectories(directory);
            // The temporary file is created in the target directory, so the final move stays
            // within one filesystem.
            temporary = Files.createTempFile(directory, ".pending-", ".tmp");
            try (OutputStream output = Files.newOutputStream(temporary,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS)) {
                output.write(encoded);
            }
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                // Data and metadata are forced to storage before the move, so a crash cannot
                // publish a file whose contents never reached disk.
                channel.force(true);
            }
            // The temporary file must read back to the same bytes and decode before it is published.
            if (!Arrays.equals(encoded, readBounded(temporary))) {
                throw new DtcV4PlanPersistenceException("V4 plan snapshot failed read-back");
            }
            DtcV4PlanSnapshotCodec.decode(encoded);
            Files.move(temporary, path, StandardCopyOption.ATOMIC_MOVE);
            // Clearing the reference tells the finally block that the file is now the published
            // snapshot and must not be deleted.
            temporary = null;
        } catch (AtomicMoveNotSupportedException e) {
            throw new DtcV4PlanPersistenceException("Filesystem cannot atomically publish " + path, e);
        } catch (IOException e) {
            throw new DtcV4PlanPersistenceException("Cannot publish V4 plan snapshot " + path, e);
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // The pending file is left behind; it is never read.
                }
            }
        }
    }

    private static byte[] readBounded(Path file) {
        try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte past the 33,554,432-byte bound detects oversize without reading the
            // whole file. A file of exactly that size passes; one more byte fails.
            byte[] bytes = input.readNBytes(MAX_FILE_BYTES + 1);
            if (bytes.length > MAX_FILE_BYTES) {
                throw new DtcV4PlanPersistenceException("V4 plan snapshot exceeds its size bound: " + file);
            }
            return bytes;
        } catch (IOException e) {
            throw new DtcV4PlanPersistenceException("Cannot read V4 plan snapshot " + file, e);
        }
    }
}
