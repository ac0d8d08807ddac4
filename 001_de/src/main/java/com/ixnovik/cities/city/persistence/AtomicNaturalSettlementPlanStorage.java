/*
 * Stores each natural city's settlement plan as a compressed NBT file under the world data root,
 * named by a SHA-256 of a fixed prefix plus the canonical city ID. Before any use, a path is
 * checked so that the data root and each directory down to the file is either missing or a real
 * directory, not a link. Files are read only when they are regular, non-link and within the size
 * limit. Publication writes a temporary file beside the target, forces it to disk, reads it back
 * and compares it with the plan, then moves it into place atomically, refusing any target that
 * already exists. All public operations are synchronized on the instance, so one storage object
 * serializes its own reads and writes.
 */
package com.ixnovik.cities.city.persistence;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;

/** Filesystem storage for natural settlement plans, one atomically published file per city. */
public final class AtomicNaturalSettlementPlanStorage implements NaturalSettlementPlanStorage {
    /** Upper bound for a plan file's size and for its NBT read. */
    static final long PLAN_NBT_LIMIT_BYTES = 2L * 1024L * 1024L;
    /**
     * Hashed ahead of the city ID in fileKey, so every file name depends on this prefix as well as
     * the ID; changing it gives every plan a different file name.
     */
    private static final byte[] FILE_DOMAIN =
            "dtc-cities:natural-settlement-plan-file:v1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Accepts only two decimal integers, each optionally preceded by a minus sign, with no leading
     * zeros or plus sign; for example cell_-3_12 matches, while cell_03_12 and cell_+3_12 do not.
     */
    private static final Pattern NATURAL_CITY_ID = Pattern.compile(
            "b7_cities:natural/v1/cell_-?(0|[1-9][0-9]*)_-?(0|[1-9][0-9]*)");

    /**
     * Both roots are absolute and normalized, so the prefix checks in pathFor and
     * hasSafeParentChain compare paths in the same form.
     */
    private final Path dataRoot;
    private final Path planRoot;

    public AtomicNaturalSettlementPlanStorage(MinecraftServer server) {
        this(Port211.dataPath(Objects.requireNonNull(server, "server")));
    }

    public AtomicNaturalSettlementPlanStorage(Path dataRoot) {
        // Normalizing here removes dot segments before the startsWith checks are made against this
        // root.
        this.dataRoot = Objects.requireNonNull(dataRoot, "world data root").toAbsolutePath().normalize();
        this.planRoot = this.dataRoot.resolve("b7_cities")
                .resolve("natural_city_layouts")
                .toAbsolutePath()
                .normalize();
        // Rejects a plan root that, after normalization, does not lie under the data root.
        if (!this.planRoot.startsWith(this.dataRoot)) {
            throw new IllegalArgumentException("Natural settlement plan root escapes the world data root");
        }
    }

    @Override
    public synchronized PathState inspectPath(String cityId) {
        return inspect(dataRoot, pathFor(cityId));
    }

    @Override
    public synchronized Optional<NaturalSettlementPlan> load(String cityId) {
        // An unsafe, oversized, changed or undecodable file yields empty, as does a file whose
        // stored city ID differs from the requested one.
        return readBounded(dataRoot, pathFor(cityId))
                .filter(plan -> plan.cityId().equals(cityId));
    }

