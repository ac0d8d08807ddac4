/*
 * Builds a fingerprint of the data packs a reload chose. compile walks the resource manager's
 * packs in order and turns each into a PackEntry through entry. It rejects an empty selection or a
 * repeated id, then hands the list to Manifest.of, which writes a length-prefixed canonical text
 * and stores its SHA-256. Any RuntimeException while listing or reading a pack becomes a failed
 * Result with a message instead of escaping.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.mixin.v9.V9FilePackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9PathPackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9VanillaPackResourcesAccessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Compiles the ordered manifest of the data packs a reload selected: one entry per pack in
 * resource-manager order, with its id, kind, source location and server-data namespaces, and a
 * SHA-256 root over the canonical text. A pack that cannot be read makes the result a failure
 * instead of throwing, so the outcome still reaches the coordinator's stage.
 */
public final class V9SelectedPackManifestCompiler {
    /**
     * Written first into the canonical text as a domain tag, with FORMAT_VERSION right after it; a
     * change to the text layout in Manifest.of needs a new version, or both layouts would share
     * one version line.
     */
    static final String DOMAIN = "DTC-V9-SELECTED-PACK-MANIFEST";
    static final int FORMAT_VERSION = 1;

    private V9SelectedPackManifestCompiler() {
    }

    public static Result compile(ResourceManager resourceManager) {
        Objects.requireNonNull(resourceManager, "reload resource manager");
        final List<PackEntry> entries = new ArrayList<>();
        try {
            // The try also covers entry(), so a null pack id ends as the detail "selected packs
            // could not be listed: pack id", taken from requireNonNull's message; an exception
            // without a message is named by its simple class name.
            for (PackResources pack : resourceManager.m_7536_().toList()) {
                entries.add(entry(pack));
            }
        } catch (RuntimeException exception) {
            return Result.failure("selected packs could not be listed: "
                    + (exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage()));
        }
        if (entries.isEmpty()) {
            return Result.failure("the reload selected no data packs");
        }
        // Entries keep resource-manager order; the set only finds repeats, and the first id seen
        // twice is named in the failure.
        final TreeSet<String> ids = new TreeSet<>();
        for (PackEntry entry : entries) {
            if (!ids.add(entry.packId())) {
                return Result.failure("pack id selected twice: " + entry.packId());
            }
        }
        return Result.success(Manifest.of(entries));
    }

    /**
     * The accessor interfaces are tested in this order, so a pack implementing several takes the
     * first kind. An archive source joins absolute path, length and last-modified time, e.g.
     * "/w/p.zip#4096@1234", so replacing a zip in place changes the root; a null file gives an
     * empty source.
     */
    private static PackEntry entry(PackResources pack) {
        final String id = Objects.requireNonNull(pack.m_5542_(), "pack id");
        final PackKind kind;
        final String source;
        if (pack instanceof V9FilePackResourcesAccessor file) {
            final File archive = file.dtcSettlements$v9File();
            kind = PackKind.ARCHIVE;
            source = archive == null ? "" : archive.getAbsolutePath()
                    + "#" + archive.length() + "@" + archive.lastModified();
        } else if (pack instanceof V9PathPackResourcesAccessor path) {
            final Path root = path.dtcSettlements$v9Root();
            kind = PackKind.DIRECTORY;
            source = root == null ? "" : root.toAbsolutePath().normalize().toString();
        } else if (pack instanceof V9VanillaPackResourcesAccessor vanilla) {
            kind = PackKind.BUILT_IN;
            final List<String> roots = new ArrayList<>();
            for (Path root : vanilla.dtcSettlements$v9RootPaths()) {
                roots.add(root.toString());
            }
            source = String.join(";", roots);
        } else {
            // Any other pack class chooses BUILT_IN or OTHER by m_246538_ and uses its class name
            // as the source; that flag is stored as builtIn for every kind.
            kind = pack.m_246538_() ? PackKind.BUILT_IN : PackKind.OTHER;
            source = pack.getClass().getName();
        }
        // The TreeSet sorts and drops duplicates, so the root does not depend on the order in
        // which m_5698_ returns namespaces.
        final List<String> namespaces = List.copyOf(new TreeSet<>(pack.m_5698_(PackType.SERVER_DATA)));
        return new PackEntry(id, kind, pack.m_246538_(), source, namespaces);
    }

    public enum PackKind {
        ARCHIVE,
        DIRECTORY,
        BUILT_IN,
        OTHER
    }

    /** One selected pack, in the order the resource manager lists it. */
    public record PackEntry(
            String packId,
            PackKind kind,
            boolean builtIn,
            String source,
            List<String> namespaces) {
        public PackEntry {
            Objects.requireNonNull(packId, "pack id");
            Objects.requireNonNull(kind, "pack kind");
            Objects.requireNonNull(source, "pack source");
            namespaces = List.copyOf(namespaces);
        }
    }

    /** Ordered pack entries with the SHA-256 root of their canonical text. */
    public record Manifest(List<PackEntry> packs, String manifestRoot) {
        public Manifest {
            packs = List.copyOf(packs);
            // Every Manifest, including one built directly instead of through of, must carry a
            // root that Hashing.isSha256 accepts.
            if (!Hashing.isSha256(manifestRoot)) {
                throw new IllegalArgumentException("manifest root must be lowercase sha256");
            }
        }

        /**
         * Order: domain, version, pack count, then per pack the id, kind name, 1 or 0 for builtIn,
         * source, namespace count and namespaces. A pack "a" of kind DIRECTORY with namespaces [x]
         * adds "1:a\n9:DIRECTORY\n0\n…1\n1:x\n". Reordering packs changes the root.
         */
        static Manifest of(List<PackEntry> packs) {
            final StringBuilder canonical = new StringBuilder(256 + packs.size() * 128);
            append(canonical, DOMAIN);
            canonical.append(FORMAT_VERSION).append('\n');
            canonical.append(packs.size()).append('\n');
            for (PackEntry pack : packs) {
                append(canonical, pack.packId());
                append(canonical, pack.kind().name());
                canonical.append(pack.builtIn() ? 1 : 0).append('\n');
                append(canonical, pack.source());
                canonical.append(pack.namespaces().size()).append('\n');
                for (String namespace : pack.namespaces()) {
                    append(canonical, namespace);
                }
            }
            return new Manifest(packs,
                    Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        }

        public List<String> packIds() {
            return packs.stream().map(PackEntry::packId).toList();
        }
    }

    /** Either a manifest or the reason none could be compiled. */
    public record Result(Optional<Manifest> manifest, String detail) {
        public Result {
            Objects.requireNonNull(manifest, "manifest");
            Objects.requireNonNull(detail, "detail");
        }

        static Result success(Manifest manifest) {
            return new Result(Optional.of(manifest), "compiled");
        }

        static Result failure(String detail) {
            return new Result(Optional.empty(), detail);
        }

        public boolean compiled() {
            return manifest.isPresent();
        }
    }

    static void append(StringBuilder builder, String value) {
        // The prefix counts String.length chars, not UTF-8 bytes ("é" gives "1:é\n"), and keeps a
        // value holding ':' or '\n' from running into the next field.
        builder.append(value.length()).append(':').append(value).append('\n');
    }
}
