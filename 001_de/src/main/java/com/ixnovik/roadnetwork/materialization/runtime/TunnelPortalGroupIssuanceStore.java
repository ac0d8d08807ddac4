/*
 * Gives each tunnel portal construction group a one-line receipt file and later checks it. Both
 * entry points first make the marker agree with the slice and the live chunk. They then hash the
 * marker, slice and group roots into one root, which names the receipt file and, with a trailing
 * newline, is its whole content. Issuing creates the directory chain and publishes through
 * writeOnce. Reopening creates nothing and only compares bytes. The helpers keep no state and
 * touch only the paths they are given.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import de.calsator.world.port211.Port211;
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
import java.util.Objects;
import java.util.UUID;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Durable, write-once issuance receipts for tunnel portal construction groups: a group is issued
 * exactly when its chunk is first generated, and later writes of the group reopen the receipt
 * instead of issuing it again. Also holds the file primitives the runtime journals share (write
 * once through a forced temp file and a hard link, directory sync for restart durability).
 */
final class TunnelPortalGroupIssuanceStore {
    /**
     * Relative path under the world data root; directory() splits it on '/' and checks each
     * component in turn.
     */
    private static final String DIRECTORY = "b7_roads/tunnel_portal_issuance/v1";
    /** Receipts are one canonical root line; anything larger is not a receipt. */
    static final int MAX_RECEIPT_BYTES = 256;

    private TunnelPortalGroupIssuanceStore() {
    }

