/*
 * Builds a lazy, process-wide map from a replaced mod id to the ids of loaded mods whose {@code
 * replaces} mod property names it, and answers lookups from that map. successorsOf reads the map,
 * and withSuccessorPrefixes calls successorsOf once per given id. The map is cached only after
 * ModList.get succeeds. Before that, every call gets an empty map and nothing is cached, so a
 * later call builds the map again.
 */
package com.ixnovik.cities.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

/**
 * Discovers mod succession declarations from standard Forge metadata.
 *
 * <p>A successor is a loaded mod whose mod properties contain a {@code replaces} string or
 * string collection naming the mod ids it replaces.
 */
public final class ModSuccession {

    public static final String PROPERTY = "replaces";

    /**
     * Null until the first successful build. Concurrent first callers may each build an equal map,
     * and the last assignment is the one kept.
     */
    private static volatile Map<String, Set<String>> table;

    private ModSuccession() {
    }

    public static Set<String> successorsOf(String modId) {
        // A null id and an unknown id both give an empty set rather than null.
        return modId == null ? Set.of() : table().getOrDefault(modId, Set.of());
    }

    /** Returns the given ids followed by a {@code successor:} prefix for every declared successor. */
    public static String[] withSuccessorPrefixes(String... modIds) {
        // LinkedHashSet keeps the caller's ids first, in their order, and drops duplicates.
        // List.of throws on a null element.
        LinkedHashSet<String> out = new LinkedHashSet<>(List.of(modIds));
        for (String id : modIds) {
            // A trailing colon is stripped only for the lookup. For example, if mod b replaces a,
            // then "a:" and "a" both find b, and "b:" is appended after the original ids.
            String modId = id.endsWith(":") ? id.substring(0, id.length() - 1) : id;
            for (String successor : successorsOf(modId)) {
                out.add(successor + ":");
            }
        }
        return out.toArray(String[]::new);
    }

    private static Map<String, Set<String>> table() {
        Map<String, Set<String>> cached = table;
        if (cached != null) {
            return cached;
        }
        ModList mods;
        try {
            // Calling this too early can throw or return null. Either case falls through to the
            // uncached empty map below.
            mods = ModList.get();
        } catch (LinkageError | RuntimeException e) {
            mods = null;
        }
        if (mods == null) {
            return Map.of();
        }
        Map<String, Set<String>> predecessorToSuccessor = new TreeMap<>();
        for (IModInfo successor : mods.getMods()) {
            Object value = successor.getModProperties().get(PROPERTY);
            // The property may be a collection or a single string. Any other value contributes no
            // ids.
            Collection<?> rawIds = value instanceof Collection<?> collection
                    ? collection
                    : (value instanceof String single) ? List.of(single) : List.of();
            for (Object rawId : rawIds) {
                // Non-string entries, blank entries and a mod naming its own id are skipped.
                if (!(rawId instanceof String replaced) || replaced.isBlank()
                        || replaced.equals(successor.getModId())) {
                    continue;
                }
                // Keys are trimmed. The TreeSet removes duplicate successors.
                predecessorToSuccessor
                        .computeIfAbsent(replaced.trim(), ignored -> new TreeSet<>())
                        .add(successor.getModId());
            }
        }
        Map<String, Set<String>> immutable = new TreeMap<>();
        predecessorToSuccessor.forEach((predecessor, successors) ->
                immutable.put(predecessor, Set.copyOf(new ArrayList<>(successors))));
        cached = Map.copyOf(immutable);
        table = cached;
        return cached;
    }
}
