/*
 * Keeps a journal of alias edges for each live MappedRegistry and hands out sorted, immutable
 * snapshots of it. MappedRegistry reports each added alias and each clear through the two hook
 * methods, and reads the journal back with snapshotFromRegistry. Each public entry point first
 * checks that its direct caller is declared in MappedRegistry. All journals live in one list of
 * weakly held registries, guarded by that list's monitor; entries whose registry has been
 * collected are removed during any later lookup.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-registry journal of alias mutations.
 *
 * <p>The journal is fed and read only by the transformed {@code MappedRegistry};
 * every entry point checks its direct caller. Registries are held weakly and
 * their journals are dropped once the registry has been collected.
 */
public final class V9RegistryAliasJournalHooks {
    /**
     * Copied into every snapshot and returned by journalRevision(), so a snapshot carries the
     * format it was built under.
     */
    private static final String JOURNAL_REVISION = "DTC-V9-BASE-MAPPED-REGISTRY-ALIAS-JOURNAL-V1";

    /**
     * RETAIN_CLASS_REFERENCE is required for StackFrame.getDeclaringClass in the caller check;
     * without it that call throws UnsupportedOperationException.
     */
    private static final StackWalker WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * Accessed only while holding its own monitor; lookups scan it linearly, so its length is the
     * number of registries seen but not yet pruned.
     */
    private static final List<JournalEntry> JOURNALS = new ArrayList<>();

    private V9RegistryAliasJournalHooks() {
    }

    /**
     * Records the edge from -> to and advances the registry's mutation ordinal, creating the
     * journal on first use.
     */
    public static void afterAliasAdded(
            final MappedRegistry<?> registry,
            final ResourceLocation from,
            final ResourceLocation to) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(from, "alias from");
        Objects.requireNonNull(to, "alias to");
        // A self-alias is dropped before the journal is touched, so it neither records an edge nor
        // advances the ordinal.
        if (from.equals(to)) {
            return;
        }
        synchronized (JOURNALS) {
            final JournalState state = journalFor(registry, true);
            // putIfAbsent keeps the first target: adding a -> b twice leaves one edge and advances
            // the ordinal twice, while adding a -> c afterwards throws and leaves both the map and
            // the ordinal unchanged.
            final ResourceLocation previous = state.edges.putIfAbsent(from, to);
            if (previous != null && !previous.equals(to)) {
                throw new IllegalStateException("registry alias journal diverged from mutation");
            }
            state.mutationOrdinal++;
        }
    }

    /**
     * Empties the registry's edges but still counts as a mutation.
     */
    public static void afterAliasesCleared(final MappedRegistry<?> registry) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");
        synchronized (JOURNALS) {
            // Creates the journal if it is absent, so clearing a registry that has never been seen
            // leaves an empty journal with ordinal 1.
            final JournalState state = journalFor(registry, true);
            state.edges.clear();
            state.mutationOrdinal++;
        }
    }

    /**
     * Builds a snapshot for the registry; if no journal exists, the result has ordinal 0 and no
     * edges.
     */
    public static Snapshot snapshotFromRegistry(final MappedRegistry<?> registry) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");
        synchronized (JOURNALS) {
            // With create set to false, a read never registers a registry in the journal list.
            final JournalState state = journalFor(registry, false);
            final List<Edge> edges = new ArrayList<>(state == null ? 0 : state.edges.size());
            if (state != null) {
                state.edges.forEach((from, to) -> edges.add(new Edge(from, to)));
            }
            // Sorting by source and then by target makes the edge order independent of insertion
            // order; for example, after adding c -> d and then a -> b, the snapshot lists a -> b
            // first.
            edges.sort(Comparator.comparing(Edge::from).thenComparing(Edge::to));
            return new Snapshot(
                    registry, V9RegistryAliasJournalHooks.JOURNAL_REVISION,
                    state == null ? 0L : state.mutationOrdinal, edges);
        }
    }

    static String journalRevision() {
        return V9RegistryAliasJournalHooks.JOURNAL_REVISION;
    }

    /**
     * Looks up the journal by reference identity and prunes collected entries on the same pass. It
     * returns null only when create is false and no journal exists.
     */
    private static JournalState journalFor(
            final MappedRegistry<?> registry,
            final boolean create) {
        JournalState state = null;
        // Walking backwards means that removing an index does not shift entries that are still to
        // be visited. The loop does not stop at a match, so every collected entry is pruned.
        for (int index = JOURNALS.size() - 1; index >= 0; index--) {
            final JournalEntry entry = JOURNALS.get(index);
            final MappedRegistry<?> current = entry.registry.get();
            if (current == null) {
                JOURNALS.remove(index);
            } else if (current == registry) {
                state = entry.state;
            }
        }
        if (state == null && create) {
            state = new JournalState();
            JOURNALS.add(new JournalEntry(new WeakReference<>(registry), state));
        }
        return state;
    }

    /**
     * Throws unless the frame two levels up is declared in MappedRegistry itself; code declared in
     * a subclass or in any other class is rejected.
     */
    private static void requireConcreteRegistryCaller() {
        // Frame 0 is this method, frame 1 the public hook, frame 2 its caller.
        final Class<?> caller = WALKER.walk(stream -> stream.skip(2).findFirst()
                .map(StackWalker.StackFrame::getDeclaringClass)
                .orElse(null));
        // The comparison is by class identity, so a frame that is missing (null) also fails.
        if (caller != MappedRegistry.class) {
            throw new IllegalStateException(
                    "only the transformed MappedRegistry may access the alias journal");
        }
    }

    /**
     * Mutable per-registry state, read and written only under the journal list's monitor.
     */
    private static final class JournalState {
        private final Map<ResourceLocation, ResourceLocation> edges = new LinkedHashMap<>();
        /**
         * Counts every accepted add (repeats included) and every clear since the journal was
         * created.
         */
        private long mutationOrdinal;
    }

    private record JournalEntry(
            WeakReference<MappedRegistry<?>> registry,
            JournalState state) {
    }

    /**
     * One immutable alias edge.
     */
    record Edge(
            ResourceLocation from,
            ResourceLocation to) {
        Edge {
            Objects.requireNonNull(from, "alias from");
            Objects.requireNonNull(to, "alias to");
        }
    }

    /**
     * Captures the registry reference, the revision, the ordinal and the sorted edges at the
     * moment it is taken; later mutations do not change it.
     */
    public static final class Snapshot {
        private final MappedRegistry<?> registryIdentity;
        private final String revision;
        private final long mutationOrdinal;
        private final List<Edge> edges;

        private Snapshot(
                final MappedRegistry<?> registryIdentity,
                final String revision,
                final long mutationOrdinal,
                final List<Edge> edges) {
            this.registryIdentity = Objects.requireNonNull(registryIdentity, "registry identity");
            this.revision = Objects.requireNonNull(revision, "journal revision");
            this.mutationOrdinal = mutationOrdinal;
            // List.copyOf yields an unmodifiable list and rejects null elements.
            this.edges = List.copyOf(edges);
        }

        MappedRegistry<?> registryIdentity() {
            return registryIdentity;
        }

        String revision() {
            return revision;
        }

        long mutationOrdinal() {
            return mutationOrdinal;
        }

        List<Edge> edges() {
            return edges;
        }
    }
}
