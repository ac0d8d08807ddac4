/*
 * Ties together the parts of a stored road plan and proves they belong together. ChunkArchive and
 * MaterialPalette each compute a root hash over their sorted content, and graphRootSha256 does the
 * same for the graph. verify compares all three roots with the Manifest and then asks the
 * preflight whether it matches the manifest, archive and palette. Only verify creates a bundle, so
 * every instance has passed these checks. Readers then fetch slices through
 * ChunkArchive.readExact, which rechecks each slice digest on every read.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.ResolvedMaterial;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A committed road plan whose parts were checked against each other: the manifest (world seed,
 * dimension, world identity and the roots of the parts), the chunk archive (one encoded slice per
 * road chunk), the material palette, the archive preflight and the road graph. Built once by
 * {@link #verify}; every part is immutable afterwards.
 */
public final class VerifiedRoadPlanBundle {
    private final Manifest manifest;
    private final ChunkArchive chunkArchive;
    private final MaterialPalette materialPalette;
    private final VerifiedChunkArchivePreflight archivePreflight;
    private final SparseRoadGraph graph;

    /**
     * Private, so verify is the only way to create a bundle.
     */
    private VerifiedRoadPlanBundle(Manifest manifest, ChunkArchive chunkArchive, MaterialPalette materialPalette,
            VerifiedChunkArchivePreflight archivePreflight, SparseRoadGraph graph) {
        this.manifest = manifest;
        this.chunkArchive = chunkArchive;
        this.materialPalette = materialPalette;
        this.archivePreflight = archivePreflight;
        this.graph = graph;
    }

    /**
     * Checks that the manifest names the archive's plan root and the palette's root, and that the
     * preflight was made for exactly these three parts.
     */
    public static VerifiedRoadPlanBundle verify(Manifest manifest, ChunkArchive chunkArchive,
            MaterialPalette materialPalette, VerifiedChunkArchivePreflight archivePreflight, SparseRoadGraph graph) {
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(chunkArchive, "chunkArchive");
        Objects.requireNonNull(materialPalette, "materialPalette");
        Objects.requireNonNull(archivePreflight, "archivePreflight");
        Objects.requireNonNull(graph, "graph");
        // The first failing check throws with a code naming the mismatched part, and later checks
        // are not run.
        if (!manifest.planRootSha256().equals(chunkArchive.planRootSha256())) {
            throw new IllegalArgumentException("ROAD_PLAN_ARCHIVE_ROOT_MISMATCH");
        }
        if (!manifest.materialPaletteRootSha256().equals(materialPalette.rootSha256())) {
            throw new IllegalArgumentException("ROAD_PLAN_PALETTE_ROOT_MISMATCH");
        }
        // The graph root is recomputed from the graph itself, so a graph changed after the
        // manifest was written fails here.
        if (!manifest.graphRootSha256().equals(graphRootSha256(graph))) {
            throw new IllegalArgumentException("ROAD_PLAN_GRAPH_ROOT_MISMATCH");
        }
        if (!archivePreflight.matches(manifest, chunkArchive, materialPalette)) {
            throw new IllegalArgumentException("ROAD_PLAN_PREFLIGHT_MISMATCH");
        }
        return new VerifiedRoadPlanBundle(manifest, chunkArchive, materialPalette, archivePreflight, graph);
    }

    /** Root of a road graph: node ids in order, then edges in order. */
    public static String graphRootSha256(SparseRoadGraph graph) {
        // Counts go in before each list, so ids cannot shift between the node and edge sections.
        // Edge length and usefulLoop are not hashed separately, but the edge id already covers
        // them.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:road-plan-graph:v1")
                .put(graph.nodes().size());
        for (RoadNode node : graph.nodes()) {
            hash.put(node.id());
        }
        hash.put(graph.edges().size());
        for (RoadEdge edge : graph.edges()) {
            hash.put(edge.id()).put(edge.firstNodeId()).put(edge.secondNodeId()).put(edge.roadClass());
        }
        return hash.finish();
    }

    public Manifest manifest() {
        return manifest;
    }

    public ChunkArchive chunkArchive() {
        return chunkArchive;
    }

    public MaterialPalette materialPalette() {
        return materialPalette;
    }

    public VerifiedChunkArchivePreflight archivePreflight() {
        return archivePreflight;
    }

    public SparseRoadGraph graph() {
        return graph;
    }

    /** What a plan is for (seed, dimension, world identity) and the roots of its parts. */
    public record Manifest(long worldSeed, String dimension, String worldIdentityRootSha256,
            String planRootSha256, String materialPaletteRootSha256, String graphRootSha256) {
        public Manifest {
            Objects.requireNonNull(dimension, "dimension");
            // All four roots must pass isSha256; the seed and dimension are only required, not
            // checked further.
            for (String root : new String[]{worldIdentityRootSha256, planRootSha256, materialPaletteRootSha256,
                    graphRootSha256}) {
                if (!CanonicalSha256.isSha256(root)) {
                    throw new IllegalArgumentException("INVALID_MANIFEST_ROOT");
                }
            }
        }

        public String rootSha256() {
            // Hashes every manifest field in declaration order; reordering the puts changes every
            // manifest root.
            return new CanonicalSha256("dtc-road-network:road-plan-manifest:v1")
                    .put(worldSeed).put(dimension).put(worldIdentityRootSha256)
                    .put(planRootSha256).put(materialPaletteRootSha256).put(graphRootSha256)
                    .finish();
        }
    }

