/*
 * Bundles a compiled worldgen catalog with its runtime bundle, family sources and authority
 * bindings, and refuses construction unless they agree with each other. The store stages
 * candidates after the worldgen readiness check and keys them by epochHash. That hash is SHA-256
 * over the catalog hash and every family's id and fingerprint.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v9.persistence.V9CatalogAuthorityBindings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;

/**
 * A reload candidate: compiled worldgen catalog, runtime catalog bundle, family
 * sources and v9 authority bindings, checked against each other on construction.
 */
public record DtcReloadCandidate(
        CompiledWorldgenCatalog catalog,
        DtcRuntimeCatalogBundle bundle,
        DtcReloadFamilySources familySources,
        V9CatalogAuthorityBindings catalogAuthorityBindings) {
    /**
     * Fed into the digest first as a fixed domain prefix, so the same inputs hashed for another
     * purpose give a different value.
     */
    private static final byte[] DOMAIN =
            "DTC-RUNTIME-EPOCH\0FORMAT-1\0".getBytes(StandardCharsets.UTF_8);
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Checks run in order: non-null parts, runtime materialization and matching building and road
     * counts, the projection check, then the runtime-assets family's fingerprint and bytes against
     * the catalog, and last the authority bindings.
     */
    public DtcReloadCandidate {
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        Objects.requireNonNull(bundle, "runtime catalog bundle");
        Objects.requireNonNull(familySources, "reload family sources");
        Objects.requireNonNull(catalogAuthorityBindings, "v9 catalog authority bindings");
        RuntimeAssetCatalog.Snapshot runtime = bundle.runtimeAssets();
        if (!runtime.materializationReady()
                || catalog.buildingCount() != runtime.buildingDefinitions().size()
                || catalog.roadCount() != runtime.roadDefinitions().size()) {
            throw new IllegalArgumentException(
                    "runtime assets differ from compiled worldgen catalog");
        }
        try {
            DtcReloadCatalogState.validateCompiledRuntimeAssets(catalog, runtime);
        } catch (IllegalStateException invalidRuntime) {
            throw new IllegalArgumentException(
                    "runtime assets differ from compiled worldgen source projection",
                    invalidRuntime);
        }
        if (!familySources.familyFingerprint(DtcCatalogFamily.RUNTIME_ASSETS).equals(
                        catalog.catalogHash())
                || !MessageDigest.isEqual(
                        familySources.familyBytes(DtcCatalogFamily.RUNTIME_ASSETS),
                        catalog.encoded())) {
            throw new IllegalArgumentException(
                    "runtime-assets family differs from compiled catalog");
        }
        catalogAuthorityBindings.requireCatalog(catalog);
    }

    /**
     * Takes the current runtime bundle and swaps in the given runtime assets; the canonical
     * constructor then runs all consistency checks.
     */
    public DtcReloadCandidate(
            CompiledWorldgenCatalog catalog,
            RuntimeAssetCatalog.Snapshot runtimeAssets,
            DtcReloadFamilySources familySources,
            V9CatalogAuthorityBindings authorityBindings) {
        this(catalog,
                DtcRuntimeCatalogBundle.captureCurrent().withRuntimeAssets(runtimeAssets),
                familySources,
                authorityBindings);
    }

    public Map<DtcCatalogFamily, String> familyFingerprints() {
        return familySources.familyFingerprints();
    }

    public RuntimeAssetCatalog.Snapshot runtimeAssets() {
        return bundle.runtimeAssets();
    }

    /**
     * Not part of construction; the store calls it during staging, so an unready candidate can
     * exist but cannot be staged.
     */
    public void requireWorldgenReady() {
        if (!catalog.worldgenReady()) {
            throw new IllegalStateException(
                    "compiled catalog is not bound and payload-complete");
        }
    }

    /**
     * Recomputed on every call; any change to the catalog hash or to any family's fingerprint
     * changes the result.
     */
    public String epochHash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            update(digest, catalog.catalogHash());
            for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
                update(digest, family.stableId());
                update(digest, familySources.familyFingerprint(family));
            }
            return HEX.formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * Writes a 4-byte big-endian length before the bytes, so ("ab","c") and ("a","bc") hash
     * differently; for example, length 300 is written as 00 00 01 2C.
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24));
        digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8));
        digest.update((byte) bytes.length);
        digest.update(bytes);
    }
}
