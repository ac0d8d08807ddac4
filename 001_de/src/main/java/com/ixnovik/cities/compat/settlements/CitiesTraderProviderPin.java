/*
 * Records which catalog root digest a world's trader provider was built against, as a small
 * saved-data value, and refuses to run when that record disagrees with what the server expects.
 * `bind` is the entry point. If no pin file exists yet, it creates one from the expected root,
 * saves it through the server's storage, and calls itself again. If a file exists, it decodes the
 * file and requires it to agree with both the cached saved-data value and the expected root.
 * `persistedRoot` reads the same file without touching the cache. Both paths must run on the
 * server thread and refuse symlinked storage paths.
 */
package com.ixnovik.cities.compat.settlements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

final class CitiesTraderProviderPin extends Port211.CodecSavedData {
    /**
     * Both schema strings are accepted by the codec and the constructor, but `matchesCurrent` and
     * `persistedRoot` only treat a pin carrying `SCHEMA` as current. A world still holding
     * `LEGACY_SCHEMA` therefore decodes fine but never binds.
     */
    static final String LEGACY_SCHEMA = "dtc-cities-settlements-trader-provider-v1";
    static final String SCHEMA = "dtc-cities-settlements-trader-provider-v2";
    private static final Set<String> SUPPORTED_SCHEMAS = Set.of(LEGACY_SCHEMA, SCHEMA);
    static final ResourceLocation ID = ResourceLocation.parse("b7_cities:settlements_trader_provider");

    /**
     * Decoding is strict: the compound must hold exactly the two names "schema" and "root_sha256"
     * with no extras, and both values must be `StringTag`s. Encoding writes those same two strings
     * back, so a pin round-trips unchanged.
     */
    static final Codec<CitiesTraderProviderPin> CODEC = CompoundTag.f_128325_.flatXmap(tag -> {
        if (!tag.m_128431_().equals(Set.of("schema", "root_sha256"))
                || !(tag.m_128423_("schema") instanceof StringTag)
                || !(tag.m_128423_("root_sha256") instanceof StringTag)) {
            return DataResult.error(() -> "Invalid trader provider pin schema");
        }
        // The empty-string fallback is never in `SUPPORTED_SCHEMAS`, so a missing value falls
        // through to the same schema error.
        String persistedSchema = Port211.getString(tag, "schema").orElse("");
        if (!SUPPORTED_SCHEMAS.contains(persistedSchema)) {
            return DataResult.error(() -> "Invalid trader provider pin schema");
        }
        String root = Port211.getString(tag, "root_sha256").orElse("");
        // The root must be exactly 64 lowercase hex characters, the length of a SHA-256 hex
        // digest. Uppercase or shorter input is reported as an invalid digest rather than thrown.
        return root.matches("[0-9a-f]{64}") ? DataResult.success(new CitiesTraderProviderPin(persistedSchema, root))
                : DataResult.error(() -> "Invalid trader provider root digest");
    }, pin -> {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("schema", pin.schema);
        tag.m_128359_("root_sha256", pin.root);
        return DataResult.success(tag);
    });
    /**
     * The default factory throws, so storage can never invent an empty pin; a pin exists only when
     * decoded from disk or set explicitly by `bind`.
     */
    static final Port211.SavedType<CitiesTraderProviderPin> TYPE = new Port211.SavedType<>(ID, () -> {
        throw new IllegalStateException("A trader provider pin must be explicitly bound");
    }, CODEC);

    final String schema;
    final String root;

    /**
     * New pins are always written with the current v2 schema.
     */
    CitiesTraderProviderPin(String root) {
        this(SCHEMA, root);
    }

    /**
     * Applies the same schema and digest rules as the codec, so direct construction cannot produce
     * a pin the codec would later reject. A null root is rejected here instead of failing inside
     * `matches`.
     */
    CitiesTraderProviderPin(String schema, String root) {
        if (!SUPPORTED_SCHEMAS.contains(schema)) {
            throw new IllegalArgumentException("Invalid provider schema");
        }
        if (root == null || !root.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid provider digest");
        }
        this.schema = schema;
        this.root = root;
    }

    /**
     * True only when the disk pin is v2, the cached pin has the same schema and root as the disk
     * pin, and that root equals the expected one. Either side being null, or a legacy disk pin,
     * yields false.
     */
    static boolean matchesCurrent(
            String expectedRoot, CitiesTraderProviderPin disk, CitiesTraderProviderPin cached) {
        return disk != null && cached != null && SCHEMA.equals(disk.schema)
                && disk.schema.equals(cached.schema) && disk.root.equals(cached.root)
                && expectedRoot.equals(disk.root);
    }