    @Override
    public synchronized void storeAtomically(String cityId, NaturalSettlementPlan plan) {
        Objects.requireNonNull(plan, "natural settlement plan");
        // The ID inside the plan must equal the ID used for the file name, so load's ID filter
        // later accepts it.
        if (!plan.cityId().equals(cityId)) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement plan/file city identities differ");
        }
        Path target = pathFor(cityId);
        // A plan is published at most once per city: an existing entry or an unsafe path (INVALID)
        // stops the call before anything is created.
        if (inspect(dataRoot, target) != PathState.MISSING) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement path changed before first publication: " + target);
        }
        Path temporary = null;
        try {
            createSafeDirectories();
            // Checked again after the directories are created, because the directory chain or the
            // target can change between the first check and this one.
            if (!hasSafeParentChain(dataRoot, target) || inspect(dataRoot, target) != PathState.MISSING) {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement path became unsafe before publication: " + target);
            }
            // The temporary file is created in the same directory as the target, so the later move
            // does not cross filesystems.
            temporary = Files.createTempFile(planRoot, ".pending-", ".tmp");
            BasicFileAttributes pending = Files.readAttributes(
                    temporary,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (!pending.isRegularFile() || pending.isSymbolicLink()) {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement temporary path is not a regular no-follow file");
            }
            CompoundTag encoded = (CompoundTag) Port211.getOrThrow(NaturalSettlementPlan.CODEC.encodeStart(
                    NbtOps.f_128958_,
                    plan));
            Path writeTarget = temporary;
            // The write and the sync run through uninterrupted, because an interrupt during
            // channel I/O closes the channel with ClosedByInterruptException.
            uninterrupted(() -> {
                try (OutputStream output = Files.newOutputStream(
                        writeTarget,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        LinkOption.NOFOLLOW_LINKS)) {
                    NbtIo.m_128947_(encoded, output);
                }
                // Reopens the written file only to force its data and metadata to storage before
                // the move.
                try (FileChannel channel = FileChannel.open(
                        writeTarget,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS)) {
                    channel.force(true);
                }
                return null;
            });
            // Reading the temporary file with the same bounded reader that load uses shows that
            // the stored bytes parse back to an equal plan before the target name exists.
            Optional<NaturalSettlementPlan> readBack = readBounded(dataRoot, temporary);
            if (readBack.isEmpty() || !plan.equals(readBack.orElseThrow())) {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement temporary file failed bounded read-back");
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            // Cleared right after the move, so the finally block does not delete the published
            // file.
            temporary = null;
            // After the move, the target must be a safe regular file; otherwise the call fails,
            // even though the move has already happened.
            if (!hasSafeParentChain(dataRoot, target)
                    || inspect(dataRoot, target) != PathState.REGULAR_FILE) {
                throw new NaturalSettlementPlanBindingException(
                        "Natural settlement plan was not atomically published: " + target);
            }
        } catch (AtomicMoveNotSupportedException exception) {
            // A filesystem without atomic move gets its own message, and no non-atomic fallback is
            // tried.
            throw new NaturalSettlementPlanBindingException(
                    "Filesystem cannot atomically publish natural settlement plan " + target,
                    exception);
        } catch (IOException | RuntimeException exception) {
            // Binding exceptions thrown above pass through unchanged; other I/O and runtime
            // failures are wrapped with the target path.
            if (exception instanceof NaturalSettlementPlanBindingException typed) {
                throw typed;
            }
            throw new NaturalSettlementPlanBindingException(
                    "Could not atomically persist natural settlement plan " + target,
                    exception);
        } finally {
            // Non-null only when a failure came before the move, so only a leftover pending file
            // is removed here.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Best-effort cleanup of the temporary file.
                }
            }
        }
    }

    @Override
    public synchronized Optional<NaturalSettlementPlan> readBack(String cityId) {
        // Same bounded read and city-ID filter as load.
        return readBounded(dataRoot, pathFor(cityId))
                .filter(plan -> plan.cityId().equals(cityId));
    }

    /** Canonical per-city NBT path. */
    public Path pathFor(String cityId) {
        // A null or non-canonical ID throws in fileKey; otherwise the result is planRoot followed
        // by 64 hex characters and ".dat".
        String key = fileKey(cityId);
        Path target = planRoot.resolve(key + ".dat").toAbsolutePath().normalize();
        // Ensures the file sits directly in planRoot and under the data root.
        if (!target.getParent().equals(planRoot) || !target.startsWith(dataRoot)) {
            throw new IllegalArgumentException("Natural settlement path escapes its per-city directory");
        }
        return target;
    }

    /**
     * Classifies a path without following links. It returns INVALID for an unsafe parent chain, a
     * non-regular or link entry, a file over PLAN_NBT_LIMIT_BYTES, or any error; MISSING when
     * nothing exists; and REGULAR_FILE otherwise. For example, a 3 MiB regular file is INVALID
     * because the limit is 2 MiB.
     */
    static PathState inspect(Path dataRoot, Path target) {
        try {
            if (!hasSafeParentChain(dataRoot, target)) {
                return PathState.INVALID;
            }
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return PathState.MISSING;
            }
            BasicFileAttributes attributes = Files.readAttributes(
                    target,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            return attributes.isRegularFile()
                    && !attributes.isSymbolicLink()
                    && attributes.size() <= PLAN_NBT_LIMIT_BYTES
                            ? PathState.REGULAR_FILE
                            : PathState.INVALID;
        } catch (IOException | RuntimeException ignored) {
            return PathState.INVALID;
        }
    }

    /**
     * Reads only after inspect accepts the path, and the NBT read itself is capped at the same 2
     * MiB through the accounter. Attributes taken before and after the read must match in
     * sameFile, and the parent chain is checked again, so a file that is replaced or modified
     * during the read yields empty. Any failure, including a codec parse error, gives empty rather
     * than an exception.
     */
    static Optional<NaturalSettlementPlan> readBounded(Path dataRoot, Path target) {
        if (inspect(dataRoot, target) != PathState.REGULAR_FILE) {
            return Optional.empty();
        }
        try {
            BasicFileAttributes before = Files.readAttributes(
                    target,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            CompoundTag tag = uninterrupted(() -> {
                try (InputStream input = Files.newInputStream(
                        target,
                        StandardOpenOption.READ,
                        LinkOption.NOFOLLOW_LINKS)) {
                    return Port211.readCompressed(
                            input,
                            new NbtAccounter(PLAN_NBT_LIMIT_BYTES));
                }
            });
            BasicFileAttributes after = Files.readAttributes(
                    target,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            if (!sameFile(before, after) || !hasSafeParentChain(dataRoot, target)) {
                return Optional.empty();
            }
            return NaturalSettlementPlan.CODEC.parse(NbtOps.f_128958_, tag).result();
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Clears the interrupt flag before running the step and restores it afterwards if it was set.
     * If an interrupt still arrives during the step and closes a channel, the flag is cleared
     * again and the whole step reruns once from the start; a second such failure propagates. The
     * write step opens with TRUNCATE_EXISTING, so its retry rewrites the file from empty.
     */
    static <T> T uninterrupted(Callable<T> operation) throws IOException {
        boolean interrupted = Thread.interrupted();
        try {
            try {
                return run(operation);
            } catch (ClosedByInterruptException exception) {
                interrupted = true;
                Thread.interrupted();
                return run(operation);
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * IOException and runtime exceptions pass through unchanged; any other checked exception from
     * the Callable is wrapped in an IOException so callers handle one type.
     */
    private static <T> T run(Callable<T> operation) throws IOException {
        try {
            return operation.call();
        } catch (IOException | RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Natural settlement plan file step failed", exception);
        }
    }

    /**
     * Requires the data root to be missing or a real directory before createDirectories, then
     * checks the root and every directory down to planRoot again. "probe.dat" is only a child
     * name, so hasSafeParentChain examines planRoot itself as the parent.
     */
    private void createSafeDirectories() throws IOException {
        if (!isMissingOrRealDirectory(dataRoot)) {
            throw new NaturalSettlementPlanBindingException(
                    "World data root is not a real no-follow directory");
        }
        Files.createDirectories(planRoot);
        if (!isMissingOrRealDirectory(dataRoot)
                || !hasSafeParentChain(dataRoot, planRoot.resolve("probe.dat"))) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement directory chain contains a symbolic/non-directory path");
        }
    }

    /**
     * The file counts as unchanged only if both snapshots are regular files with equal size,
     * creation time, modification time and file key. On a filesystem without file keys, both keys
     * are null, and Objects.equals accepts that.
     */
    private static boolean sameFile(BasicFileAttributes left, BasicFileAttributes right) {
        return left.isRegularFile()
                && right.isRegularFile()
                && left.size() == right.size()
                && left.creationTime().equals(right.creationTime())
                && left.lastModifiedTime().equals(right.lastModifiedTime())
                && Objects.equals(left.fileKey(), right.fileKey());
    }

    /**
     * Returns true only when the target lies strictly below the data root and the root and each
     * directory up to the target's parent is missing or a real directory; a link in that chain, or
     * any error, gives false. For root/b7_cities/natural_city_layouts/x.dat it checks root,
     * root/b7_cities and root/b7_cities/natural_city_layouts, but not x.dat itself.
     */
    private static boolean hasSafeParentChain(Path dataRoot, Path target) {
        try {
            Path root = Objects.requireNonNull(dataRoot, "data root").toAbsolutePath().normalize();
            Path normalizedTarget = Objects.requireNonNull(target, "plan path")
                    .toAbsolutePath()
                    .normalize();
            Path parent = normalizedTarget.getParent();
            if (parent == null || !normalizedTarget.startsWith(root) || root.equals(normalizedTarget)) {
                return false;
            }
            Path cursor = root;
            if (!isMissingOrRealDirectory(cursor)) {
                return false;
            }
            for (Path relative : root.relativize(parent)) {
                cursor = cursor.resolve(relative);
                if (!isMissingOrRealDirectory(cursor)) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A missing path is acceptable, so chain checks can run before createDirectories has made the
     * directories.
     */
    private static boolean isMissingOrRealDirectory(Path directory) throws IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        BasicFileAttributes attributes = Files.readAttributes(
                directory,
                BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }

    /**
     * Hashes the prefix followed by the UTF-8 city ID with SHA-256 and returns 64 lowercase hex
     * characters, so every file name has a fixed length and contains no path separator.
     */
    private static String fileKey(String cityId) {
        Objects.requireNonNull(cityId, "natural city ID");
        if (!NATURAL_CITY_ID.matcher(cityId).matches()) {
            throw new IllegalArgumentException("Natural city ID is not canonical: " + cityId);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(FILE_DOMAIN);
            digest.update(cityId.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }
}