    /**
     * The encoded slice of every road chunk, each kept with the digest it was committed with. A
     * chunk outside the plan has no slice.
     */
    public static final class ChunkArchive {
        /**
         * Held as private copies sorted by chunk key; callers only ever receive clones, never the
         * stored arrays.
         */
        private final Map<ChunkKey, byte[]> slices;
        /**
         * Digest of each slice as computed at construction, checked again by readExact.
         */
        private final Map<ChunkKey, String> digests;
        private final String planRootSha256;

        public ChunkArchive(Map<ChunkKey, byte[]> slices) {
            TreeMap<ChunkKey, byte[]> copy = new TreeMap<>();
            TreeMap<ChunkKey, String> sums = new TreeMap<>();
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:road-plan-chunk-archive:v1")
                    .put(Objects.requireNonNull(slices, "slices").size());
            // Copying into a TreeMap fixes the hashing order by chunk key, so the same chunks give
            // the same root whatever map type the caller passed.
            for (Map.Entry<ChunkKey, byte[]> entry : new TreeMap<>(slices).entrySet()) {
                // Each slice is cloned before it is digested and stored, and a null slice throws.
                byte[] bytes = Objects.requireNonNull(entry.getValue(), "slice").clone();
                String digest = CanonicalSha256.of(bytes);
                copy.put(entry.getKey(), bytes);
                sums.put(entry.getKey(), digest);
                // The root covers the chunk count and then each chunk's x, z and slice digest, so
                // moving a slice to another chunk changes the root.
                root.put(entry.getKey().x()).put(entry.getKey().z()).put(digest);
            }
            this.slices = Collections.unmodifiableMap(copy);
            this.digests = Collections.unmodifiableMap(sums);
            this.planRootSha256 = root.finish();
        }

        public String planRootSha256() {
            return planRootSha256;
        }

        public boolean contains(ChunkKey key) {
            return slices.containsKey(key);
        }

        /** The chunks that have a slice, in order. */
        public List<ChunkKey> chunks() {
            return List.copyOf(slices.keySet());
        }

        /** The digest the chunk's slice was committed with. */
        public Optional<String> sliceDigest(ChunkKey key) {
            // Empty for a chunk without a slice.
            return Optional.ofNullable(digests.get(key));
        }

        /**
         * A copy of the chunk's slice, or null when the plan has none; throws when the stored
         * bytes no longer match their committed digest.
         */
        public byte[] readExact(ChunkKey key) throws IOException {
            byte[] bytes = slices.get(Objects.requireNonNull(key, "key"));
            // A chunk outside the plan returns null rather than throwing, so callers must check.
            if (bytes == null) {
                return null;
            }
            // Rehashes the stored array on every read and throws an IOException once it no longer
            // matches the digest taken at construction.
            if (!CanonicalSha256.of(bytes).equals(digests.get(key))) {
                throw new IOException("ROAD_PLAN_SLICE_DIGEST_MISMATCH " + key);
            }
            return bytes.clone();
        }
    }

    /** The resolved material of each palette slot. */
    public static final class MaterialPalette {
        private final Map<MaterialSlot, ResolvedMaterial> materials;
        private final String rootSha256;

        public MaterialPalette(List<ResolvedMaterial> materials) {
            TreeMap<MaterialSlot, ResolvedMaterial> bySlot = new TreeMap<>();
            for (ResolvedMaterial material : Objects.requireNonNull(materials, "materials")) {
                // A second material for the same slot is rejected rather than replacing the first.
                if (bySlot.put(material.materialSlot(), material) != null) {
                    throw new IllegalArgumentException("DUPLICATE_MATERIAL_SLOT " + material.materialSlot());
                }
            }
            // The root covers the slot count and each material's own root in slot order, so the
            // order of the input list does not matter.
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:road-plan-material-palette:v1")
                    .put(bySlot.size());
            for (ResolvedMaterial material : bySlot.values()) {
                root.put(material.rootSha256());
            }
            this.materials = Collections.unmodifiableMap(bySlot);
            this.rootSha256 = root.finish();
        }

        /**
         * Empty when no material was given for the slot.
         */
        public Optional<ResolvedMaterial> material(MaterialSlot slot) {
            return Optional.ofNullable(materials.get(slot));
        }

        public List<ResolvedMaterial> materials() {
            // Returns a new mutable list on each call, in slot order.
            return new ArrayList<>(materials.values());
        }

        public String rootSha256() {
            return rootSha256;
        }
    }
}
