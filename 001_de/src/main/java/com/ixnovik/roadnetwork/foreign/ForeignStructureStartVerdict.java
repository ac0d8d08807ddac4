/*
 * Types for the verifier's answer about one observation. The answer is either Accepted, holding a
 * Match, or Rejected, holding the first failed check. Both carry a Receipt with the observation,
 * profile and limits roots. The constructors tie a receipt's outcome to its verdict: NONE for
 * Accepted and the same failure for Rejected.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** The verifier's answer for one observation: a match, or the first failed check. Both carry a receipt. */
public sealed interface ForeignStructureStartVerdict {
    Receipt receipt();

    /**
     * The failures are listed in the order the verifier checks them; NONE appears only in an
     * Accepted receipt.
     */
    enum Failure {
        NONE,
        OBSERVATION_NOT_VALID,
        START_CHUNK_MISMATCH,
        STRUCTURE_MISMATCH,
        PROFILE_NOT_REGISTERED,
        FOOTPRINT_MISMATCH
    }

    /** The observed start matched against its profile. */
    record Match(String structureId, String dimension, ChunkKey startChunk, BlockBox box,
                 StructureConnectionProfile profile) {
        /**
         * Every part must be non-null; the verifier fills these from a VALID observation and the
         * expected profile.
         */
        public Match {
            Objects.requireNonNull(structureId, "structureId");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(startChunk, "startChunk");
            Objects.requireNonNull(box, "box");
            Objects.requireNonNull(profile, "profile");
        }
    }

    /** What was checked: the outcome, the observation, the profile and the limits, by root. */
    record Receipt(Failure outcome, String observationRootSha256, String profileRootSha256,
                   String limitsRootSha256) {
        public Receipt {
            Objects.requireNonNull(outcome, "outcome");
            // All three roots must be SHA-256 strings, so a receipt always names exactly what was
            // compared.
            if (!CanonicalSha256.isSha256(observationRootSha256) || !CanonicalSha256.isSha256(profileRootSha256)
                    || !CanonicalSha256.isSha256(limitsRootSha256)) {
                throw new IllegalArgumentException("INVALID_FOREIGN_VERDICT_RECEIPT");
            }
        }
    }

    record Accepted(Match match, Receipt receipt) implements ForeignStructureStartVerdict {
        public Accepted {
            Objects.requireNonNull(match, "match");
            // A null receipt fails here with a NullPointerException from `outcome()`; any outcome
            // other than NONE throws.
            if (receipt.outcome() != Failure.NONE) {
                throw new IllegalArgumentException("ACCEPTED_VERDICT_WITH_FAILURE");
            }
        }
    }

    record Rejected(Failure failure, String detail, Receipt receipt) implements ForeignStructureStartVerdict {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            // The failure must be a real one and must equal the receipt's outcome, so the reason
            // and its receipt never disagree.
            if (failure == Failure.NONE || receipt.outcome() != failure) {
                throw new IllegalArgumentException("INVALID_FOREIGN_VERDICT_REJECTION");
            }
        }
    }
}
