/*
 * Parses and formats namespaced asset ids. parse splits at the first colon, falls back to
 * DEFAULT_NAMESPACE for a bare path, and checks both halves by pattern and the path by segment.
 * isValid gives the same check as a boolean, and AssetId.canonical joins the halves back with a
 * colon.
 */
package de.quavero.settlements.common.util;

import java.util.Objects;

/** Namespaced asset ids ("namespace:path") as the runtime and exporter spell them. */
public final class AssetIds {
    public static final String DEFAULT_NAMESPACE = "b7_settlements";

    private AssetIds() {}

    public record AssetId(String namespace, String path) {
        public AssetId {
            Objects.requireNonNull(namespace, "namespace");
            Objects.requireNonNull(path, "path");
        }

        public String canonical() {
            return namespace + ":" + path;
        }

        @Override
        public String toString() {
            return canonical();
        }
    }

    /**
     * Parses "namespace:path" or a bare path (default namespace). Namespace [a-z0-9_.-]+, path
     * [a-z0-9_./-]+ without empty, "." or ".." segments; anything else throws.
     */
    public static AssetId parse(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("asset id is missing");
        }
        int colon = value.indexOf(':');
        // Only the first colon splits, so "a:b:c" leaves "b:c" as the path, which the path pattern
        // then rejects. ":x" gives an empty namespace, which is also rejected.
        String namespace = colon < 0 ? DEFAULT_NAMESPACE : value.substring(0, colon);
        String path = colon < 0 ? value : value.substring(colon + 1);
        if (!namespace.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("invalid asset namespace in " + value);
        }
        if (!path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid asset path in " + value);
        }
        // The -1 limit keeps trailing empty segments, so "roads/" and "a//b" fail, as do "./x" and
        // "x/../y".
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("invalid asset path segment in " + value);
            }
        }
        return new AssetId(namespace, path);
    }

    public static boolean isValid(String value) {
        try {
            parse(value);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
