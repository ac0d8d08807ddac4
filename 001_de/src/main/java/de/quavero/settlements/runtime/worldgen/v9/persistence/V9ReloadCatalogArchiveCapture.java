/*
 * Binds one analysis epoch's compiled worldgen catalog to a persisted archive of all its reload
 * families. create checks the epoch hash format, catalog readiness and authority bindings, and
 * requires the retained runtime-assets family to be byte-identical to the compiled catalog. It
 * then records every family's fingerprint and bytes in a manifest and builds the archive from
 * them. The compact constructor ties the record's manifest to the archive's own through their
 * canonical bytes.
 */
package de.quavero.settlements.runtime.worldgen.v9.persistence;

import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;
import de.quavero.settlements.runtime.reload.DtcReloadFamilySources;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

/** One epoch-bound compiled catalog plus its exact reload-family archive. */
public record V9ReloadCatalogArchiveCapture(
        V9CatalogBundleManifest manifest,
        V9PersistedCatalogArchive archive
) {
    public V9ReloadCatalogArchiveCapture {
        Objects.requireNonNull(manifest, "v9 catalog manifest");
        Objects.requireNonNull(archive, "v9 catalog archive");
        // Compared by canonical bytes rather than identity, so a decoded archive can be paired
        // with a separately held manifest.
        if (!MessageDigest.isEqual(manifest.canonicalBytes(), archive.manifest().canonicalBytes())) {
            throw new IllegalArgumentException("v9 catalog archive manifest differs from its capture");
        }
    }

    public static V9ReloadCatalogArchiveCapture capture(DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(epoch, "DTC analysis epoch");
        return create(epoch.epochHash(), epoch.catalog(), epoch.familySources(),
                epoch.catalogAuthorityBindings());
    }

    public static V9ReloadCatalogArchiveCapture create(
            String epochHash,
            CompiledWorldgenCatalog catalog,
            DtcReloadFamilySources familySources,
            V9CatalogAuthorityBindings bindings
    ) {
        // Exactly 64 lowercase hex characters, the form of a hex SHA-256; uppercase or a
        // 63-character value is rejected.
        if (epochHash == null || !epochHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("catalog epoch hash must be a lowercase SHA-256 value");
        }
        Objects.requireNonNull(catalog, "compiled worldgen catalog");
        DtcReloadFamilySources sources = Objects.requireNonNull(familySources, "reload family sources");
        V9CatalogAuthorityBindings authorities =
                Objects.requireNonNull(bindings, "v9 catalog authority bindings");
        catalog.requireWorldgenReady();
        authorities.requireCatalog(catalog);
        byte[] compiledEncoding = catalog.encoded();
        byte[] retainedRuntimeAssets = sources.familyBytes(DtcCatalogFamily.RUNTIME_ASSETS);
        // Both the bytes and the fingerprint must agree, so the archived runtime-assets family is
        // the exact encoding of the catalog being captured.
        if (!MessageDigest.isEqual(compiledEncoding, retainedRuntimeAssets)
                || !sources.familyFingerprint(DtcCatalogFamily.RUNTIME_ASSETS)
                .equals(catalog.catalogHash())) {
            throw new IllegalArgumentException("retained runtime-assets source differs from compiled catalog");
        }
        // Called for its check only: failing to read the retained bytes under
        // catalog.catalogHash() aborts the capture.
        CompiledWorldgenCatalog.readVerified(retainedRuntimeAssets, catalog.catalogHash());

        ArrayList<V9CatalogBundleManifest.FamilyHash> hashes =
                new ArrayList<>(DtcCatalogFamily.values().length);
        LinkedHashMap<String, byte[]> bytes = new LinkedHashMap<>();
        // Enum order is acceptable here because the archive reorders families by sorted stable id,
        // and it checks each family's bytes against the manifest hash recorded from these
        // fingerprints.
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            hashes.add(new V9CatalogBundleManifest.FamilyHash(
                    family.stableId(), sources.familyFingerprint(family)));
            bytes.put(family.stableId(), sources.familyBytes(family));
        }
        V9CatalogBundleManifest manifest = new V9CatalogBundleManifest(
                hashes,
                epochHash,
                catalog.catalogHash(),
                catalog.sourceCatalogHash(),
                authorities.providerFingerprint(),
                authorities.connectorFingerprint(),
                authorities.roadSourceFingerprint(),
                authorities.externalAdapterFingerprint()
        );
        // The archive is built with its default limits.
        return new V9ReloadCatalogArchiveCapture(
                manifest, V9PersistedCatalogArchive.create(manifest, bytes));
    }
}
