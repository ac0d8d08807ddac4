/*
 * Persists a CapitalSettlementPlan through the server's saved-data storage and reads it back
 * directly from its .dat file under the world data directory. storeAndFlush writes only when no
 * file exists yet and blocks until the save completes. readBounded does every disk read: it checks
 * the path, bounds the read to 4 MiB, confirms the file did not change during the read, and parses
 * the "data" child with the plan codec. load also requires the file's plan to equal the plan held
 * in live saved data, while readBack returns the file's plan alone.
 */
package com.ixnovik.cities.city.persistence;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/** SavedData adapter ghi đồng bộ qua Port211; đọc lại file NBT với giới hạn kích thước. */
public final class SavedDataCapitalSettlementPlanStorage implements CapitalSettlementPlanStorage {
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. It bounds both the on-disk file size and the NBT read
     * accounter, so a 4,194,305-byte file counts as INVALID.
     */
    static final long PLAN_NBT_LIMIT_BYTES = 4L * 1024L * 1024L;

    private final MinecraftServer server;
    private final java.nio.file.Path dataRoot;
    private final java.nio.file.Path path;

    public SavedDataCapitalSettlementPlanStorage(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // Both paths are made absolute and normalized once, so the later prefix checks compare
        // like with like.
        this.dataRoot = Port211.dataPath(server).toAbsolutePath().normalize();
        this.path = planPath(server).toAbsolutePath().normalize();
    }

    /**
     * Derives the file location from CapitalSettlementPlan.ID: a subdirectory of the data path and
     * a file name with a .dat suffix.
     */
    static java.nio.file.Path planPath(MinecraftServer server) {
        return Port211.dataPath(server)
                .resolve(CapitalSettlementPlan.ID.m_135827_())
                .resolve(CapitalSettlementPlan.ID.m_135815_() + ".dat");
    }

    /**
     * Classifies the path. The result is INVALID when the directory chain is unsafe, the entry is
     * not a regular file, it exceeds the limit, or any check throws. It is MISSING when nothing
     * exists there and REGULAR_FILE otherwise. Links are never followed, so a symbolic link at the
     * path is not reported as a regular file.
     */
    static PathState inspect(java.nio.file.Path dataRoot, java.nio.file.Path path) {
        try {
            if (!hasSafeParentChain(dataRoot, path)) return PathState.INVALID;
            if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return PathState.MISSING;
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
            return attributes.isRegularFile()
                    && attributes.size() <= PLAN_NBT_LIMIT_BYTES
                    ? PathState.REGULAR_FILE : PathState.INVALID;
        } catch (IOException | RuntimeException ignored) {
            return PathState.INVALID;
        }
    }

    @Override
    public PathState inspectPath() {
        return inspect(dataRoot, path);
    }

    @Override
    public Optional<CapitalSettlementPlan> load() {
        // The file is read first, and live saved data is consulted only when the file yields a
        // plan. The file's plan is returned only if it equals the in-memory plan, so disagreement
        // between disk and memory reads as absent.
        Optional<CapitalSettlementPlan> saved = readBounded(dataRoot, path);
        if (saved.isEmpty()) return Optional.empty();
        CapitalSettlementPlan stored = CapitalSettlementPlan.TYPE.getIfPresent(SrvPort.storage(server));
        return saved.filter(candidate -> candidate.equals(stored));
    }

    @Override
    public void storeAndFlush(CapitalSettlementPlan plan) {
        Objects.requireNonNull(plan, "capital settlement plan");
        // Only the first persistence is allowed. An existing file, or an unsafe or unreadable
        // path, throws before live saved data is touched.
        if (inspectPath() != PathState.MISSING) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital settlement path changed before initial persistence: " + path);
        }
        SrvPort.set(SrvPort.storage(server), CapitalSettlementPlan.TYPE, plan);
        try {
            // Blocks until storage is saved; a RuntimeException is wrapped, and the plan set on
            // the previous line stays in storage.
            SrvPort.saveAndJoin(SrvPort.storage(server));
        } catch (RuntimeException error) {
            throw new CapitalSettlementPlanBindingException(
                    "Could not synchronously save capital settlement plan", error);
        }
    }

    @Override
    public Optional<CapitalSettlementPlan> readBack() {
        // Unlike load, returns whatever the file holds without comparing it to live saved data.
        return readBounded(dataRoot, path);
    }

    static Optional<CapitalSettlementPlan> readBounded(java.nio.file.Path dataRoot,
            java.nio.file.Path path) {
        if (inspect(dataRoot, path) != PathState.REGULAR_FILE) return Optional.empty();
        try {
            // Attributes are read again and rechecked after inspect, since the file may have
            // changed between the two calls.
            BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
            if (!before.isRegularFile() || before.size() > PLAN_NBT_LIMIT_BYTES) {
                return Optional.empty();
            }
            CompoundTag tag;
            try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                // The accounter caps the NBT read at the same limit; exceeding it throws, which
                // the catch below turns into empty.
                tag = Port211.readCompressed(input, new NbtAccounter(PLAN_NBT_LIMIT_BYTES));
            }
            BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
            // Attributes taken before and after the read must match and the parent chain must
            // still pass, so a file replaced or rewritten mid-read is discarded.
            if (!sameFile(before, after) || !hasSafeParentChain(dataRoot, path)) {
                return Optional.empty();
            }
            // The plan sits under the compound's "data" child; a missing child and a codec failure
            // both give empty.
            Tag data = tag.m_128423_("data");
            return data == null
                    ? Optional.empty()
                    : CapitalSettlementPlan.CODEC.parse(NbtOps.f_128958_, data).result();
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Treats the file as unchanged only if both snapshots are regular files with equal size,
     * creation time, modification time and file key. Objects.equals is used because fileKey may be
     * null.
     */
    private static boolean sameFile(BasicFileAttributes before, BasicFileAttributes after) {
        return before.isRegularFile()
                && after.isRegularFile()
                && before.size() == after.size()
                && before.creationTime().equals(after.creationTime())
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && Objects.equals(before.fileKey(), after.fileKey());
    }

    /**
     * True when path lies strictly below dataRoot and every directory from dataRoot down to the
     * path's parent is absent or a real directory, not a symbolic link. For root/b7_cities/x.dat
     * it checks root, then root/b7_cities. Absent directories pass, so a chain that does not exist
     * yet is accepted. Any exception gives false.
     */
    private static boolean hasSafeParentChain(java.nio.file.Path dataRoot, java.nio.file.Path path) {
        try {
            java.nio.file.Path normalizedRoot = Objects.requireNonNull(
                    dataRoot, "dataRoot").toAbsolutePath().normalize();
            java.nio.file.Path normalizedPath = Objects.requireNonNull(
                    path, "path").toAbsolutePath().normalize();
            java.nio.file.Path parent = normalizedPath.getParent();
            if (parent == null || !normalizedPath.startsWith(normalizedRoot)
                    || normalizedRoot.equals(normalizedPath)) return false;
            java.nio.file.Path current = normalizedRoot;
            if (!isMissingOrRealDirectory(current)) return false;
            for (java.nio.file.Path component : normalizedRoot.relativize(parent)) {
                current = current.resolve(component);
                if (!isMissingOrRealDirectory(current)) return false;
            }
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isMissingOrRealDirectory(java.nio.file.Path path) throws IOException {
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return true;
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                java.nio.file.LinkOption.NOFOLLOW_LINKS);
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }
}
