/*
 * Records one template resolution: the outcome, the root of the identity that was looked up, and
 * the root of the template found. The constructor requires a SHA-256 identity root, a template
 * root that is either empty or SHA-256, and a template root whenever the outcome is NONE.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Record of one resolution: its outcome, the identity that was looked up and the template found
 * (empty when none was).
 */
public record ReusableProfileResolutionReceipt(ReusableProfileResolutionFailure outcome,
                                               String identityRootSha256, String templateRootSha256) {
    public ReusableProfileResolutionReceipt {
        Objects.requireNonNull(outcome, "outcome");
        if (!CanonicalSha256.isSha256(identityRootSha256)) {
            throw new IllegalArgumentException("invalid identity root");
        }
        Objects.requireNonNull(templateRootSha256, "templateRootSha256");
        // An empty template root is allowed and means no template was found; any non-empty value
        // must be a SHA-256 string.
        if (!templateRootSha256.isEmpty() && !CanonicalSha256.isSha256(templateRootSha256)) {
            throw new IllegalArgumentException("invalid template root");
        }
        // A failed resolution may still name a template root, but a successful one must name one.
        if (outcome == ReusableProfileResolutionFailure.NONE && templateRootSha256.isEmpty()) {
            throw new IllegalArgumentException("an accepted resolution names its template");
        }
    }
}
