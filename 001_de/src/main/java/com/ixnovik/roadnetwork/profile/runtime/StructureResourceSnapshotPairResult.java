/*
 * Couples a failure reason with an optional pair. The constructor refuses NONE without a pair and
 * any failure with one, so a true accepted() means the pair is present.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import java.util.Objects;
import java.util.Optional;

/** A consistent profile/template pair, or why there is none. */
public record StructureResourceSnapshotPairResult(Failure failure, Optional<VerifiedStructureResourceSnapshotPair> pair) {
    public enum Failure {
        NONE,
        PROFILES_NOT_READY,
        TEMPLATES_NOT_READY,
        REVISION_MISMATCH
    }

    public StructureResourceSnapshotPairResult {
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(pair, "pair");
        if ((failure == Failure.NONE) != pair.isPresent()) {
            throw new IllegalArgumentException("a pair result holds a pair exactly when it has no failure");
        }
    }

    /**
     * Equivalent to pair().isPresent(), given the constructor rule.
     */
    public boolean accepted() {
        return failure == Failure.NONE;
    }
}
