/*
 * Why a placed structure could not be resolved to a reusable template; NONE means it was resolved.
 */
package com.ixnovik.roadnetwork.foreign;

/** Why a placed structure could not be resolved to a reusable template; NONE when it was. */
public enum ReusableProfileResolutionFailure {
    NONE,
    CAPTURE_UNAVAILABLE,
    UNKNOWN_TEMPLATE,
    MIRRORED_PLACEMENT,
    GEOMETRY_MISMATCH
}
