/*
 * Outcome of resolving a reusable structure profile: either an accepted resolved profile, which
 * supplies the receipt, or a rejection with a failure code, a detail message and a receipt that
 * must agree with that failure.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;

public sealed interface ReusableProfileResolutionResult {
    ReusableProfileResolutionReceipt receipt();

    record Accepted(ResolvedReusableStructureProfile capability)
            implements ReusableProfileResolutionResult {
        public Accepted {
            Objects.requireNonNull(capability, "capability");
        }

        @Override
        public ReusableProfileResolutionReceipt receipt() {
            // Delegates, so an accepted result reports exactly the receipt the resolved profile
            // holds.
            return capability.receipt();
        }
    }

    record Rejected(ReusableProfileResolutionFailure failure, String detail,
                    ReusableProfileResolutionReceipt receipt)
            implements ReusableProfileResolutionResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection with the NONE code, or one whose receipt reports an outcome other than
            // the given failure, is refused at construction.
            if (failure == ReusableProfileResolutionFailure.NONE
                    || receipt.outcome() != failure) {
                throw new IllegalArgumentException(
                        "INVALID_REUSABLE_PROFILE_REJECTION");
            }
        }
    }
}
