/*
 * Holds a non-empty list of distinct block candidates, in preference order, for each material key.
 * Keys keep the iteration order of the map passed to of. The map is stored unmodifiable and its
 * keys are copied once into keys. rootSha256 walks keys in that order, so the same keys in another
 * order give another root. Candidate sorts its properties by name, so its root does not depend on
 * the caller's map order.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The block states a viewpoint may be built from: for each palette key (a material role such as a
 * platform floor, a stair or a guard) the candidates in order of preference. The registry probe
 * later picks the first candidate the live block registry supports.
 */
public final class ViewpointBlockStatePalette {
    private final Map<Key, List<Candidate>> candidatesByKey;
    private final List<Key> keys;

    private ViewpointBlockStatePalette(Map<Key, List<Candidate>> candidatesByKey) {
        // Receives the already validated, unmodifiable map from of; the private constructor means
        // every instance has passed those checks.
        this.candidatesByKey = candidatesByKey;
        this.keys = List.copyOf(candidatesByKey.keySet());
    }

    /** A palette with the keys in the given order; every key needs at least one candidate. */
    public static ViewpointBlockStatePalette of(Map<Key, List<Candidate>> candidatesByKey) {
        Objects.requireNonNull(candidatesByKey, "candidatesByKey");
        // LinkedHashMap keeps the caller's iteration order; for an unordered input map, that order
        // is whatever the map yields.
        LinkedHashMap<Key, List<Candidate>> copied = new LinkedHashMap<>();
        candidatesByKey.forEach((key, candidates) -> {
            // List.copyOf also rejects null candidates. Example: [a, a] has size 2 but one
            // distinct value, so it is rejected.
            List<Candidate> list = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
            if (list.isEmpty() || list.size() != list.stream().distinct().count()) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_PALETTE_CANDIDATES:" + key.id());
            }
            copied.put(Objects.requireNonNull(key, "key"), list);
        });
        return new ViewpointBlockStatePalette(Collections.unmodifiableMap(copied));
    }

    /** Palette keys in palette order. */
    public List<Key> keys() {
        return keys;
    }

    /** Candidates of one key in order of preference; empty for a key the palette lacks. */
    public List<Candidate> candidates(Key key) {
        return candidatesByKey.getOrDefault(key, List.of());
    }

    public String rootSha256() {
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-block-state-palette:v1")
                .put(keys.size());
        // Each key's id and candidate count go in before its candidate roots, marking where one
        // key's list ends.
        for (Key key : keys) {
            List<Candidate> candidates = candidatesByKey.get(key);
            root.put(key.id()).put(candidates.size());
            candidates.forEach(candidate -> root.put(candidate.rootSha256()));
        }
        return root.finish();
    }

    /** How a candidate's state follows the cell it is placed in. */
    public enum TransformPolicy {
        /** The invariant properties are the whole state. */
        EXACT_INVARIANT,
        /** A stair: its facing follows the ascending direction of the cell. */
        HORIZONTAL_STAIR,
        /** A guard whose north/east/south/west/up connections follow its neighbours. */
        NEIGHBOR_DERIVED_GUARD
    }

    /** A material role; ids are lower-case snake case. */
    public record Key(String id) implements Comparable<Key> {
        public Key {
            Objects.requireNonNull(id, "id");
            // Allows lower-case letters, digits and underscores only; an empty id fails, since the
            // pattern needs at least one character.
            if (!id.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_PALETTE_KEY:" + id);
            }
        }

        @Override
        public int compareTo(Key other) {
            // Orders by id alone; the palette's own key order does not use this.
            return id.compareTo(other.id);
        }
    }

    /**
     * One block a key may use: its namespaced id, the transform policy and the properties set on
     * every placement. The properties keep the sorted order of their names.
     */
    public record Candidate(String blockId, TransformPolicy transformPolicy, Map<String, String> invariantProperties) {
        public Candidate {
            Objects.requireNonNull(blockId, "blockId");
            Objects.requireNonNull(transformPolicy, "transformPolicy");
            // Requires exactly one colon, with a non-empty part on each side drawn from the
            // allowed characters: "a:b/c" passes while "B:c" or "c" fails.
            if (!blockId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_ID:" + blockId);
            }
            // Copying into a TreeMap orders properties by name and rejects a null name or value.
            TreeMap<String, String> sorted = new TreeMap<>();
            Objects.requireNonNull(invariantProperties, "invariantProperties").forEach((name, value) ->
                    sorted.put(Objects.requireNonNull(name, "property"), Objects.requireNonNull(value, "value")));
            invariantProperties = Collections.unmodifiableMap(sorted);
        }

        public String rootSha256() {
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-block-state-candidate:v1")
                    .put(blockId).put(transformPolicy).put(invariantProperties.size());
            invariantProperties.forEach((name, value) -> root.put(name).put(value));
            return root.finish();
        }
    }
}
