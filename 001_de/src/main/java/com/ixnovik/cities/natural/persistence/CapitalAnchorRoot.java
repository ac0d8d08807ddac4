/*
 * Turns a capital layout into one canonical text record and hashes it with SHA-256 into a
 * lowercase hex string. The record holds the schema tag, planner revision, world seed, catalog
 * root digest and anchor count, then each anchor's id, role, dimension and x, y, z in list order.
 * Every entry goes through append, which prefixes both the name and the value with their lengths,
 * so field boundaries stay unambiguous even when a value contains '=', ':' or a newline.
 */
package com.ixnovik.cities.natural.persistence;

import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** Computes a stable SHA-256 over a capital layout and its anchors. */
public final class CapitalAnchorRoot {
    /**
     * First entry of every record, so changing this string changes every digest the class
     * produces.
     */
    public static final String SCHEMA = "dtc-cities-capital-anchor-root-v1";
    private CapitalAnchorRoot() {}
    public static String sha256(CapitalLayout layout) {
        Objects.requireNonNull(layout, "layout");
        StringBuilder builder = new StringBuilder(768);
        append(builder, "schema", SCHEMA); append(builder, "planner_revision", layout.plannerRevision());
        append(builder, "world_seed", layout.worldSeed()); append(builder, "catalog_root_sha256", layout.catalogRootSha256());
        // Recording the count before the entries means a layout whose anchors end early cannot
        // yield the same text as one with more anchors.
        append(builder, "anchor_count", layout.anchors().size());
        for (int i = 0; i < layout.anchors().size(); i++) {
            // Keys carry the list index, so reordering the anchors changes the digest even when
            // the set of anchors is the same.
            CapitalAnchor anchor = layout.anchors().get(i); String prefix = "anchor_" + i + "_";
            append(builder, prefix + "id", anchor.id()); append(builder, prefix + "role", anchor.role().identifier());
            append(builder, prefix + "dimension", anchor.dimension().m_135782_()); append(builder, prefix + "x", anchor.position().m_123341_());
            append(builder, prefix + "y", anchor.position().m_123342_()); append(builder, prefix + "z", anchor.position().m_123343_());
        }
        // The digest is 32 bytes, which gives 64 lowercase hex characters.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(builder.toString().getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException("JVM has no SHA-256 implementation", e); }
    }
    private static void append(StringBuilder builder, String name, Object o) {
        // For example, name "x" with value 12 appends "1:x=2:12\n". A null value is written as the
        // text "null".
        String value = Objects.toString(o); builder.append(name.length()).append(':').append(name).append('=').append(value.length()).append(':').append(value).append('\n');
    }
}
