/*
 * Records a single write-once file per world seed, world identity and manifest for a road chunk
 * write blocked by an ownership obstruction, and later reloads it only if the live plan still
 * matches. record first re-checks the level, chunk, plan binding, prepared work and deferred
 * marker, then builds an Entry and hands it to writeOnce, which stores the canonical binary form
 * from encode. reopen finds the file through the same hashed address, decodes it, and re-validates
 * it against the current bundle and chunk archive. All public paths turn exceptions into false or
 * empty results.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port201.J17Lists;
import de.calsator.world.port211.Port211;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Write-once journal of a writer ownership obstruction, addressed by world seed, world identity and manifest. */
final class RoadWriterObstructionJournal {
    /**
     * First int of every encoding; decode reports any other value as a version error.
     */
    private static final int MAGIC = 1380926001;

    /**
     * Bounds both the encoded size in encode and the file size accepted by decode and readExact.
     */
    private static final int MAX_BYTES = 1024;
    /**
     * Split on "/" by directory, which checks or creates each of the three parts in turn.
     */
    private static final String DIRECTORY = "b7_roads/writer_obstructions/v1";

    private RoadWriterObstructionJournal() {
    }

    /**
     * Reports whether a later section of the same source edge and topology root starts on the ray
     * leaving this section's end. The end and outward direction are the last elements of
     * endPositions and outwardDirections, and each candidate is tested by its first end position.
     */
    static boolean continuedBeyond(ConstructionSectionDescriptor descriptor, List<ConstructionSectionDescriptor> sections) {
        RoadPosition end = J17Lists.last(descriptor.endPositions());
        ConstructionSectionDescriptor.EndDirection direction = J17Lists.last(descriptor.outwardDirections());
        for (ConstructionSectionDescriptor candidate : sections) {
            // Earlier or equal ordinals and sections from another edge or topology never count as
            // a continuation.
            if (candidate.sectionOrdinal() <= descriptor.sectionOrdinal()
                    || !candidate.sourceEdgeId().equals(descriptor.sourceEdgeId())
                    || !candidate.fullTopologyRootSha256().equals(descriptor.fullTopologyRootSha256())) {
                continue;
            }
            RoadPosition next = candidate.endPositions().get(0);
            // Differences are widened to long so subtracting far-apart int coordinates cannot
            // overflow before the products below.
            long dx = (long) next.x() - end.x();
            long dz = (long) next.z() - end.z();
            // Collinear with the outward direction and strictly ahead of the end position.
            if (dx * direction.z() - dz * direction.x() == 0L
                    && dx * direction.x() + dz * direction.z() > 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the obstruction is durably journaled or an entry for the same address
     * already reads back. Any failed check, single-section mismatch, non-route kind or thrown
     * exception yields false.
     */
    static boolean record(
            ServerLevel level,
            LevelChunk chunk,
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            CurrentChunkWriteExecutor.OwnershipObstruction obstruction) {
        try {
            if (level == null || chunk == null || obstruction == null
                    || !matches(level, chunk, binding, work, marker)) {
                return false;
            }
            // Only a graph that resolves to exactly one construction section is journaled, since
            // the entry stores that one section root.
            List<ConstructionSectionDescriptor> sections = ConstructionSectionDescriptor.assessGraph(binding.bundle().graph());
            if (sections.size() != 1) {
                return false;
            }
            // The Entry constructor throws if the obstruction lies outside the marker's chunk; the
            // catch below turns that into false.
            Entry entry = new Entry(level.m_7328_(), binding.bundle().manifest().rootSha256(),
                    sections.get(0).rootSha256(), marker, obstruction);
            // Kinds outside routeObstruction's list are not journaled.
            if (!entry.routeObstruction()) {
                return false;
            }
            // The obstruction directory is created here if absent, unlike in reopen.
            return writeOnce(directory(Port211.dataPath(level.m_7654_()), true), entry);
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    /**
     * Reloads the journal entry for the bound manifest and accepts it only if the section root,
     * the marker rebuilt from the archived chunk work, and both archive preflight checks still
     * agree. A missing directory raises NoSuchFileException, which is caught and gives empty.
     */
    static Optional<Entry> reopen(ServerLevel level, RoadRuntimePlanBinding.Binding binding) {
        try {
            // The same server and current-binding checks used by matches are applied before
            // touching disk.
            if (level == null || binding == null || level.m_7654_() == null
                    || !level.m_7654_().m_18695_() || !binding.requireCurrent(level)) {
                return Optional.empty();
            }
            VerifiedRoadPlanBundle bundle = binding.bundle();
            List<ConstructionSectionDescriptor> sections = ConstructionSectionDescriptor.assessGraph(bundle.graph());
            if (sections.size() != 1) {
                return Optional.empty();
            }
            Optional<Entry> loaded = readExact(directory(Port211.dataPath(level.m_7654_()), false), level.m_7328_(),
                    bundle.manifest().worldIdentityRootSha256(), bundle.manifest().rootSha256());
            if (loaded.isEmpty()) {
                return Optional.empty();
            }
            Entry entry = loaded.orElseThrow();
            ChunkKey chunk = new ChunkKey(entry.marker().chunkX(), entry.marker().chunkZ());
            // The chunk named by the stored marker must still be present in the bundle's archive;
            // a null read means the entry cannot be re-validated.
            byte[] bytes = bundle.chunkArchive().readExact(chunk);
            if (bytes == null) {
                return Optional.empty();
            }
            PreparedChunkWorkPackage work = PreparedChunkWorkCodec.decode(bytes, bundle.chunkArchive().planRootSha256(),
                    bundle.manifest().dimension(), chunk);
            // requireCurrent is checked again last, after the decode and preflight work, so a
            // binding that stopped being current meanwhile is refused.
            if (!entry.sectionRootSha256().equals(sections.get(0).rootSha256())
                    || !entry.marker().equals(markerFor(binding, work))
                    || !bundle.archivePreflight().matches(bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())
                    || !bundle.archivePreflight().matchesSlice(work.slice()) || !binding.requireCurrent(level)) {
                return Optional.empty();
            }
            return loaded;
        } catch (IOException | RuntimeException refused) {
            return Optional.empty();
        }
    }

    /**
     * Gate for record: the chunk must belong to this level, the binding must be the one the
     * runtime returns for this chunk, and the work slice, seed, dimension, world identity and
     * marker must agree. The chunk must also carry a pending attachment matching the marker.
     */
    private static boolean matches(
            ServerLevel level,
            LevelChunk chunk,
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (binding == null || work == null || marker == null || chunk.m_62953_() != level
                || level.m_7654_() == null || !level.m_7654_().m_18695_()
                || !binding.requireCurrent(level)) {
            return false;
        }
        VerifiedRoadPlanBundle bundle = binding.bundle();
        ChunkKey pos = new ChunkKey(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        return RoadRuntimePlanBinding.INSTANCE.forChunk(level, pos).orElse(null) == binding
                && pos.equals(work.slice().chunk()) && bundle.manifest().worldSeed() == level.m_7328_()
                && bundle.manifest().dimension().equals(level.m_46472_().m_135782_().toString())
                && bundle.manifest().worldIdentityRootSha256().equals(binding.index().generation().world()
                .worldIdentityRootSha256()) && marker.equals(markerFor(binding, work))
                && bundle.archivePreflight().matches(bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())
                && bundle.archivePreflight().matchesSlice(work.slice())
                && DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level,
                        bundle.archivePreflight(), work.slice(), marker).isPresent();
    }

    /**
     * Builds the marker expected for this binding and work, so callers compare by equality instead
     * of checking each field.
     */
    private static DeferredCurrentChunkMarkerCodec.Marker markerFor(
            RoadRuntimePlanBinding.Binding binding,
            PreparedChunkWorkPackage work) {
        VerifiedRoadPlanBundle bundle = binding.bundle();
        ChunkKey pos = work.slice().chunk();
        return new DeferredCurrentChunkMarkerCodec.Marker(
                bundle.manifest().dimension(), pos.x(), pos.z(),
                bundle.manifest().worldIdentityRootSha256(),
                binding.index().canonicalRootSha256(), bundle.chunkArchive().planRootSha256(),
                work.slice().rootSha256());
    }

    /**
     * Layout: magic, seed, UTF dimension, chunk x and z, six 64-character roots without length
     * prefixes, obstruction x, y, z, the direct-write flag, one byte each for kind and the three
     * facets, then the entry's own root. The result must not exceed MAX_BYTES.
     */
    static byte[] encode(Entry entry) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream(MAX_BYTES);
        try (DataOutputStream out = new DataOutputStream(raw)) {
            out.writeInt(MAGIC);
            out.writeLong(entry.worldSeed());
            out.writeUTF(entry.marker().dimension());
            out.writeInt(entry.marker().chunkX());
            out.writeInt(entry.marker().chunkZ());
            for (String root : List.of(entry.marker().worldIdentityRootSha256(),
                    entry.marker().citiesIndexRootSha256(), entry.marker().roadPlanRootSha256(),
                    entry.marker().chunkSliceRootSha256(), entry.manifestRootSha256(),
                    entry.sectionRootSha256())) {
                // Roots go out as raw ASCII because readRoot reads back a fixed 64 bytes each.
                out.write(root.getBytes(StandardCharsets.US_ASCII));
            }
            CurrentChunkWriteExecutor.OwnershipObstruction o = entry.obstruction();
            out.writeInt(o.x());
            out.writeInt(o.y());
            out.writeInt(o.z());
            out.writeBoolean(o.directWrite());
            // The kind is stored as its plain ordinal, while the facets below use ordinal with 0
            // for null.
            out.writeByte(o.kind().ordinal());
            out.writeByte(ordinal(o.city()));
            out.writeByte(ordinal(o.protection()));
            out.writeByte(ordinal(o.foreign()));
            out.write(entry.rootSha256().getBytes(StandardCharsets.US_ASCII));
        }
        if (raw.size() > MAX_BYTES) {
            throw new IOException("WRITER_OBSTRUCTION_SIZE");
        }
        return raw.toByteArray();
    }

    /**
     * Parses the layout written by encode, then demands canonical form: the trailing root must
     * equal the recomputed rootSha256, no byte may follow, and re-encoding must reproduce the
     * input exactly.
     */
    static Entry decode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IOException("WRITER_OBSTRUCTION_SIZE");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("WRITER_OBSTRUCTION_VERSION");
            }
            long seed = in.readLong();
            // Argument order follows the marker constructor: dimension, chunk x, chunk z, then
            // four roots in the order encode wrote them.
            DeferredCurrentChunkMarkerCodec.Marker marker = new DeferredCurrentChunkMarkerCodec.Marker(
                    in.readUTF(), in.readInt(), in.readInt(), readRoot(in), readRoot(in),
                    readRoot(in), readRoot(in));
            String manifest = readRoot(in);
            String section = readRoot(in);
            int x = in.readInt();
            int y = in.readInt();
            int z = in.readInt();
            boolean direct = in.readBoolean();
            int kind = in.readUnsignedByte();
            CurrentChunkOwnershipEvidenceGate.CitiesOwnership city =
                    enumValue(CurrentChunkOwnershipEvidenceGate.CitiesOwnership.values(), in.readUnsignedByte());
            CurrentChunkOwnershipEvidenceGate.Protection protection =
                    enumValue(CurrentChunkOwnershipEvidenceGate.Protection.values(), in.readUnsignedByte());
            CurrentChunkOwnershipEvidenceGate.ForeignOverlap foreign =
                    enumValue(CurrentChunkOwnershipEvidenceGate.ForeignOverlap.values(), in.readUnsignedByte());
            // The kind byte is range-checked by hand because enumValue's zero-means-null scheme
            // does not apply to it.
            if (kind >= CurrentChunkWriteExecutor.OwnershipObstruction.Kind.values().length) {
                throw new IOException("WRITER_OBSTRUCTION_KIND");
            }
            // The obstruction constructor receives no kind, so the stored kind byte is compared
            // below with the kind the rebuilt obstruction reports.
            Entry entry = new Entry(seed, manifest, section, marker,
                    new CurrentChunkWriteExecutor.OwnershipObstruction(
                            x, y, z, direct, city, protection, foreign));
            if (entry.obstruction().kind() != CurrentChunkWriteExecutor.OwnershipObstruction.Kind.values()[kind]
                    || !entry.rootSha256().equals(readRoot(in)) || in.read() != -1
                    || !Arrays.equals(bytes, encode(entry))) {
                throw new IOException("WRITER_OBSTRUCTION_NON_CANONICAL");
            }
            return entry;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("WRITER_OBSTRUCTION_INVALID", invalid);
        }
    }

    /**
     * Publishes the file at its hashed address without overwriting: the bytes go to a uniquely
     * named temporary file, are forced to disk and read back, then hard-linked to the target.
     * Success also needs the target to read back for this address and
     * TunnelPortalGroupIssuanceStore.syncReceiptForRestart to return true.
     */
    static boolean writeOnce(Path dataRoot, Entry entry) throws IOException {
        Objects.requireNonNull(entry, "entry");
        Path target = target(dataRoot, entry.worldSeed(), entry.marker().worldIdentityRootSha256(),
                entry.manifestRootSha256());
        // An existing file counts as success only if it decodes and its seed, world root and
        // manifest root match the address.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return readExact(dataRoot, entry.worldSeed(), entry.marker().worldIdentityRootSha256(),
                    entry.manifestRootSha256()).isPresent();
        }
        byte[] bytes = encode(entry);
        // The random UUID keeps concurrent writers from sharing a temporary file, and CREATE_NEW
        // fails rather than reuse one.
        Path temp = dataRoot.resolve("." + target.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // A single channel write may not drain the buffer, so it loops until all bytes are
                // written.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.force(true);
            }
            if (!Arrays.equals(Files.readAllBytes(temp), bytes)) {
                return false;
            }
            try {
                // createLink fails instead of replacing an existing target, so the first writer to
                // link wins.
                Files.createLink(target, temp);
            } catch (FileAlreadyExistsException raced) {
                // Equality and directory durability are checked below.
            }
            return readExact(dataRoot, entry.worldSeed(), entry.marker().worldIdentityRootSha256(),
                    entry.manifestRootSha256()).isPresent()
                    && TunnelPortalGroupIssuanceStore.syncReceiptForRestart(target, dataRoot);
        } finally {
            // The temporary name is always removed; after a successful link the target keeps the
            // data.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Returns empty when the root or target is a symbolic link, missing, not a regular file, or
     * larger than MAX_BYTES. Malformed contents throw from decode rather than returning empty.
     */
    static Optional<Entry> readExact(Path dataRoot, long seed, String worldRoot, String manifestRoot)
            throws IOException {
        Path target = target(dataRoot, seed, worldRoot, manifestRoot);
        if (Files.isSymbolicLink(dataRoot) || !Files.isDirectory(dataRoot, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(target)
                || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                || Files.size(target) > MAX_BYTES) {
            return Optional.empty();
        }
        Entry entry = decode(Files.readAllBytes(target));
        // The file name is a hash, so the decoded fields are compared with the requested address.
        return entry.worldSeed() == seed && entry.marker().worldIdentityRootSha256().equals(worldRoot)
                && entry.manifestRootSha256().equals(manifestRoot)
                ? Optional.of(entry) : Optional.empty();
    }

    /**
     * The address hashes seed, world root and manifest root only, so different sections under one
     * manifest share a single file.
     */
    static Path target(Path dataRoot, long seed, String worldRoot, String manifestRoot) {
        if (!CanonicalSha256.isSha256(worldRoot) || !CanonicalSha256.isSha256(manifestRoot)) {
            throw new IllegalArgumentException("INVALID_WRITER_OBSTRUCTION_ADDRESS");
        }
        return dataRoot.resolve(new CanonicalSha256("dtc-road-network:writer-obstruction-address:v1")
                .put(seed).put(worldRoot).put(manifestRoot).finish() + ".obstruction-v1.bin");
    }

    /**
     * Walks the three directory parts below the data root, refusing any part that is a symbolic
     * link or not a directory. Missing parts are created and their parent synced when create is
     * true; otherwise NoSuchFileException is thrown.
     */
    private static Path directory(Path data, boolean create) throws IOException {
        Path root = Objects.requireNonNull(data, "world data root").toAbsolutePath().normalize();
        // A relative path that normalizes to a filesystem root, or a root that is missing or a
        // symbolic link, is refused.
        if (root.getRoot() == null || root.equals(root.getRoot())
                || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(root)) {
            throw new IOException("UNSAFE_WORLD_DATA_ROOT");
        }
        Path cursor = root;
        for (String part : DIRECTORY.split("/")) {
            cursor = cursor.resolve(part);
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(cursor) || !Files.isDirectory(cursor, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("UNSAFE_OBSTRUCTION_DIRECTORY");
                }
            } else if (create) {
                Files.createDirectory(cursor);
                TunnelPortalGroupIssuanceStore.syncDirectory(cursor.getParent());
            } else {
                throw new NoSuchFileException(cursor.toString());
            }
        }
        if (!cursor.startsWith(root)) {
            throw new IOException("OBSTRUCTION_DIRECTORY_ESCAPE");
        }
        return cursor;
    }

    /**
     * Reads exactly 64 bytes; a short read near the end of input yields a shorter string that must
     * still pass isSha256.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        String root = new String(in.readNBytes(64), StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("WRITER_OBSTRUCTION_ROOT");
        }
        return root;
    }

    /**
     * Null facets hash as "MISSING", so rootSha256 can separate an absent facet from any present
     * one.
     */
    private static String name(Enum<?> value) {
        return value == null ? "MISSING" : value.name();
    }

    /** Encodes a missing facet as 0 and a present one as its ordinal plus one. */
    private static int ordinal(Enum<?> value) {
        return value == null ? 0 : value.ordinal() + 1;
    }

    /**
     * Inverse of ordinal: 0 gives null and n gives values[n - 1], so 3 yields the third constant.
     * A code above values.length throws.
     */
    private static <T> T enumValue(T[] values, int encoded) throws IOException {
        if (encoded == 0) {
            return null;
        }
        if (encoded > values.length) {
            throw new IOException("WRITER_OBSTRUCTION_FACET");
        }
        return values[encoded - 1];
    }

    /**
     * Content of one journal record; its rootSha256 is stored as the trailer of the encoding.
     */
    record Entry(
            long worldSeed,
            String manifestRootSha256,
            String sectionRootSha256,
            DeferredCurrentChunkMarkerCodec.Marker marker,
            CurrentChunkWriteExecutor.OwnershipObstruction obstruction) {
        /**
         * Both roots must be canonical SHA-256 strings, and the obstruction block must lie in the
         * marker's chunk. floorDiv rounds toward negative infinity: x -1 maps to chunk -1, and x
         * 31 to chunk 1.
         */
        Entry {
            if (!CanonicalSha256.isSha256(manifestRootSha256)
                    || !CanonicalSha256.isSha256(sectionRootSha256)
                    || marker == null || obstruction == null
                    || Math.floorDiv(obstruction.x(), 16) != marker.chunkX()
                    || Math.floorDiv(obstruction.z(), 16) != marker.chunkZ()) {
                throw new IllegalArgumentException("INVALID_WRITER_OBSTRUCTION_ENTRY");
            }
        }

        /**
         * Only these five kinds are treated as route obstructions; every other kind makes record
         * return false.
         */
        boolean routeObstruction() {
            return switch (obstruction.kind()) {
                case UNKNOWN, CITY_PROTECTED, PROTECTION_PROTECTED,
                        FOREIGN_PRESENT, FOREIGN_PROTECTED -> true;
                default -> false;
            };
        }

        /**
         * Hashes every field, with the marker represented by its own root and the kind and facets
         * by name, so reordering enum constants leaves the hash unchanged even though the byte
         * encoding would change.
         */
        String rootSha256() {
            return new CanonicalSha256("dtc-road-network:writer-obstruction:v1")
                    .put(worldSeed).put(manifestRootSha256).put(sectionRootSha256)
                    .put(marker.rootSha256()).put(obstruction.x()).put(obstruction.y())
                    .put(obstruction.z()).put(obstruction.directWrite())
                    .put(obstruction.kind().name()).put(name(obstruction.city()))
                    .put(name(obstruction.protection())).put(name(obstruction.foreign()))
                    .finish();
        }
    }
}
