/*
 * Saves and loads a corridor network as one gzip-compressed binary record under the world's data
 * directory. save writes through write to a sibling temporary file and then moves it over the
 * target, atomically where the file system allows, so a reader then sees either the old plan or
 * the new one. load goes through read, which checks the magic number and version, bounds every
 * count and rebuilds the network through the normal constructors, so their checks apply to loaded
 * data too. write and read must handle fields in the same order: seed, corridors with their
 * samples, settlements, then scanned cells.
 */
package com.ixnovik.roadnetwork.corridor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Keeps the corridor network of a world in {@code <world>/data/b7_roads_corridors.dat}: a gzip
 * stream with a magic number and version, written to a temporary file and moved into place.
 */
public final class CorridorPlanStore {
    static final String FILE_NAME = "b7_roads_corridors.dat";
    private static final int MAGIC = 0x42375243; // "B7RC"
    private static final int VERSION = 1;
    /** Upper bounds that keep a damaged file from allocating without end. */
    private static final int MAX_CORRIDORS = 1 << 16;
    private static final int MAX_SAMPLES = 1 << 20;
    private static final int MAX_SETTLEMENTS = 1 << 16;
    private static final int MAX_CELLS = 1 << 22;

    private final Path path;

    public CorridorPlanStore(Path dataDirectory) {
        // The path is fixed at construction; the directory is created only on save.
        this.path = Objects.requireNonNull(dataDirectory, "data directory").resolve(FILE_NAME);
    }

    public Path path() {
        return path;
    }

    /** The stored network; empty when no file exists. */
    public Optional<CorridorNetwork> load() throws IOException {
        // Only a missing file counts as no plan; a file that cannot be read or decoded passes its
        // IOException to the caller.
        try (InputStream raw = Files.newInputStream(path)) {
            return Optional.of(read(new BufferedInputStream(raw)));
        } catch (NoSuchFileException absent) {
            return Optional.empty();
        }
    }

    public void save(CorridorNetwork network) throws IOException {
        Objects.requireNonNull(network, "network");
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temporary file sits beside the target so the final move stays in one directory; a
        // leftover temporary is truncated and overwritten by the next save.
        Path temporary = path.resolveSibling(FILE_NAME + ".tmp");
        try (OutputStream raw = Files.newOutputStream(temporary)) {
            write(network, new BufferedOutputStream(raw));
        }
        // When the file system refuses an atomic move, a plain replacing move is used instead.
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void write(CorridorNetwork network, OutputStream target) throws IOException {
        // The streams are finished but not closed, which leaves target open for the caller; save
        // closes it through its try block.
        GZIPOutputStream gzip = new GZIPOutputStream(target);
        DataOutputStream out = new DataOutputStream(gzip);
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeLong(network.worldSeed());
        out.writeInt(network.corridors().size());
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            // writeUTF uses modified UTF-8 and throws for a string whose encoding exceeds 65535
            // bytes, so ids and roles are limited to that length.
            out.writeUTF(corridor.id());
            out.writeUTF(corridor.fromCityId());
            out.writeUTF(corridor.toCityId());
            out.writeDouble(corridor.halfWidthBlocks());
            out.writeInt(corridor.samples().size());
            for (CorridorNetwork.Sample sample : corridor.samples()) {
                out.writeDouble(sample.x());
                out.writeDouble(sample.z());
                out.writeInt(sample.halfY());
                // The kind is stored as its ordinal in one byte, so the order of the Kind
                // constants is part of the format.
                out.writeByte(sample.kind().ordinal());
            }
        }
        List<CorridorNetwork.Settlement> settlements = network.settlements();
        out.writeInt(settlements.size());
        for (CorridorNetwork.Settlement settlement : settlements) {
            out.writeUTF(settlement.cityId());
            out.writeUTF(settlement.biomeRole());
            out.writeInt(settlement.x());
            out.writeInt(settlement.z());
            out.writeInt(settlement.groundY());
        }
        // Cells come out of the network in ascending key order.
        out.writeInt(network.scannedCells().size());
        for (long cell : network.scannedCells()) {
            out.writeLong(cell);
        }
        out.flush();
        // finish writes the gzip trailer; without it the data would not form a complete gzip
        // stream.
        gzip.finish();
        target.flush();
    }

    static CorridorNetwork read(InputStream source) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(source));
        // A wrong magic number or version stops the read before any count is trusted.
        if (in.readInt() != MAGIC) {
            throw new IOException("not a corridor network file");
        }
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("unsupported corridor network version " + version);
        }
        long seed = in.readLong();
        // Counts are bounded before they size any list, so a damaged count fails with an
        // IOException instead of causing a huge allocation.
        int corridorCount = bounded(in.readInt(), MAX_CORRIDORS, "corridors");
        CorridorNetwork.Kind[] kinds = CorridorNetwork.Kind.values();
        List<CorridorNetwork.Corridor> corridors = new ArrayList<>(corridorCount);
        for (int c = 0; c < corridorCount; c++) {
            String id = in.readUTF();
            String from = in.readUTF();
            String to = in.readUTF();
            double halfWidth = in.readDouble();
            int sampleCount = bounded(in.readInt(), MAX_SAMPLES, "samples");
            List<CorridorNetwork.Sample> samples = new ArrayList<>(sampleCount);
            for (int s = 0; s < sampleCount; s++) {
                double x = in.readDouble();
                double z = in.readDouble();
                int halfY = in.readInt();
                int kind = in.readUnsignedByte();
                // An ordinal past the Kind constants means a damaged file; readUnsignedByte
                // already keeps the value within 0 to 255.
                if (kind >= kinds.length) {
                    throw new IOException("unknown sample kind " + kind);
                }
                samples.add(new CorridorNetwork.Sample(x, z, halfY, kinds[kind]));
            }
            // The corridor and sample constructors validate again here; a corridor with fewer than
            // two samples, no width or a non-finite coordinate fails with
            // IllegalArgumentException, not IOException.
            corridors.add(new CorridorNetwork.Corridor(id, from, to, halfWidth, samples));
        }
        int settlementCount = bounded(in.readInt(), MAX_SETTLEMENTS, "settlements");
        List<CorridorNetwork.Settlement> settlements = new ArrayList<>(settlementCount);
        for (int s = 0; s < settlementCount; s++) {
            // Arguments are evaluated left to right, which matches the write order of id, role, x,
            // z and ground height.
            settlements.add(new CorridorNetwork.Settlement(in.readUTF(), in.readUTF(), in.readInt(),
                    in.readInt(), in.readInt()));
        }
        int cellCount = bounded(in.readInt(), MAX_CELLS, "cells");
        Set<Long> cells = new TreeSet<>();
        for (int i = 0; i < cellCount; i++) {
            cells.add(in.readLong());
        }
        // The network constructor rejects duplicate corridor ids, and a repeated settlement id
        // keeps its first record.
        return new CorridorNetwork(seed, corridors, settlements, cells);
    }

    private static int bounded(int count, int max, String what) throws IOException {
        // Negative counts are rejected along with those over the limit.
        if (count < 0 || count > max) {
            throw new IOException("corrupt corridor network: " + count + " " + what);
        }
        return count;
    }
}
