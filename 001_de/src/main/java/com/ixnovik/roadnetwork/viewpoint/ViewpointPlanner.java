/*
 * Chooses lookouts greedily from a list of candidates. plan rejects duplicate ids, then sorts by
 * prominence (highest first) and by id. It walks that order and keeps each candidate that is at
 * least the spacing away, horizontally, from every kept candidate in the same dimension. Each kept
 * candidate gets a PublicationAuthorization that is true only when a non-blank name was requested,
 * and the plan returns the kept candidates sorted by id. Candidates and the plan each reduce to a
 * SHA-256 root through CanonicalSha256, and the plan root folds in every picked candidate's root.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Picks the lookouts along the roads: the most prominent candidates first, each at least the
 * minimum spacing away from every lookout already picked in its dimension. A selected lookout's
 * requested name is released for publication; unselected candidates are dropped.
 */
public final class ViewpointPlanner {
    /** Default spacing between two lookouts, in blocks. */
    public static final int DEFAULT_MIN_SPACING_BLOCKS = 384;

    /**
     * Always at least 1, as the constructor enforces. It is compared against squared distances, so
     * a candidate exactly this far away still counts as spaced.
     */
    private final int minSpacingBlocks;

    public ViewpointPlanner() {
        this(DEFAULT_MIN_SPACING_BLOCKS);
    }

    public ViewpointPlanner(int minSpacingBlocks) {
        if (minSpacingBlocks < 1) {
            throw new IllegalArgumentException("viewpoint spacing must be positive");
        }
        this.minSpacingBlocks = minSpacingBlocks;
    }

    /**
     * A null list or a null element fails in List.copyOf before any other check. The id tie-break
     * makes the greedy pick independent of input order: with equal prominence 5, candidates "b"
     * and "a" are visited as a then b, so a wins if they are too close.
     */
    public Plan plan(List<Candidate> candidates) {
        List<Candidate> ordered = new ArrayList<>(List.copyOf(candidates));
        Set<String> ids = new HashSet<>();
        for (Candidate candidate : ordered) {
            if (!ids.add(candidate.id())) {
                throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_CANDIDATE:" + candidate.id());
            }
        }
        ordered.sort(Comparator.comparingInt(Candidate::prominence).reversed().thenComparing(Candidate::id));
        // Squared as a long: 384 becomes 147456, and large spacings cannot overflow int. Comparing
        // squares also avoids a square root.
        long minSquared = (long) minSpacingBlocks * minSpacingBlocks;
        List<Selection> selections = new ArrayList<>();
        for (Candidate candidate : ordered) {
            // Only candidates already selected can block, and only within the same dimension; y is
            // ignored. With spacing 384, a lookout at x=0,z=0 blocks one at x=300,z=200 (squared
            // 130000 < 147456) but not one at x=300,z=300 (180000).
            boolean spaced = selections.stream().map(Selection::candidate).noneMatch(other ->
                    other.lookout().dimension().equals(candidate.lookout().dimension())
                            && horizontalDistanceSquared(other.lookout(), candidate.lookout()) < minSquared);
            if (spaced) {
                String requested = candidate.presentationRequest().requestedName();
                selections.add(new Selection(candidate,
                        new PublicationAuthorization(requested != null && !requested.isBlank())));
            }
        }
        // Re-sorting by id makes the plan and its root independent of prominence order.
        selections.sort(Comparator.comparing(selection -> selection.candidate().id()));
        return new Plan(minSpacingBlocks, selections);
    }

    /**
     * Longs keep dx and dz from overflowing when the coordinates lie far apart on opposite sides
     * of zero.
     */
    private static long horizontalDistanceSquared(RoadPosition a, RoadPosition b) {
        long dx = (long) a.x() - b.x();
        long dz = (long) a.z() - b.z();
        return dx * dx + dz * dz;
    }

    /** The name the road data asked for, if any; released only once the lookout is selected. */
    public record PresentationRequest(String requestedName) {}

    /** The platform geometry a candidate was checked with, bound by its root. */
    public record PlatformAuthorization(String rootSha256) {
        public PlatformAuthorization {
            // Any root that isSha256 does not accept fails here, so no candidate carries a
            // malformed platform root.
            if (!CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("invalid platform root");
            }
        }
    }

    /** Whether the selected lookout's name may be shown. */
    public record PublicationAuthorization(boolean nameReleased) {}

    /** A possible lookout: its platform position and how far it rises over its surroundings. */
    public record Candidate(String id, RoadPosition lookout, int prominence,
            PresentationRequest presentationRequest, PlatformAuthorization platformAuthorization) {
        public Candidate {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(lookout, "lookout");
            Objects.requireNonNull(presentationRequest, "presentationRequest");
            Objects.requireNonNull(platformAuthorization, "platformAuthorization");
            if (id.isBlank()) {
                throw new IllegalArgumentException("blank viewpoint id");
            }
        }

        /**
         * The presence flag is hashed separately from the text, so a null name and an empty name
         * give different roots.
         */
        public String rootSha256() {
            String requested = presentationRequest.requestedName();
            return new CanonicalSha256("dtc-road-network:viewpoint-candidate:v1")
                    .put(id).put(lookout.dimension()).put(lookout.x()).put(lookout.y()).put(lookout.z())
                    .put(prominence)
                    .put(requested != null)
                    .put(requested == null ? "" : requested)
                    .put(platformAuthorization.rootSha256())
                    .finish();
        }
    }

    /** A picked lookout. */
    public record Selection(Candidate candidate, PublicationAuthorization publicationAuthorization) {
        public Selection {
            Objects.requireNonNull(candidate, "candidate");
            Objects.requireNonNull(publicationAuthorization, "publicationAuthorization");
        }
    }

    /** The picked lookouts ordered by id, and the spacing they were picked with. */
    public record Plan(int minSpacingBlocks, List<Selection> selections) {
        public Plan {
            // Makes the list unmodifiable and rejects null entries.
            selections = List.copyOf(selections);
        }

        /**
         * Spacing and count go in before each candidate root and its release flag, so the same
         * selections under another spacing give another root.
         */
        public String rootSha256() {
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:viewpoint-plan:v1")
                    .put(minSpacingBlocks).put(selections.size());
            for (Selection selection : selections) {
                root.put(selection.candidate().rootSha256()).put(selection.publicationAuthorization().nameReleased());
            }
            return root.finish();
        }
    }
}
