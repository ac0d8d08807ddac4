/*
 * The reusable templates loaded in one reload, with counts of the resources seen, accepted and
 * skipped. The constructor builds a registry, which sorts the templates and rejects duplicates. It
 * then computes one root over the receipt counts and each template root in the registry's sorted
 * order, so the same templates in any input order give the same root.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/** The reusable templates of one reload with the receipt of how they were read. */
public final class VerifiedReusableStructureTemplateSnapshot {
    public record Receipt(int resourcesSeen, int resourcesAccepted, int resourcesSkipped) {
        public Receipt {
            // Counts must be non-negative, and accepted plus skipped must equal seen. For example,
            // 10 seen with 7 accepted and 3 skipped passes, while 10, 7 and 2 throws.
            if (resourcesSeen < 0 || resourcesAccepted < 0 || resourcesSkipped < 0
                    || resourcesAccepted + resourcesSkipped != resourcesSeen) {
                throw new IllegalArgumentException("inconsistent template receipt");
            }
        }
    }

    private final ReusableStructureTemplateRegistry registry;
    private final Receipt receipt;
    private final String rootSha256;

    public VerifiedReusableStructureTemplateSnapshot(List<ReusableStructureConnectionTemplate> templates,
                                                     Receipt receipt) {
        // The registry is built first, so duplicate templates throw before the receipt is checked
        // or any hash is computed.
        this.registry = new ReusableStructureTemplateRegistry(templates);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:reusable-template-snapshot:v1")
                .put(receipt.resourcesSeen()).put(receipt.resourcesAccepted()).put(receipt.resourcesSkipped())
                .put(registry.templates().size());
        // Uses the registry's sorted list rather than the caller's list, which keeps the root
        // independent of input order.
        for (ReusableStructureConnectionTemplate template : registry.templates()) {
            hash.put(template.rootSha256());
        }
        this.rootSha256 = hash.finish();
    }

    public ReusableStructureTemplateRegistry registry() {
        return registry;
    }

    public List<ReusableStructureConnectionTemplate> templates() {
        return registry.templates();
    }

    public Receipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }
}
