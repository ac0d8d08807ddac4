/*
 * Validates and holds every catalog generation pinned by one registry digest, with the last
 * descriptor as the current one. The constructor cross-checks the descriptors, the snapshots keyed
 * by root digest, and the per-root index digests and building-definition digests, then builds one
 * GenerationReceipt per root. Each receipt recomputes the building digests from its snapshot and
 * rejects any mismatch, so a set that exists has already passed every check. After construction
 * all state is read-only, and lookups by root fail with CatalogLoadException rather than returning
 * null.
 */
package com.ixnovik.cities.catalog;

import de.calsator.world.port201.J17Lists;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

public final class CatalogGenerationSet {
    /**
     * Exactly 64 lowercase hex characters; an uppercase digest, or one of 63 characters, fails the
     * match.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private final String registrySha256;
    private final CatalogGenerationDescriptor currentDescriptor;
    private final List<CatalogGenerationDescriptor> descriptors;
    /**
     * Keeps insertion order from the caller's map; keyed by descriptor root digest.
     */
    private final Map<String, CatalogSnapshot> snapshotsByRoot;
    /**
     * Built last in the constructor, in descriptor order, only after every set-level check has
     * passed.
     */
    private final Map<String, GenerationReceipt> receiptsByRoot;

    /**
     * Checks run in a fixed order: registry digest format, current-is-last, size agreement, unique
     * roots with matching snapshots, then exact key coverage of both digest maps. Any failure
     * throws IllegalArgumentException and no set is produced.
     */
    CatalogGenerationSet(
            String registrySha256,
            CatalogGenerationDescriptor currentDescriptor,
            List<CatalogGenerationDescriptor> descriptors,
            Map<String, CatalogSnapshot> snapshotsByRoot,
            Map<String, String> indexSha256s,
            Map<String, Map<ResourceLocation, String>> buildingDefinitionDigests) {
        this.registrySha256 = Objects.requireNonNull(registrySha256, "registrySha256");
        this.currentDescriptor = Objects.requireNonNull(currentDescriptor, "currentDescriptor");
        // List.copyOf rejects null elements and detaches the list from later changes by the
        // caller.
        this.descriptors = List.copyOf(descriptors);
        this.snapshotsByRoot = Collections.unmodifiableMap(new LinkedHashMap<>(snapshotsByRoot));
        if (!SHA256.matcher(this.registrySha256).matches()) {
            throw new IllegalArgumentException("Generation registry digest must be lowercase SHA-256");
        }
        // The current descriptor must equal the element J17Lists.last returns from the copied
        // list, so an empty list is rejected before that call.
        if (this.descriptors.isEmpty() || !J17Lists.last(this.descriptors).equals(this.currentDescriptor)) {
            throw new IllegalArgumentException("Current generation must be the highest descriptor");
        }
        // With unique roots that each have a snapshot, equal sizes leave no room for extra
        // snapshot keys.
        if (this.descriptors.size() != this.snapshotsByRoot.size()) {
            throw new IllegalArgumentException("Generation descriptors and snapshots differ in size");
        }
        final Set<String> roots = new LinkedHashSet<>();
        for (final CatalogGenerationDescriptor descriptor : this.descriptors) {
            // LinkedHashSet.add returns false on a repeated root; two descriptors with the same
            // root would otherwise share one snapshot and one receipt.
            if (!roots.add(descriptor.rootSha256())) {
                throw new IllegalArgumentException("Duplicate generation descriptor root");
            }
            final CatalogSnapshot snapshot = this.snapshotsByRoot.get(descriptor.rootSha256());
            // The snapshot's own signature must equal its map key, so a snapshot filed under the
            // wrong root is rejected.
            if (snapshot == null || !descriptor.rootSha256().equals(snapshot.signature())) {
                throw new IllegalArgumentException("Generation descriptor has no exact-root snapshot");
            }
        }
        if (!roots.equals(this.snapshotsByRoot.keySet())) {
            throw new IllegalArgumentException("Generation snapshot map contains unlisted roots");
        }
        // Both digest maps must have exactly the listed roots: a missing root and an extra root
        // both fail here.
        if (!roots.equals(indexSha256s.keySet()) || !roots.equals(buildingDefinitionDigests.keySet())) {
            throw new IllegalArgumentException("Generation index receipts do not cover exactly the listed roots");
        }
        // Each GenerationReceipt constructor can still throw, so one bad generation rejects the
        // whole set.
        final Map<String, GenerationReceipt> receipts = new LinkedHashMap<>();
        for (final CatalogGenerationDescriptor descriptor : this.descriptors) {
            receipts.put(descriptor.rootSha256(), new GenerationReceipt(this.registrySha256,
                    descriptor, this.snapshotsByRoot.get(descriptor.rootSha256()),
                    indexSha256s.get(descriptor.rootSha256()),
                    buildingDefinitionDigests.get(descriptor.rootSha256())));
        }
        this.receiptsByRoot = Collections.unmodifiableMap(receipts);
    }

    public String registrySha256() {
        return this.registrySha256;
    }

    public CatalogGenerationDescriptor currentDescriptor() {
        return this.currentDescriptor;
    }

    public List<CatalogGenerationDescriptor> descriptors() {
        return this.descriptors;
    }

