/*
 * Bounds a registry probe with six counts. Only negative counts are rejected, so zero is allowed.
 * The record offers a shared default and hashes all six counts into a root, which a capability
 * receipt must match.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Bounds on one registry probe: forms, group attempts, expanded probes, native lookups, property checks and work. */
public record ViewpointNativeRegistryCapabilityLimits(
        int maxForms,
        int maxGroupAttempts,
        long maxExpandedProbes,
        int maxNativeLookups,
        long maxPropertyChecks,
        long maxWorkUnits) {

    /**
     * A single shared instance; as a record it is immutable, so handing it out from defaults is
     * enough.
     */
    private static final ViewpointNativeRegistryCapabilityLimits DEFAULTS =
            new ViewpointNativeRegistryCapabilityLimits(256, 1_024, 16_384L, 1_024, 65_536L, 262_144L);

    public ViewpointNativeRegistryCapabilityLimits {
        if (maxForms < 0 || maxGroupAttempts < 0 || maxExpandedProbes < 0L || maxNativeLookups < 0
                || maxPropertyChecks < 0L || maxWorkUnits < 0L) {
            throw new IllegalArgumentException("NEGATIVE_VIEWPOINT_NATIVE_REGISTRY_LIMIT");
        }
    }

    public static ViewpointNativeRegistryCapabilityLimits defaults() {
        return DEFAULTS;
    }

    public String rootSha256() {
        // The order of the put calls fixes the root; changing any value gives a new root, and
        // issue then refuses receipts made under other limits.
        return new CanonicalSha256("dtc-road-network:viewpoint-native-registry-limits:v1")
                .put(maxForms).put(maxGroupAttempts).put(maxExpandedProbes).put(maxNativeLookups)
                .put(maxPropertyChecks).put(maxWorkUnits)
                .finish();
    }
}
