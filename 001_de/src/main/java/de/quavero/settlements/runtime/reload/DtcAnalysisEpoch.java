/*
 * Holds one analysis epoch: a compiled worldgen catalog together with its runtime bundle, reload
 * family sources and catalog authority bindings. The compact constructor refuses to build the
 * record unless all of these agree. Counts must match the runtime snapshot, and the runtime-assets
 * family must carry the catalog's hash and exact bytes. The bindings must also accept the catalog.
 * The accessors add nothing beyond delegating.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v9.persistence.V9CatalogAuthorityBindings;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Objects;

public record DtcAnalysisEpoch(
        long sequence,
        String epochHash,
        CompiledWorldgenCatalog catalog,
        DtcRuntimeCatalogBundle bundle,
        DtcReloadFamilySources familySources,
        V9CatalogAuthorityBindings catalogAuthorityBindings) {
    /**
     * Reassigning familySources and catalogAuthorityBindings here sets the stored fields, so null
     * values fail with their labels instead of being stored.
     */
    public DtcAnalysisEpoch {
        if (sequence < 1L) {
            throw new IllegalArgumentException("epoch sequence must be positive");
        }
        // Exactly 64 lowercase hex characters; uppercase or shorter strings are rejected.
        if (epochHash == null || !epochHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid DTC epoch hash");
        }
        // The null checks come first, so the count comparisons never touch a null catalog or
        // bundle; building and road counts must equal the runtime snapshot's definition lists.
        if (catalog == null || bundle == null
                || catalog.buildingCount() != bundle.runtimeAssets().buildingDefinitions().size()
                || catalog.roadCount() != bundle.runtimeAssets().roadDefinitions().size()) {
            throw new IllegalArgumentException("DTC epoch catalog/runtime projection mismatch");
        }
        familySources = Objects.requireNonNull(familySources, "reload family sources");
        catalogAuthorityBindings = Objects.requireNonNull(
                catalogAuthorityBindings, "v9 catalog authority bindings");
        // Both the fingerprint string and the raw bytes must match, so a source with the right
        // hash but different encoded bytes is still rejected.
        if (!familySources.familyFingerprint(DtcCatalogFamily.RUNTIME_ASSETS)
                .equals(catalog.catalogHash())
                || !MessageDigest.isEqual(
                familySources.familyBytes(DtcCatalogFamily.RUNTIME_ASSETS),
                catalog.encoded())) {
            throw new IllegalArgumentException(
                    "DTC epoch runtime-assets source differs from compiled catalog");
        }
        // Runs last, after the catalog is known to agree with its runtime-assets source.
        catalogAuthorityBindings.requireCatalog(catalog);
    }

    public RuntimeAssetCatalog.Snapshot runtimeAssets() {
        return bundle.runtimeAssets();
    }

    public Map<DtcCatalogFamily, String> familyFingerprints() {
        return familySources.familyFingerprints();
    }
}
