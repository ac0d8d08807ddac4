/*
 * Bounds for one batch, checked on construction: each count and size must be at least one, and the
 * total byte budget may not be smaller than the per-resource budget.
 */
package com.ixnovik.roadnetwork.profile;

/** Bounds on one reload of JSON resources. */
public record StructureProfileResourceBatchLimits(int maxResources, long maxResourceBytes, long maxTotalBytes,
                                                  int maxEntriesPerResource) {
    public StructureProfileResourceBatchLimits {
        if (maxResources < 1 || maxResourceBytes < 1 || maxTotalBytes < maxResourceBytes || maxEntriesPerResource < 1) {
            throw new IllegalArgumentException("invalid structure profile limits");
        }
    }

    public static StructureProfileResourceBatchLimits defaults() {
        // The defaults allow 4096 resources of up to 64 KiB each, 16 MiB in total, and 64 entries
        // per resource.
        return new StructureProfileResourceBatchLimits(4_096, 64L * 1024L, 16L * 1024L * 1024L, 64);
    }
}
