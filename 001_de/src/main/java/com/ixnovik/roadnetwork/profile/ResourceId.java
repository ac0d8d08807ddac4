/*
 * Checked namespaced identifier: both parts must be non-empty and use only lowercase letters,
 * digits, underscore, hyphen or dot, and the path may also contain a slash. Ordering compares the
 * joined namespace:path text.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Objects;

/**
 * A namespaced id ({@code namespace:path}) with Minecraft's character rules. An id without a
 * namespace gets {@code minecraft}.
 */
public record ResourceId(String namespace, String path) implements Comparable<ResourceId> {
    public ResourceId {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(path, "path");
        if (namespace.isEmpty() || path.isEmpty()) {
            throw new IllegalArgumentException("empty resource id part");
        }
        for (int i = 0; i < namespace.length(); i++) {
            if (!validNamespaceChar(namespace.charAt(i))) {
                throw new IllegalArgumentException("invalid namespace: " + namespace);
            }
        }
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!validNamespaceChar(c) && c != '/') {
                throw new IllegalArgumentException("invalid path: " + path);
            }
        }
    }

    public static ResourceId of(String id) {
        Objects.requireNonNull(id, "id");
        // Only the first colon splits, so "a:b:c" puts "b:c" in the path, where that colon fails
        // the check; "stone" becomes minecraft:stone, and ":x" fails for an empty namespace.
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceId("minecraft", id)
                : new ResourceId(id.substring(0, colon), id.substring(colon + 1));
    }

    private static boolean validNamespaceChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.';
    }

    @Override
    public int compareTo(ResourceId other) {
        // Comparing the joined strings keeps the sort order the same as toString, which is the
        // order the registry's TreeMap uses.
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
