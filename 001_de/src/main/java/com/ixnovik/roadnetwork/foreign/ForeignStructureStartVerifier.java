/*
 * Stateless checker that compares one observation with the profile it should match. It stops at
 * the first failed check and returns a Rejected verdict; if every check passes it returns an
 * Accepted verdict with a Match. The observation, profile and limits roots are computed once,
 * before any check, and go into every receipt, so a rejection records the same inputs an
 * acceptance would.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureProfileRegistry;

import java.util.Objects;
import java.util.Optional;

/**
 * Checks an observation against the profile it is expected to match, in a fixed order: the
 * observation is VALID, the start lies in the expected chunk, the structure is the profile's,
 * the registry holds exactly that profile for it, and the observed box has the profile's
 * footprint (width and depth may be swapped by a quarter turn, the height may not).
 */
public final class ForeignStructureStartVerifier {
    public ForeignStructureStartVerdict verify(ForeignStructureStartObservation observation,
                                               StructureConnectionProfile expectedProfile,
                                               StructureProfileRegistry profileRegistry,
                                               ChunkKey expectedStartChunk,
                                               ForeignStructureStartLimits limits) {
        Objects.requireNonNull(observation, "observation");
        Objects.requireNonNull(expectedProfile, "expectedProfile");
        Objects.requireNonNull(profileRegistry, "profileRegistry");
        Objects.requireNonNull(expectedStartChunk, "expectedStartChunk");
        Objects.requireNonNull(limits, "limits");
        // These roots are computed before the checks because every return path, rejected or
        // accepted, needs all three.
        String observationRoot = observation.rootSha256();
        String profileRoot = expectedProfile.rootSha256();
        String limitsRoot = limits.canonicalSha256();
        // A non-VALID observation is rejected first, with its state name as the detail; the checks
        // below rely on VALID guarantees.
        if (!observation.valid()) {
            return rejected(ForeignStructureStartVerdict.Failure.OBSERVATION_NOT_VALID, observation.state().name(),
                    observationRoot, profileRoot, limitsRoot);
        }
        if (!observation.startChunk().equals(expectedStartChunk)) {
            return rejected(ForeignStructureStartVerdict.Failure.START_CHUNK_MISMATCH,
                    observation.startChunk() + " != " + expectedStartChunk, observationRoot, profileRoot, limitsRoot);
        }
        // Cannot throw here, because a VALID observation always has a structure id.
        String structureId = observation.structureRuntimeId().orElseThrow();
        ResourceId id;
        // An id that `ResourceId.of` rejects with IllegalArgumentException counts as a structure
        // mismatch rather than escaping as an exception.
        try {
            id = ResourceId.of(structureId);
        } catch (IllegalArgumentException invalid) {
            return rejected(ForeignStructureStartVerdict.Failure.STRUCTURE_MISMATCH, "invalid id",
                    observationRoot, profileRoot, limitsRoot);
        }
        if (!id.equals(expectedProfile.structureId())) {
            return rejected(ForeignStructureStartVerdict.Failure.STRUCTURE_MISMATCH,
                    structureId + " != " + expectedProfile.structureId(), observationRoot, profileRoot, limitsRoot);
        }
        // The registry must hold exactly the expected profile under this id. A different profile
        // registered under the same id is rejected the same way as a missing one.
        Optional<StructureConnectionProfile> registered = profileRegistry.lookup(id);
        if (registered.isEmpty() || !registered.get().equals(expectedProfile)) {
            return rejected(ForeignStructureStartVerdict.Failure.PROFILE_NOT_REGISTERED, structureId,
                    observationRoot, profileRoot, limitsRoot);
        }
        // Always present, because the observation is VALID.
        BlockBox box = observation.boundingBox().orElseThrow();
        Footprint footprint = expectedProfile.footprint();
        // Width and depth may match either way round, but height must match exactly. Example: with
        // a footprint of width 7, height 5 and depth 9, a box of width 9, height 5 and depth 7 is
        // "turned" and is accepted, while a box of height 6 is rejected.
        boolean upright = box.width() == footprint.width() && box.depth() == footprint.depth();
        boolean turned = box.width() == footprint.depth() && box.depth() == footprint.width();
        if (box.height() != footprint.height() || !upright && !turned) {
            return rejected(ForeignStructureStartVerdict.Failure.FOOTPRINT_MISMATCH,
                    box.width() + "x" + box.height() + "x" + box.depth(), observationRoot, profileRoot, limitsRoot);
        }
        return new ForeignStructureStartVerdict.Accepted(
                new ForeignStructureStartVerdict.Match(structureId, observation.dimensionRuntimeId(),
                        observation.startChunk(), box, expectedProfile),
                new ForeignStructureStartVerdict.Receipt(ForeignStructureStartVerdict.Failure.NONE,
                        observationRoot, profileRoot, limitsRoot));
    }

    /**
     * Builds a Rejected verdict whose receipt outcome equals the failure, which the Rejected
     * constructor requires.
     */
    private static ForeignStructureStartVerdict.Rejected rejected(ForeignStructureStartVerdict.Failure failure,
                                                                  String detail, String observationRoot,
                                                                  String profileRoot, String limitsRoot) {
        // The detail is cut to 256 characters, so a long id or box text cannot make an unbounded
        // verdict.
        String bounded = detail.length() > 256 ? detail.substring(0, 256) : detail;
        return new ForeignStructureStartVerdict.Rejected(failure, bounded,
                new ForeignStructureStartVerdict.Receipt(failure, observationRoot, profileRoot, limitsRoot));
    }
}
