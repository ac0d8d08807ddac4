/*
 * Judges a pair of claims on one cell and, when it accepts them, records both sources and the
 * surviving claims as a Resolution with its own digest. resolve first sorts the pair by canonical
 * claim order. It then tries same-role merges, platform guard clipping and pedestrian guard
 * clipping, in that order. Any pair no rule matches yields empty.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Decides whether two claims of different components may share one cell where the components meet,
 * and which claims stay active: same-role traversable, support and clearance claims merge; a
 * platform guard gives way to access and is replaced by an access guard; a pedestrian guard gives
 * way to a vehicle approach. Any other pair is a conflict and has no resolution.
 */
public final class ViewpointAccessTransitionProof {
    private ViewpointAccessTransitionProof() {}

    /**
     * The MERGE kinds keep both claims; the other kinds keep only the second source, which is
     * always the access claim.
     */
    public enum ResolutionKind {
        MERGE_TRAVERSABLE,
        MERGE_SUPPORT,
        MERGE_CLEARANCE,
        CLIP_PLATFORM_GUARD_FOR_ACCESS,
        DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD,
        CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE
    }

    /** An accepted transition: both sources in canonical order and the claims that stay active. */
    public record Resolution(RoadPosition position, ResolutionKind kind,
            ViewpointAccessStructureClaim firstSource, ViewpointAccessStructureClaim secondSource,
            List<ViewpointAccessStructureClaim> effectiveClaims) {
        public Resolution {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(firstSource, "firstSource");
            Objects.requireNonNull(secondSource, "secondSource");
            effectiveClaims = List.copyOf(effectiveClaims);
            // A Resolution holds only for two claims on its own position, in strict canonical
            // order, with a non-empty effective list drawn from those two sources. Passing the
            // sources reversed, or an effective claim from elsewhere, throws.
            if (!firstSource.position().equals(position) || !secondSource.position().equals(position)
                    || firstSource.compareTo(secondSource) >= 0 || effectiveClaims.isEmpty()
                    || effectiveClaims.stream().anyMatch(claim -> !claim.equals(firstSource) && !claim.equals(secondSource))) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_TRANSITION_RESOLUTION");
            }
        }

        public String rootSha256() {
            // The position is not put separately because both source roots already contain it. The
            // effective count precedes the effective roots, so a one-claim result and a two-claim
            // result feed different input.
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-access-transition:v1")
                    .put(kind).put(firstSource.rootSha256()).put(secondSource.rootSha256())
                    .put(effectiveClaims.size());
            effectiveClaims.forEach(claim -> root.put(claim.rootSha256()));
            return root.finish();
        }
    }

    /** The resolution of two distinct claims on one cell, or empty when they conflict. */
    public static Optional<Resolution> resolve(ViewpointAccessStructureClaim a, ViewpointAccessStructureClaim b) {
        Objects.requireNonNull(a, "a");
        Objects.requireNonNull(b, "b");
        // Claims on different cells, identical claims and claims of one component are not
        // transitions, so they give empty instead of an error.
        if (!a.position().equals(b.position()) || a.equals(b) || a.component() == b.component()) {
            return Optional.empty();
        }
        ViewpointAccessStructureClaim first = a.compareTo(b) < 0 ? a : b;
        // second is chosen by identity with first, so each of a and b ends up on exactly one side.
        ViewpointAccessStructureClaim second = first == a ? b : a;
        ViewpointAccessStructureClaim.Role role = first.role();
        // Example: a PLATFORM SUPPORT claim and a PEDESTRIAN_ACCESS SUPPORT claim give
        // MERGE_SUPPORT with both claims active. Two guards never merge and fall through to the
        // guard rules.
        if (role == second.role() && role != ViewpointAccessStructureClaim.Role.GUARD) {
            ResolutionKind kind = switch (role) {
                case TRAVERSABLE -> ResolutionKind.MERGE_TRAVERSABLE;
                case SUPPORT -> ResolutionKind.MERGE_SUPPORT;
                case CLEARANCE -> ResolutionKind.MERGE_CLEARANCE;
                // Cannot be reached, because the condition above excludes GUARD; the switch must
                // still cover it.
                case GUARD -> throw new IllegalStateException();
            };
            return Optional.of(new Resolution(first.position(), kind, first, second, List.of(first, second)));
        }
        // The platform sorts first, so a platform claim is always the first source.
        if (first.component() == ViewpointAccessStructureComponent.PLATFORM
                && first.role() == ViewpointAccessStructureClaim.Role.GUARD) {
            // A platform guard against an access guard collapses into the access guard alone.
            if (second.role() == ViewpointAccessStructureClaim.Role.GUARD) {
                return Optional.of(new Resolution(first.position(),
                        ResolutionKind.DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD, first, second, List.of(second)));
            }
            // Example: a platform GUARD with a VEHICLE_ACCESS CLEARANCE claim gives
            // CLIP_PLATFORM_GUARD_FOR_ACCESS, leaving only the vehicle claim active.
            if (second.role() == ViewpointAccessStructureClaim.Role.TRAVERSABLE
                    || second.role() == ViewpointAccessStructureClaim.Role.CLEARANCE) {
                return Optional.of(new Resolution(first.position(),
                        ResolutionKind.CLIP_PLATFORM_GUARD_FOR_ACCESS, first, second, List.of(second)));
            }
            // A platform guard against an access SUPPORT claim is a conflict.
            return Optional.empty();
        }
        // A pedestrian guard yields only to a vehicle traversable or clearance claim. A vehicle
        // guard meeting a pedestrian step puts the step first, so it matches no rule and
        // conflicts.
        if (first.component() == ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS
                && first.role() == ViewpointAccessStructureClaim.Role.GUARD
                && second.component() == ViewpointAccessStructureComponent.VEHICLE_ACCESS
                && (second.role() == ViewpointAccessStructureClaim.Role.TRAVERSABLE
                        || second.role() == ViewpointAccessStructureClaim.Role.CLEARANCE)) {
            return Optional.of(new Resolution(first.position(),
                    ResolutionKind.CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE, first, second, List.of(second)));
        }
        return Optional.empty();
    }
}
