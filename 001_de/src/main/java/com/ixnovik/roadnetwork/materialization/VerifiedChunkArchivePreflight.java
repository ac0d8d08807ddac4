/*
 * Checks, before any chunk of an archive is written, that the per-chunk slice roots cover exactly
 * the archive's chunks and are well formed, then folds the part roots, the dimension and every
 * slice root into one combined root. All fields are set once in the constructor and never change.
 * Later, matches compares a triple of parts against the stored part roots, and matchesSlice
 * compares one decoded slice against the stored dimension and its chunk's stored root.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The result of decoding every slice of a chunk archive once, before any chunk is written: the
 * roots of the manifest, archive and palette it was made for, and the root each decoded slice
 * had. A slice decoded later is only used when it has the same root as at preflight.
 */
public final class VerifiedChunkArchivePreflight {
    private final String manifestRootSha256;
    private final String planRootSha256;
    private final String materialPaletteRootSha256;
    private final String dimension;
    /**
     * Sorted by ChunkKey and wrapped unmodifiable; its keys are exactly the archive's chunks.
     */
    private final Map<ChunkKey, String> sliceRoots;
    private final String rootSha256;

    public VerifiedChunkArchivePreflight(VerifiedRoadPlanBundle.Manifest manifest,
            VerifiedRoadPlanBundle.ChunkArchive archive, VerifiedRoadPlanBundle.MaterialPalette palette,
            Map<ChunkKey, String> sliceRoots) {
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(archive, "archive");
        Objects.requireNonNull(palette, "palette");
        // The TreeMap copy fixes the order in which chunks are put into the root below, whatever
        // order the caller's map iterates in.
        TreeMap<ChunkKey, String> roots = new TreeMap<>(Objects.requireNonNull(sliceRoots, "sliceRoots"));
        // Compares sets, not sizes, so a missing chunk or an extra chunk both fail. Repeated
        // chunks in archive.chunks() collapse in the TreeSet and do not cause a mismatch by
        // themselves.
        if (!roots.keySet().equals(new java.util.TreeSet<>(archive.chunks()))) {
            throw new IllegalArgumentException("PREFLIGHT_SLICE_SET_MISMATCH");
        }
        this.manifestRootSha256 = manifest.rootSha256();
        this.planRootSha256 = archive.planRootSha256();
        this.materialPaletteRootSha256 = palette.rootSha256();
        this.dimension = manifest.dimension();
        // The root covers the three part roots, the dimension and the slice count, then each
        // chunk's x, z and slice root in key order.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:chunk-archive-preflight:v1")
                .put(manifestRootSha256).put(planRootSha256).put(materialPaletteRootSha256)
                .put(dimension).put(roots.size());
        for (Map.Entry<ChunkKey, String> entry : roots.entrySet()) {
            // One malformed slice root aborts construction, so a preflight object only exists when
            // every slice root passed this check.
            if (!CanonicalSha256.isSha256(entry.getValue())) {
                throw new IllegalArgumentException("PREFLIGHT_INVALID_SLICE_ROOT");
            }
            root.put(entry.getKey().x()).put(entry.getKey().z()).put(entry.getValue());
        }
        this.sliceRoots = Collections.unmodifiableMap(roots);
        this.rootSha256 = root.finish();
    }

    /** Whether the preflight was made for exactly these parts. */
    public boolean matches(VerifiedRoadPlanBundle.Manifest manifest, VerifiedRoadPlanBundle.ChunkArchive archive,
            VerifiedRoadPlanBundle.MaterialPalette palette) {
        // Only the three part roots are compared; the dimension and slice roots take no part here.
        // A null part gives false instead of throwing.
        return manifest != null && archive != null && palette != null
                && manifestRootSha256.equals(manifest.rootSha256())
                && planRootSha256.equals(archive.planRootSha256())
                && materialPaletteRootSha256.equals(palette.rootSha256());
    }

    /** Whether the decoded slice is the one seen at preflight for its chunk. */
    public boolean matchesSlice(PreparedChunkSlice slice) {
        // A chunk absent from the preflight looks up null, which never equals the slice's root, so
        // such a slice is refused.
        return slice != null && dimension.equals(slice.dimension())
                && slice.rootSha256().equals(sliceRoots.get(slice.chunk()));
    }

    public String rootSha256() {
        return rootSha256;
    }
}
