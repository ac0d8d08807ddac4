package de.quavero.settlements.runtime.compat;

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
 * Legacy-identity succession lookup backed by the mod property
 * {@code replaces}: when mod X declares {@code replaces = "y"}, X is listed
 * as a successor of namespace {@code y}.
 */
public final class ModSuccession {
    public static final String PROPERTY = "replaces";
    /**
     * Built on first successful lookup and published through the volatile field. Two threads may
     * both build it, but both get equal maps.
     */
    private static volatile Map<String, Set<String>> table;

    private ModSuccession() {}

    /** Namespaces declaring {@code modId} their replacement (deterministic order). */
    public static Set<String> successorsOf(String modId) {
        if (modId == null) return Set.of();
        return table().getOrDefault(modId, Set.of());
    }

    /** Append the {@code "<successor>:"} prefixes {@link #successorsOf} implies for the given
     *  namespaces (a trailing colon is stripped first), in encounter order, deduplicated. */
    public static String[] withSuccessorPrefixes(String... namespaces) {
        // The given namespaces come first, in their original form with or without a colon. Added
        // successor prefixes always end in a colon; ("old:") with successor "new" gives ["old:",
        // "new:"].
        Set<String> out = new LinkedHashSet<>(List.of(namespaces));
        for (String namespace : namespaces) {
            String stripped = namespace.endsWith(":")
                    ? namespace.substring(0, namespace.length() - 1) : namespace;
            for (String successor : successorsOf(stripped)) out.add(successor + ":");
        }
        return out.toArray(String[]::new);
    }

    private static Map<String, Set<String>> table() {
        Map<String, Set<String>> t = table;
        if (t != null) return t;
        ModList list;
        // Without a usable mod list the empty result is not cached, so a later call tries again.
        try { list = ModList.get(); } catch (LinkageError | RuntimeException e) { list = null; }
        if (list == null) return Map.of();
        Map<String, Set<String>> built = new TreeMap<>();
        for (IModInfo mod : list.getMods()) {
            for (Object entry : declarations(mod.getModProperties().get(PROPERTY))) {
                if (!(entry instanceof String old) || old.isBlank() || old.equals(mod.getModId())) {
                    continue; // Malformed and self declarations are ignored.
                }
                // The TreeSet keeps the successors of one namespace sorted by mod id.
                built.computeIfAbsent(old.trim(), k -> new TreeSet<>()).add(mod.getModId());
            }
        }
        TreeMap<String, Set<String>> immutable = new TreeMap<>();
        built.forEach((k, v) -> immutable.put(k, Set.copyOf(new ArrayList<>(v))));
        t = Map.copyOf(immutable);
        table = t;
        return t;
    }

    /**
     * The property may be a single string or a collection; any other value gives no declarations.
     */
    private static Iterable<?> declarations(Object raw) {
        if (raw instanceof Collection<?> collection) return collection;
        return raw instanceof String single ? List.of(single) : List.of();
    }

}