    /**
     * Returns the root stored on disk if the file exists and decodes to a v2 pin. A missing file
     * or a legacy pin gives empty. Malformed files, oversized files and symlinks throw instead.
     */
    static Optional<String> persistedRoot(MinecraftServer server) {
        if (!server.m_18695_()) {
            throw new IllegalStateException("Trader pin requires server thread");
        }
        // Normalising to an absolute path before resolving means the symlink checks below test the
        // real storage directory, the directory derived from `ID`, and the `.dat` file named from
        // `ID`.
        Path storage = Port211.dataPath(server).toAbsolutePath().normalize();
        Path data = storage.resolve(ID.m_135827_());
        Path file = data.resolve(ID.m_135815_() + ".dat");
        try {
            // Each of the three levels is checked separately, because `isSymbolicLink` only
            // inspects the final path element.
            if (java.nio.file.Files.isSymbolicLink(storage)
                    || java.nio.file.Files.isSymbolicLink(data)
                    || java.nio.file.Files.isSymbolicLink(file)) {
                throw new IllegalStateException("Trader provider pin cannot follow symlinks");
            }
            if (!java.nio.file.Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                return Optional.empty();
            }
            // Anything that is not a plain file, or is larger than 4096 bytes, is refused before
            // any bytes are read.
            if (!java.nio.file.Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || java.nio.file.Files.size(file) > 4096L) {
                throw new IllegalStateException("Invalid trader provider pin file");
            }
            CitiesTraderProviderPin value;
            try (InputStream stream = java.nio.file.Files.newInputStream(file)) {
                // The accounter caps the decoded NBT at 8192. The saved payload sits under a
                // "data" compound, and its absence throws `NoSuchElementException` rather than
                // `IOException`.
                CompoundTag root = Port211.readCompressed(stream, new NbtAccounter(8192L));
                value = Port211.getOrThrow(CODEC.parse(
                        NbtOps.f_128958_, Port211.getCompound(root, "data").orElseThrow()));
            }
            // A legacy pin decodes successfully but is reported as no usable root.
            return SCHEMA.equals(value.schema) ? Optional.of(value.root) : Optional.empty();
        } catch (IOException error) {
            throw new IllegalStateException("Could not read trader provider pin", error);
        }
    }

    /**
     * Ensures the world is pinned to `expectedRoot`: it verifies an existing pin, or writes a new
     * one and then verifies it through a second call.
     */
    static void bind(MinecraftServer server, String expectedRoot) {
        if (!server.m_18695_()) {
            throw new IllegalStateException("Trader pin requires server thread");
        }
        Path storage = Port211.dataPath(server).toAbsolutePath().normalize();
        Path data = storage.resolve(ID.m_135827_());
        Path file = data.resolve(ID.m_135815_() + ".dat");
        try {
            if (java.nio.file.Files.isSymbolicLink(storage)
                    || java.nio.file.Files.isSymbolicLink(data)
                    || java.nio.file.Files.isSymbolicLink(file)) {
                throw new IllegalStateException("Trader provider pin cannot follow symlinks");
            }
        // An existing file is decoded with the same size and accounter limits as `persistedRoot`,
        // then compared against the cached saved-data value.
        if (java.nio.file.Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            if (!java.nio.file.Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    || java.nio.file.Files.size(file) > 4096L) {
                throw new IllegalStateException("Invalid trader provider pin file");
            }
            CitiesTraderProviderPin disk;
            try (InputStream stream = java.nio.file.Files.newInputStream(file)) {
                CompoundTag root = Port211.readCompressed(stream, new NbtAccounter(8192L));
                disk = Port211.getOrThrow(CODEC.parse(
                        NbtOps.f_128958_, Port211.getCompound(root, "data").orElseThrow()));
            }
            CitiesTraderProviderPin cached = TYPE.getIfPresent(SrvPort.storage(server));
            if (!matchesCurrent(expectedRoot, disk, cached)) {
                // The message carries the expected, disk and cached schema and root, with "ABSENT"
                // when nothing is cached, so a mismatch can be diagnosed from the log alone.
                throw new TraderProviderUnavailableException(
                        "Persisted trader provider/catalog/anchor contract changed; expected_schema="
                                + SCHEMA + "; expected=" + expectedRoot
                                + "; disk_schema=" + disk.schema + "; disk=" + disk.root
                                + "; cached_schema=" + (cached == null ? "ABSENT" : cached.schema)
                                + "; cached=" + (cached == null ? "ABSENT" : cached.root));
            }
            } else {
                // A cached pin with no file on disk means storage and disk disagree, so the code
                // stops instead of overwriting the cached pin.
                if (TYPE.getIfPresent(SrvPort.storage(server)) != null) {
                    throw new IllegalStateException(
                            "Trader provider pin missing from disk but cached");
                }
                // The new pin goes into server storage and is flushed with `saveAndJoin`, so the
                // file should exist when that call returns.
                CitiesTraderProviderPin pin = new CitiesTraderProviderPin(expectedRoot);
                pin.m_77762_();
                SrvPort.set(SrvPort.storage(server), TYPE, pin);
                SrvPort.saveAndJoin(SrvPort.storage(server));
                // Checked before recursing; without this guard, a save that wrote nothing would
                // send `bind` back into this branch forever.
                if (!java.nio.file.Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IllegalStateException("Trader provider pin was not persisted");
                }
                // The second call takes the existing-file branch, which re-reads what was written
                // and checks it against both the cache and `expectedRoot`.
                bind(server, expectedRoot);
        }
        } catch (IOException error) {
            throw new IllegalStateException("Could not safely persist trader provider pin", error);
        }
    }
}
