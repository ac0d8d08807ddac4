/*
 * Pairs a probe outcome with its receipt and refuses any combination in which the two disagree.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import java.util.Objects;
import java.util.Optional;

/** The outcome of a registry probe: the prepared capability on success, the failure code and the receipt. */
public record ViewpointNativeRegistryCapabilityResult(
        Optional<PreparedViewpointNativeRegistryCapability> capability,
        ViewpointNativeRegistryCapabilityFailure failure,
        ViewpointNativeRegistryCapabilityReceipt receipt) {

    public ViewpointNativeRegistryCapabilityResult {
        Objects.requireNonNull(capability, "capability");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        // A capability must be present exactly when the failure is NONE, and the receipt must
        // carry the same failure. For example, NONE with an empty capability throws, and so does a
        // failed result whose receipt says NONE.
        if ((failure == ViewpointNativeRegistryCapabilityFailure.NONE) != capability.isPresent()
                || receipt.failure() != failure) {
            throw new IllegalArgumentException("INCONSISTENT_VIEWPOINT_NATIVE_REGISTRY_RESULT");
        }
    }

    public boolean accepted() {
        return failure == ViewpointNativeRegistryCapabilityFailure.NONE;
    }
}
