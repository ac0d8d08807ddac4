/*
 * Lists the outcomes a registry probe can report: NONE for success, and one constant per reason
 * the probe stopped.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

/** Why a viewpoint block-state schedule could not be proven against the live registry; NONE on success. */
public enum ViewpointNativeRegistryCapabilityFailure {
    NONE,
    LIMIT_EXCEEDED,
    INVALID_NATIVE_CONTEXT,
    BLOCK_REGISTRY_UNAVAILABLE,
    NATIVE_CONTEXT_CHANGED,
    NO_SUPPORTED_CANDIDATE,
    PROBE_INVARIANT_MISMATCH
}
