/*
 * Reads a fixed list of registries from one frozen registry access and turns each into a section
 * of sorted entry ids plus its alias journal. It then hashes all sections into one root.
 * captureForPromotion does not throw for a missing required registry or a failed read; it returns
 * a rejected PromotionResult with a reason instead. A missing registry outside the required list
 * is skipped. Snapshot keeps the exact frozen access it read from, so the coordinator can check by
 * identity that the snapshot and the observed tags share one instance.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.quavero.settlements.common.crypto.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Captures the effective worldgen registries of one frozen registry access for load-generation
 * promotion: per worldgen registry the sorted entry ids and its alias journal, with a SHA-256 root
 * over the canonical text. The capture is pure, so it may run ahead on another thread for the
 * same frozen access.
 */
public final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * Changing either constant changes every snapshot root, even over identical registries.
     */
    static final String DOMAIN = "DTC-V9-EFFECTIVE-WORLDGEN-REGISTRY-SNAPSHOT";
    static final int FORMAT_VERSION = 1;

    /** The registries whose contents decide what a world generates, in canonical order. */
    private static final List<ResourceKey<? extends Registry<?>>> WORLDGEN_REGISTRIES = List.of(
            Registries.f_256787_,
            Registries.f_256862_,
            Registries.f_256932_,
            Registries.f_256865_,
            Registries.f_257040_,
            Registries.f_273919_,
            Registries.f_256952_,
            Registries.f_257003_,
            Registries.f_256911_,
            Registries.f_256988_,
            Registries.f_256944_,
            Registries.f_256998_,
            Registries.f_256948_,
            Registries.f_257011_,
            Registries.f_256729_
    );
    /** Registries a valid promotion cannot lack. */
    private static final List<ResourceKey<? extends Registry<?>>> REQUIRED_REGISTRIES = List.of(
            Registries.f_256787_,
            Registries.f_256932_,
            Registries.f_256952_,
            Registries.f_256944_,
            Registries.f_256998_
    );

    private V9EffectiveWorldgenRegistrySnapshotCompiler() {
    }

    /**
     * Walks the registry list in its fixed order, so section order, and with it the root, never
     * depends on the access's own iteration. A skipped optional registry leaves no section and so
     * changes the root. Any RuntimeException while reading, including a journal revision refused
     * in section, becomes a rejection carrying the exception's message, or its simple class name
     * when there is none.
     */
    static PromotionResult captureForPromotion(RegistryAccess.Frozen frozen) {
        if (frozen == null) {
            return PromotionResult.rejected("no frozen registry access was observed");
        }
        final List<RegistrySection> sections = new ArrayList<>();
        try {
            for (ResourceKey<? extends Registry<?>> key : WORLDGEN_REGISTRIES) {
                final Optional<? extends Registry<?>> registry = frozen.m_6632_(key);
                if (registry.isEmpty()) {
                    if (REQUIRED_REGISTRIES.contains(key)) {
                        return PromotionResult.rejected(
                                "frozen registries lack " + key.m_135782_());
                    }
                    continue;
                }
                sections.add(section(key, registry.get()));
            }
        } catch (RuntimeException exception) {
            return PromotionResult.rejected("worldgen registries could not be read: "
                    + (exception.getMessage() == null
                    ? exception.getClass().getSimpleName() : exception.getMessage()));
        }
        return PromotionResult.captured(Snapshot.of(frozen, sections));
    }

    private static RegistrySection section(
            ResourceKey<? extends Registry<?>> key,
            Registry<?> registry) {
        final List<String> ids = new ArrayList<>();
        for (ResourceLocation id : registry.m_6566_()) {
            ids.add(id.toString());
        }
        // Sorting the id strings by natural order makes a section independent of the order entries
        // were registered in.
        ids.sort(null);
        // Ordinal zero with no edges is what a registry without a journal contributes.
        long aliasOrdinal = 0L;
        final List<String> aliases = new ArrayList<>();
        // Only a transformed MappedRegistry carries a journal; every other registry has no aliases.
        if (registry instanceof MappedRegistry<?> && registry instanceof V9RegistryAliasJournalPort port) {
            final V9RegistryAliasJournalHooks.Snapshot journal = port.dtcSettlements$v9AliasJournalSnapshot();
            // A journal of any other revision throws, which captureForPromotion turns into a
            // rejection.
            if (!V9RegistryAliasJournalHooks.journalRevision().equals(journal.revision())) {
                throw new IllegalStateException("unknown alias journal revision " + journal.revision());
            }
            aliasOrdinal = journal.mutationOrdinal();
            // Edges keep the journal's order and are written as "from->to".
            for (V9RegistryAliasJournalHooks.Edge edge : journal.edges()) {
                aliases.add(edge.from() + "->" + edge.to());
            }
        }
        return new RegistrySection(key.m_135782_().toString(), ids, aliasOrdinal, aliases);
    }

    /** One worldgen registry: sorted entry ids and its alias edges. */
    public record RegistrySection(
            String registryId,
            List<String> entryIds,
            long aliasMutationOrdinal,
            List<String> aliasEdges) {
        /**
         * Copies both lists, so changes the caller makes to its lists afterwards cannot alter a
         * section.
         */
        public RegistrySection {
            Objects.requireNonNull(registryId, "registry id");
            entryIds = List.copyOf(entryIds);
            aliasEdges = List.copyOf(aliasEdges);
        }
    }

    /** The captured registries, bound to the exact frozen access they were read from. */
    public static final class Snapshot {
        private final RegistryAccess.Frozen registries;
        private final List<RegistrySection> sections;
        private final String snapshotRoot;

        private Snapshot(
                RegistryAccess.Frozen registries,
                List<RegistrySection> sections,
                String snapshotRoot) {
            this.registries = registries;
            this.sections = List.copyOf(sections);
            this.snapshotRoot = snapshotRoot;
        }

        /**
         * The canonical text holds the domain, the version and the section count. Each section
         * then adds its id, entry count and ids, alias ordinal, edge count and edges. Counts come
         * ahead of each list so every id stays tied to its section. A registry with three ids and
         * no journal adds its id, 3, the three ids, 0 and 0. Only this method builds snapshots, so
         * a root always matches its sections.
         */
        static Snapshot of(RegistryAccess.Frozen registries, List<RegistrySection> sections) {
            final StringBuilder canonical = new StringBuilder(4096);
            V9SelectedPackManifestCompiler.append(canonical, DOMAIN);
            canonical.append(FORMAT_VERSION).append('\n');
            canonical.append(sections.size()).append('\n');
            for (RegistrySection section : sections) {
                V9SelectedPackManifestCompiler.append(canonical, section.registryId());
                canonical.append(section.entryIds().size()).append('\n');
                for (String id : section.entryIds()) {
                    V9SelectedPackManifestCompiler.append(canonical, id);
                }
                canonical.append(section.aliasMutationOrdinal()).append('\n');
                canonical.append(section.aliasEdges().size()).append('\n');
                for (String edge : section.aliasEdges()) {
                    V9SelectedPackManifestCompiler.append(canonical, edge);
                }
            }
            return new Snapshot(registries, sections,
                    Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        }

        /**
         * Returns the same instance that was read, so callers can compare it by identity with the
         * access they observed.
         */
        public RegistryAccess.Frozen registries() {
            return registries;
        }

        public List<RegistrySection> sections() {
            return sections;
        }

        public String snapshotRoot() {
            return snapshotRoot;
        }
    }

    /** Either a snapshot ready for promotion or the reason it was rejected. */
    public record PromotionResult(Optional<Snapshot> snapshot, String detail) {
        /**
         * Both parts are required. A rejected result has an empty snapshot and a reason; a
         * captured one has the detail "captured".
         */
        public PromotionResult {
            Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(detail, "detail");
        }

        static PromotionResult captured(Snapshot snapshot) {
            return new PromotionResult(Optional.of(snapshot), "captured");
        }

        static PromotionResult rejected(String detail) {
            return new PromotionResult(Optional.empty(), detail);
        }

        /**
         * Readiness depends only on whether a snapshot is present; the detail text is never
         * consulted.
         */
        public boolean ready() {
            return snapshot.isPresent();
        }
    }
}