    /**
     * Resolves the current root through require, so it throws the same CatalogLoadException if
     * that root were absent.
     */
    public CatalogSnapshot current() {
        return this.require(this.currentDescriptor.rootSha256());
    }

    public GenerationReceipt currentReceipt() {
        return this.requireReceipt(this.currentDescriptor.rootSha256());
    }

    /**
     * A root not in the set, including null, which the map returns as absent, throws
     * CatalogLoadException instead of returning null.
     */
    public CatalogSnapshot require(String catalogSha256) {
        final CatalogSnapshot snapshot = this.snapshotsByRoot.get(catalogSha256);
        if (snapshot == null) {
            throw new CatalogLoadException("Missing pinned catalog generation: " + catalogSha256);
        }
        return snapshot;
    }

    /**
     * Same lookup rule as require, over the receipts map, which has the same keys.
     */
    public GenerationReceipt requireReceipt(String catalogSha256) {
        final GenerationReceipt receipt = this.receiptsByRoot.get(catalogSha256);
        if (receipt == null) {
            throw new CatalogLoadException("Missing pinned catalog generation: " + catalogSha256);
        }
        return receipt;
    }

    /**
     * Binds one generation's descriptor, snapshot, index digest and per-building digests to the
     * registry digest. It can only be built by the enclosing set.
     */
    public static final class GenerationReceipt {
        private final String registrySha256;
        private final CatalogGenerationDescriptor descriptor;
        private final CatalogSnapshot snapshot;
        private final String indexSha256;
        private final Map<ResourceLocation, String> buildingDefinitionSha256;

        private GenerationReceipt(
                String registrySha256,
                CatalogGenerationDescriptor descriptor,
                CatalogSnapshot snapshot,
                String indexSha256,
                Map<ResourceLocation, String> buildingDefinitionSha256) {
            this.registrySha256 = Objects.requireNonNull(
                    registrySha256, "generation registry digest");
            this.descriptor = Objects.requireNonNull(descriptor, "generation descriptor");
            this.snapshot = Objects.requireNonNull(snapshot, "generation snapshot");
            // The descriptor root must equal the snapshot signature, the same rule the enclosing
            // constructor checks.
            if (!this.descriptor.rootSha256().equals(this.snapshot.signature())) {
                throw new IllegalArgumentException("Generation receipt descriptor/snapshot roots differ");
            }
            this.indexSha256 = Objects.requireNonNull(indexSha256, "generation index digest");
            if (!SHA256.matcher(this.indexSha256).matches()) {
                throw new IllegalArgumentException("Generation index digest must be lowercase SHA-256");
            }
            // TreeMap sorts by building id and rejects null keys; the expected map comes from the
            // validated index.
            final Map<ResourceLocation, String> expectedBuildingDefinitionDigests = new TreeMap<>(
                    Objects.requireNonNull(buildingDefinitionSha256,
                            "indexed building-definition digests"));
            final Map<ResourceLocation, String> actualBuildingDefinitionDigests = new TreeMap<>();
            for (final BuildingDefinition definition : this.snapshot.buildings()) {
                // Each building digest is CatalogSignatures.sha256 over the UTF-8 bytes of its
                // source JSON; putIfAbsent returns the earlier value when an id repeats.
                final String previous = actualBuildingDefinitionDigests.putIfAbsent(
                        definition.id(), CatalogSignatures.sha256(
                        definition.sourceJson().getBytes(StandardCharsets.UTF_8)));
                if (previous != null) {
                    throw new IllegalArgumentException(
                            "Generation receipt contains duplicate building metadata: "
                                    + definition.id());
                }
            }
            // Map equality ignores order: with buildings a and b in the snapshot but only a in the
            // index, the maps differ and construction fails; a differing digest string for the
            // same id also fails.
            if (!actualBuildingDefinitionDigests.equals(expectedBuildingDefinitionDigests)) {
                throw new IllegalArgumentException(
                        "Generation receipt building metadata differs from its validated index");
            }
            // Copying the TreeMap into a LinkedHashMap keeps the id-sorted iteration order.
            this.buildingDefinitionSha256 = Collections.unmodifiableMap(
                    new LinkedHashMap<>(expectedBuildingDefinitionDigests));
        }

        public String registrySha256() {
            return this.registrySha256;
        }

        public CatalogGenerationDescriptor descriptor() {
            return this.descriptor;
        }

        public String indexSha256() {
            return this.indexSha256;
        }

        public CatalogSnapshot snapshot() {
            return this.snapshot;
        }

        /**
         * Unlike construction errors, an unknown building id here is a load failure
         * (CatalogLoadException), not an argument error.
         */
        public String requireBuildingDefinitionSha256(ResourceLocation id) {
            Objects.requireNonNull(id, "building ID");
            final String digest = this.buildingDefinitionSha256.get(id);
            if (digest == null) {
                throw new CatalogLoadException("Building is absent from pinned catalog generation: " + id);
            }
            return digest;
        }

        /**
         * Compares by equals and returns the receipt's own snapshot, not the candidate, so callers
         * continue with the validated instance.
         */
        public CatalogSnapshot requireExactSnapshot(CatalogSnapshot candidate) {
            Objects.requireNonNull(candidate, "candidate catalog snapshot");
            if (!this.snapshot.equals(candidate)) {
                throw new CatalogLoadException(
                        "Catalog snapshot is not the exact repository-validated generation");
            }
            return this.snapshot;
        }
    }
}
