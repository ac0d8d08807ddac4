/*
 * Result of one batch compilation: either NONE with a snapshot and an empty detail, or a failure
 * kind with a detail message and no snapshot. The constructor enforces that pairing and trims the
 * detail.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Objects;
import java.util.Optional;

/** Outcome of compiling one batch: a snapshot, or the first failure. */
public record StructureProfileResourceBatchResult(Failure failure, String detail,
                                                  Optional<VerifiedStructureProfileSnapshot> snapshot) {
    public enum Failure {
        NONE,
        TOO_MANY_RESOURCES,
        MALFORMED_JSON,
        INVALID_PROFILE,
        DUPLICATE_STRUCTURE
    }

    public StructureProfileResourceBatchResult {
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(snapshot, "snapshot");
        // The two factories always satisfy this check; a direct constructor call with NONE and no
        // snapshot, or with a failure and a snapshot, throws.
        if ((failure == Failure.NONE) != snapshot.isPresent()) {
            throw new IllegalArgumentException("a batch result holds a snapshot exactly when it has no failure");
        }
        detail = bounded(detail);
    }

    public static StructureProfileResourceBatchResult accepted(VerifiedStructureProfileSnapshot snapshot) {
        return new StructureProfileResourceBatchResult(Failure.NONE, "", Optional.of(snapshot));
    }

    public static StructureProfileResourceBatchResult rejected(Failure failure, String detail) {
        return new StructureProfileResourceBatchResult(failure, detail, Optional.empty());
    }

    public boolean accepted() {
        return failure == Failure.NONE;
    }

    /** At most 512 characters, control characters replaced. */
    static String bounded(String detail) {
        StringBuilder out = new StringBuilder();
        // Keeps the first 512 code points and replaces each control character, such as a newline
        // inside a JSON error message, with an underscore.
        detail.codePoints().limit(512L).forEach(c -> out.appendCodePoint(Character.isISOControl(c) ? '_' : c));
        return out.length() > 512 ? out.substring(0, 512) : out.toString();
    }
}