    /** Issues the group's receipt while its chunk is being generated for the first time. */
    static boolean issueAtFirstGeneration(ChunkEvent.Load event, ServerLevel level, LevelChunk chunk,
            DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group) {
        // Every refusal, I/O failure or runtime exception ends in false, so callers cannot tell a
        // mismatched chunk from a failed write.
        try {
            // Only a newly generated chunk can issue, and the event must carry this very chunk
            // instance, which must report this exact level instance. A reloaded chunk can
            // therefore only reopen.
            if (event == null || level == null || chunk == null || marker == null || slice == null
                    || group == null || !event.isNewChunk() || event.getChunk() != chunk
                    || chunk.m_62953_() != level || !markerFor(marker, slice, chunk)) return false;
            // Missing components are created here, each followed by a sync of its parent.
            Path directory = directory(Port211.dataPath(level.m_7654_()), DIRECTORY, true);
            // The root binds marker, slice and group together, so the same group under another
            // marker or slice gets a different receipt name.
            String root = receiptRoot(marker, slice, group);
            // writeOnce also returns true when an identical receipt already exists, so repeating
            // the call with the same inputs succeeds.
            return writeOnce(directory, root + ".issued-v1.bin", receiptBytes(root));
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    /** Whether the group's receipt exists and is exactly the one issued for this marker and slice. */
    static boolean reopenExact(ServerLevel level, LevelChunk chunk, DeferredCurrentChunkMarkerCodec.Marker marker,
            PreparedChunkSlice slice, PreparedTunnelPortalConstructionGroup group) {
        try {
            if (level == null || chunk == null || marker == null || slice == null || group == null
                    || chunk.m_62953_() != level || !markerFor(marker, slice, chunk)) return false;
            // With create off, a missing component throws NoSuchFileException, which is caught
            // below, so a world that never issued reopens as false.
            Path directory = directory(Port211.dataPath(level.m_7654_()), DIRECTORY, false);
            String root = receiptRoot(marker, slice, group);
            return readExact(directory, root + ".issued-v1.bin", receiptBytes(root));
        } catch (IOException | RuntimeException refused) {
            return false;
        }
    }

    private static String receiptRoot(DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            PreparedTunnelPortalConstructionGroup group) {
        // Domain tag first, then the three roots in fixed order; changing the tag or the order
        // changes every receipt name.
        return new CanonicalSha256("dtc-road-network:tunnel-portal-group-issuance:v1")
                .put(marker.rootSha256()).put(slice.rootSha256()).put(group.groupRootSha256())
                .finish();
    }

    static boolean markerFor(DeferredCurrentChunkMarkerCodec.Marker marker, PreparedChunkSlice slice,
            LevelChunk chunk) {
        // The chunk's own position fields are compared with the marker's chunkX and chunkZ, so a
        // marker for a neighbouring chunk fails even when marker and slice agree.
        return marker.dimension().equals(slice.dimension()) && marker.chunkX() == slice.chunk().x()
                && marker.chunkZ() == slice.chunk().z() && marker.chunkSliceRootSha256().equals(slice.rootSha256())
                && chunk.m_7697_().f_45578_ == marker.chunkX() && chunk.m_7697_().f_45579_ == marker.chunkZ();
    }

    static byte[] receiptBytes(String root) {
        // writeOnce and readExact compare exactly these bytes, so a receipt with another line
        // ending or encoding does not match.
        return (root + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Publishes bytes under name in directory once. An existing file is success only when it holds
     * exactly these bytes.
     */
    static boolean writeOnce(Path directory, String name, byte[] bytes) throws IOException {
        Path target = directory.resolve(name);
        // An existing target is never overwritten: the call reduces to an exact comparison, so a
        // differing receipt makes it return false.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return readExact(directory, name, bytes);
        // A random hidden temp name in the same directory keeps concurrent writers apart and keeps
        // the hard link on one file system.
        Path temp = directory.resolve("." + name + "." + UUID.randomUUID() + ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // The content is forced to disk before it is linked under the final name, so the
                // target never names unflushed bytes.
                channel.force(true);
            }
            // Re-reading the temp file catches a short or altered write before publication; the
            // finally block still removes the temp file.
            if (!Arrays.equals(Files.readAllBytes(temp), bytes)) return false;
            try {
                // A hard link publishes the full content at once and, unlike a rename, fails
                // instead of replacing a target another writer published first.
                Files.createLink(target, temp);
            } catch (FileAlreadyExistsException raced) {
                // The content check below decides.
            }
            // Passing the issuance directory as the root syncs only that directory; its parents
            // were already synced when directory() created them.
            return readExact(directory, name, bytes) && syncReceiptForRestart(target, directory);
        } finally {
            // After a successful link the data stays reachable through the target, so removing the
            // temp name loses nothing.
            Files.deleteIfExists(temp);
        }
    }

    /** Whether name in directory is a plain small file holding exactly these bytes. */
    static boolean readExact(Path directory, String name, byte[] bytes) throws IOException {
        Path target = directory.resolve(name);
        // The size cap is the larger of MAX_RECEIPT_BYTES and the expected length. For example, a
        // 20-byte expectation still admits a 256-byte file, which then fails the comparison
        // without reading anything larger.
        if (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                || Files.size(target) > Math.max(MAX_RECEIPT_BYTES, bytes.length)) return false;
        return Arrays.equals(Files.readAllBytes(target), bytes);
    }

    /**
     * Forces the published file and every directory from it up to the data root, so the receipt
     * survives a crash right after publication.
     */
    static boolean syncReceiptForRestart(Path target, Path dataRoot) {
        try {
            // Both paths are made absolute and normalized before the prefix test, so '..' segments
            // cannot move the file outside the root.
            Path file = Objects.requireNonNull(target, "target").toAbsolutePath().normalize();
            Path root = Objects.requireNonNull(dataRoot, "dataRoot").toAbsolutePath().normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) return false;
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
                channel.force(true);
            }
            // Walks parent by parent up to and including the root, so each directory entry on the
            // way is as durable as the file.
            for (Path cursor = file.getParent(); cursor != null && cursor.startsWith(root);
                    cursor = cursor.getParent()) {
                syncDirectory(cursor);
            }
            return true;
        } catch (IOException | RuntimeException failed) {
            return false;
        }
    }

    /**
     * Forces a directory's entries to disk. Platforms that cannot open a directory for reading
     * (Windows) keep their own ordering, so that refusal is not an error.
     */
    static void syncDirectory(Path directory) throws IOException {
        if (directory == null || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new NoSuchFileException(String.valueOf(directory));
        }
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | UnsupportedOperationException notSupported) {
            // The failure is ignored only on Windows; elsewhere an UnsupportedOperationException
            // is wrapped so callers handle one IOException type.
            if (!System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("windows")) {
                throw notSupported instanceof IOException io ? io : new IOException(notSupported);
            }
        }
    }

    /**
     * Resolves relative under the world data root component by component, refusing symlinks and
     * files on the way; creates missing components only when create is set.
     */
    static Path directory(Path data, String relative, boolean create) throws IOException {
        Path root = Objects.requireNonNull(data, "world data root").toAbsolutePath().normalize();
        // Refuses a root that is the file system root itself, is missing, or is a symlink.
        if (root.getRoot() == null || root.equals(root.getRoot())
                || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(root)) {
            throw new IOException("UNSAFE_WORLD_DATA_ROOT");
        }
        Path cursor = root;
        for (String part : relative.split("/")) {
            cursor = cursor.resolve(part);
            // Each existing component must be a real directory rather than a link. If
            // tunnel_portal_issuance were a symlink, the call would throw before anything was
            // created beneath it.
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(cursor) || !Files.isDirectory(cursor, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("UNSAFE_ISSUANCE_DIRECTORY");
                }
            } else if (create) {
                Files.createDirectory(cursor);
                syncDirectory(cursor.getParent());
            } else {
                throw new NoSuchFileException(cursor.toString());
            }
        }
        // A final containment check on the resolved path.
        if (!cursor.startsWith(root)) throw new IOException("ISSUANCE_DIRECTORY_ESCAPE");
        return cursor;
    }
}
