/*
 * Bundles one reload's accepted profiles, held in a StructureProfileRegistry, with a Receipt of
 * how many resources were seen, accepted and skipped. It fixes a SHA-256 root over both when it is
 * built, and the root never changes afterwards. Two snapshots with equal receipts and the same
 * profile roots, in the same registry order, therefore have equal roots.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/** The profiles of one reload with the receipt of how they were read. */
public final class VerifiedStructureProfileSnapshot {
    /** Resources seen, accepted and skipped (files with {@code "enabled": false}). */
    public record Receipt(int resourcesSeen, int resourcesAccepted, int resourcesSkipped) {
        public Receipt {
            // Every count must be non-negative, and accepted plus skipped must equal seen; for
            // example, 5 seen splits as 4 accepted and 1 skipped.
            if (resourcesSeen < 0 || resourcesAccepted < 0 || resourcesSkipped < 0
                    || resourcesAccepted + resourcesSkipped != resourcesSeen) {
                throw new IllegalArgumentException("inconsistent profile receipt");
            }
        }
    }

    private final StructureProfileRegistry registry;
    private final Receipt receipt;
    private final String rootSha256;

    public VerifiedStructureProfileSnapshot(List<StructureConnectionProfile> profiles, Receipt receipt) {
        this.registry = new StructureProfileRegistry(profiles);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:structure-profile-snapshot:v1")
                .put(receipt.resourcesSeen()).put(receipt.resourcesAccepted()).put(receipt.resourcesSkipped());
        List<StructureConnectionProfile> ordered = registry.profiles();
        // The profile count goes in before the per-profile roots, which follow in the order the
        // registry returns them.
        hash.put(ordered.size());
        for (StructureConnectionProfile profile : ordered) {
            hash.put(profile.rootSha256());
        }
        this.rootSha256 = hash.finish();
    }

    public List<StructureConnectionProfile> profiles() {
        return registry.profiles();
    }

    public StructureProfileRegistry registry() {
        return registry;
    }

    public Receipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
