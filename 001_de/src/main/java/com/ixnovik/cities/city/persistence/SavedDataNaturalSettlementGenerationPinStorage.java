/*
 * Stores the natural settlement generation pin as saved data and reads it back from its own .dat
 * file with size, type and change checks. storeAndFlush writes only while the file does not yet
 * exist and waits for the save, wrapping a RuntimeException in
 * NaturalSettlementPlanBindingException. readBounded does every disk read: it needs inspect to
 * report REGULAR_FILE, caps decoding at 64 KiB, compares attributes taken before and after
 * reading, and decodes the "data" child with the pin codec. load accepts the disk pin only when it
 * equals the pin in live saved data; readBack skips that comparison.
 */
package com.ixnovik.cities.city.persistence;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/** SavedData adapter kích thước hữu hạn, luôn synchronous và không có fallback non-durable. */
public final class SavedDataNaturalSettlementGenerationPinStorage
        implements NaturalSettlementGenerationPinStorage {
    /**
     * 64 * 1024 = 65,536 bytes. It applies to the file size in inspect and to the NBT accounter in
     * readBounded, so a 65,537-byte file is INVALID.
     */
    static final long PIN_NBT_LIMIT_BYTES = 64L * 1024L;

    private final MinecraftServer server;
    private final Path dataRoot;
    private final Path path;

    public SavedDataNaturalSettlementGenerationPinStorage(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // Normalized absolute forms keep the startsWith test in hasSafeParentChain from being
        // misled by ".." segments.
        this.dataRoot = Port211.dataPath(server).toAbsolutePath().normalize();
        this.path = pinPath(server).toAbsolutePath().normalize();
    }

    /**
     * The location is the data path plus a directory and a .dat file name taken from the pin's ID.
     */
    static Path pinPath(MinecraftServer server) {
        return Port211.dataPath(server)
                .resolve(NaturalSettlementGenerationPin.ID.m_135827_())
                .resolve(NaturalSettlementGenerationPin.ID.m_135815_() + ".dat");
    }

    @Override
    public PathState inspectPath() {
        return inspect(dataRoot, path);
    }

    @Override
    public Optional<NaturalSettlementGenerationPin> load() {
        // A pin is returned only when the file and live saved data both hold one and they are
        // equal. Pin equality compares identities and a null stored value compares false, so a
        // file without a matching live pin reads as empty.
        Optional<NaturalSettlementGenerationPin> saved = readBounded(dataRoot, path);
        if (saved.isEmpty()) {
            return Optional.empty();
        }
        NaturalSettlementGenerationPin stored = NaturalSettlementGenerationPin.TYPE
                .getIfPresent(SrvPort.storage(server));
        return saved.filter(candidate -> candidate.equals(stored));
    }

    @Override
    public void storeAndFlush(NaturalSettlementGenerationPin pin) {
        Objects.requireNonNull(pin, "natural settlement generation pin");
        // Any state other than MISSING throws, so an existing pin file is never overwritten and
        // nothing is set in storage.
        if (inspectPath() != PathState.MISSING) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement generation pin path changed before persistence: " + path);
        }
        SrvPort.set(SrvPort.storage(server), NaturalSettlementGenerationPin.TYPE, pin);
        try {
            // Waits for the save; on failure the pin stays set in live storage while the wrapped
            // exception propagates.
            SrvPort.saveAndJoin(SrvPort.storage(server));
        } catch (RuntimeException error) {
            throw new NaturalSettlementPlanBindingException(
                    "Could not synchronously save natural settlement generation pin", error);
        }
    }

    @Override
    public Optional<NaturalSettlementGenerationPin> readBack() {
        // Reads the file alone, with no check against live saved data.
        return readBounded(dataRoot, path);
    }

    /**
     * The chain check runs first, so an unsafe directory chain gives INVALID even when no file
     * exists. Attributes are read without following links, and the symbolic-link test sits beside
     * the regular-file and size tests. Any IO or runtime failure maps to INVALID.
     */
    static PathState inspect(Path dataRoot, Path path) {
        try {
            if (!hasSafeParentChain(dataRoot, path)) {
                return PathState.INVALID;
            }
            if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                return PathState.MISSING;
            }
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
            return attributes.isRegularFile()
                    && !attributes.isSymbolicLink()
                    && attributes.size() <= PIN_NBT_LIMIT_BYTES ? PathState.REGULAR_FILE : PathState.INVALID;
        } catch (IOException | RuntimeException ignored) {
            return PathState.INVALID;
        }
    }

    static Optional<NaturalSettlementGenerationPin> readBounded(Path dataRoot, Path path) {
        if (inspect(dataRoot, path) != PathState.REGULAR_FILE) {
            return Optional.empty();
        }
        try {
            // These attributes are compared with a second snapshot after decoding, to detect a
            // change during the read.
            BasicFileAttributes before = Files.readAttributes(path, BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
            CompoundTag tag;
            try (InputStream input = Files.newInputStream(path, StandardOpenOption.READ,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                // The accounter limits decoding to 64 KiB; content over it throws, and the method
                // returns empty.
                tag = Port211.readCompressed(input, new NbtAccounter(PIN_NBT_LIMIT_BYTES));
            }
            BasicFileAttributes after = Files.readAttributes(path, BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
            // Drops the result when the file changed while being read or the directory chain
            // stopped passing in the meantime.
            if (!sameFile(before, after) || !hasSafeParentChain(dataRoot, path)) {
                return Optional.empty();
            }
            // Saved data is wrapped under a "data" child, and the pin codec's strict checks apply
            // to that child. A parse error becomes empty through result().
            Tag data = tag.m_128423_("data");
            return data == null
                    ? Optional.empty()
                    : NaturalSettlementGenerationPin.CODEC.parse(NbtOps.f_128958_, data)
                            .result();
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Judges whether the file stayed the same by regular-file status, size, creation and
     * modification times and file key; any difference discards the read.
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
     * Accepts only paths strictly inside dataRoot, such as
     * root/b7_cities/natural_settlement_generation_pin.dat. It then walks root and each directory
     * down to the parent; each must be absent or a directory that is not a symbolic link. The file
     * itself is left to inspect.
     */
    private static boolean hasSafeParentChain(Path dataRoot, Path path) {
        try {
            Path normalizedRoot = Objects.requireNonNull(dataRoot, "data root")
                    .toAbsolutePath().normalize();
            Path normalizedPath = Objects.requireNonNull(path, "pin path")
                    .toAbsolutePath().normalize();
            Path parent = normalizedPath.getParent();
            if (parent == null || !normalizedPath.startsWith(normalizedRoot)
                    || normalizedRoot.equals(normalizedPath)) {
                return false;
            }
            Path current = normalizedRoot;
            if (!isMissingOrRealDirectory(current)) return false;
            for (Path component : normalizedRoot.relativize(parent)) {
                current = current.resolve(component);
                if (!isMissingOrRealDirectory(current)) return false;
            }
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A missing entry is accepted; an existing one must be a directory and not a symbolic link.
     */
    private static boolean isMissingOrRealDirectory(Path path) throws IOException {
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return true;
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                java.nio.file.LinkOption.NOFOLLOW_LINKS);
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }
}
