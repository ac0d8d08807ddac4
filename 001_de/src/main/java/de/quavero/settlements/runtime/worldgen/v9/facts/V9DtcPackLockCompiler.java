/*
 * Builds one canonical text from a fixed domain and version, the manifest root, the registry
 * snapshot root, the epoch and catalog hashes, and every catalog family's fingerprint. It hashes
 * that text into the pack-lock root carried by the returned DtcPackLock. The coordinator calls
 * compile during promotion, after the registry snapshot was captured. Any exception compile throws
 * is reported there as a pack-lock rejection.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Compiles the DTC pack lock of one load generation: the selected-pack manifest, the effective
 * worldgen registry snapshot and the staged DTC catalog epoch, bound under one SHA-256 root.
 */
public final class V9DtcPackLockCompiler {
    /**
     * Changing the domain or the format version changes every pack-lock root, even over identical
     * inputs.
     */
    static final String DOMAIN = "DTC-V9-PACK-LOCK";
    static final int FORMAT_VERSION = 1;

    private V9DtcPackLockCompiler() {
    }

    static DtcPackLock compile(
            V9SelectedPackManifestCompiler.Manifest manifest,
            V9EffectiveWorldgenRegistrySnapshotCompiler.Snapshot registrySnapshot,
            DtcAnalysisEpochStore.StagedEpoch stagedEpoch) {
        Objects.requireNonNull(manifest, "selected-pack manifest");
        Objects.requireNonNull(registrySnapshot, "registry snapshot");
        Objects.requireNonNull(stagedEpoch, "staged DTC epoch");
        // Families in declaration order, so the root never depends on map iteration order.
        final Map<String, String> families = new TreeMap<>();
        // Every declared family must have a fingerprint; a missing one throws instead of producing
        // a lock over a partial catalog.
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            final String fingerprint = stagedEpoch.familyFingerprints().get(family);
            if (fingerprint == null) {
                throw new IllegalStateException("staged DTC epoch lacks family " + family);
            }
            // The zero-padded ordinal makes the TreeMap's key order follow declaration order:
            // ordinal 2 becomes "02:NAME" and sorts ahead of "10:NAME".
            families.put(String.format("%02d:%s", family.ordinal(), family.name()), fingerprint);
        }
        final StringBuilder canonical = new StringBuilder(1024);
        V9SelectedPackManifestCompiler.append(canonical, DOMAIN);
        canonical.append(FORMAT_VERSION).append('\n');
        V9SelectedPackManifestCompiler.append(canonical, manifest.manifestRoot());
        V9SelectedPackManifestCompiler.append(canonical, registrySnapshot.snapshotRoot());
        V9SelectedPackManifestCompiler.append(canonical, stagedEpoch.epochHash());
        V9SelectedPackManifestCompiler.append(canonical, stagedEpoch.catalogHash());
        // The family count is written ahead of the family and fingerprint pairs.
        canonical.append(families.size()).append('\n');
        families.forEach((family, fingerprint) -> {
            V9SelectedPackManifestCompiler.append(canonical, family);
            V9SelectedPackManifestCompiler.append(canonical, fingerprint);
        });
        // Besides the root, the lock carries the selected pack ids and the four input hashes it
        // was built from.
        return new DtcPackLock(
                manifest.packIds(),
                manifest.manifestRoot(),
                registrySnapshot.snapshotRoot(),
                stagedEpoch.epochHash(),
                stagedEpoch.catalogHash(),
                Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** The locked inputs of one load generation and their root. */
    public record DtcPackLock(
            List<String> selectedPackIds,
            String manifestRoot,
            String registrySnapshotRoot,
            String epochHash,
            String catalogHash,
            String packLockRoot) {
        public DtcPackLock {
            // Copies the pack ids. The root is validated with Hashing.isSha256, while the other
            // four hashes are only checked against null.
            selectedPackIds = List.copyOf(selectedPackIds);
            Objects.requireNonNull(manifestRoot, "manifest root");
            Objects.requireNonNull(registrySnapshotRoot, "registry snapshot root");
            Objects.requireNonNull(epochHash, "epoch hash");
            Objects.requireNonNull(catalogHash, "catalog hash");
            if (!Hashing.isSha256(packLockRoot)) {
                throw new IllegalArgumentException("pack-lock root must be lowercase sha256");
            }
        }
    }
}
