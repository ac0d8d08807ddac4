/*
 * Records one registry probe as an immutable value: its counts and the three roots it was bound
 * to, reduced to a single digest. accepted() reads only the failure code.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** What a registry probe did: its outcome, the schedule's size, the work reserved and used, and the roots it was bound to. */
public record ViewpointNativeRegistryCapabilityReceipt(
        ViewpointNativeRegistryCapabilityFailure failure,
        int forms,
        int groupAttempts,
        long expandedFormCandidateProbes,
        int attemptsVisited,
        int nativeLookups,
        long propertyChecks,
        long reservedWorkUnits,
        long usedWorkUnits,
        int selectedGroups,
        String scheduleRootSha256,
        String limitsRootSha256,
        String selectionIndexRootSha256) {

    /**
     * Counts are not range-checked here. Only the failure and the three root strings must be
     * non-null, since the digest puts each of them.
     */
    public ViewpointNativeRegistryCapabilityReceipt {
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(scheduleRootSha256, "scheduleRootSha256");
        Objects.requireNonNull(limitsRootSha256, "limitsRootSha256");
        Objects.requireNonNull(selectionIndexRootSha256, "selectionIndexRootSha256");
    }

    public boolean accepted() {
        return failure == ViewpointNativeRegistryCapabilityFailure.NONE;
    }

    public String rootSha256() {
        // Every component goes into the digest in declaration order after the domain string, so
        // two receipts that differ in any one field, even only the failure, feed different input.
        // Reordering or adding components changes every digest.
        return new CanonicalSha256("dtc-road-network:viewpoint-native-registry-receipt:v1")
                .put(failure).put(forms).put(groupAttempts).put(expandedFormCandidateProbes)
                .put(attemptsVisited).put(nativeLookups).put(propertyChecks).put(reservedWorkUnits)
                .put(usedWorkUnits).put(selectedGroups).put(scheduleRootSha256).put(limitsRootSha256)
                .put(selectionIndexRootSha256)
                .finish();
    }
}
