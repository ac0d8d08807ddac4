/*
 * Result of capturing and verifying one structure start. Accepted holds a
 * VerifiedForeignStructureStart. Rejected holds the failure, the detail text and the receipt, and
 * its failure must not be NONE.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;

/** Result of capturing and verifying a structure start. */
public sealed interface ForeignStructureStartVerificationResult {
    record Accepted(VerifiedForeignStructureStart start) implements ForeignStructureStartVerificationResult {
        public Accepted {
            Objects.requireNonNull(start, "start");
        }
    }

    record Rejected(ForeignStructureStartVerdict.Failure failure, String detail,
                    ForeignStructureStartVerdict.Receipt receipt) implements ForeignStructureStartVerificationResult {
        /**
         * All three parts must be non-null, and a rejection with failure NONE throws.
         */
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            if (failure == ForeignStructureStartVerdict.Failure.NONE) {
                throw new IllegalArgumentException("REJECTION_WITHOUT_FAILURE");
            }
        }
    }
}
