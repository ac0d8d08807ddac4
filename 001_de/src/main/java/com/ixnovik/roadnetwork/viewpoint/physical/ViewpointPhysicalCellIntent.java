/*
 * Describes the desired physical state of one cell of a viewpoint access structure. The state is
 * derived from one or two active structure claims at the same position and, when claims meet, an
 * accepted transition resolution. The private constructor is reached only through issue, which
 * requires an IssueProof, a sealed interface whose one permitted implementation is
 * ViewpointPhysicalIntentCompiler.CellIssueProof. The constructor sorts and validates the claims,
 * takes the intent kind from the resolution or from the single claim, derives the stair direction
 * and vehicle flag from the source claims, and hashes everything into rootSha256. Instances sort
 * by position, then kind, then root, and the authorization flags are constant false.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureComponent;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** One immutable desired cell built from its active structure claims and optional transition proof. */
public final class ViewpointPhysicalCellIntent implements Comparable<ViewpointPhysicalCellIntent> {
    /**
     * Orders by position with RoadPosition.CANONICAL_ORDER, then by kind in enum declaration
     * order, then by the root string. Two intents with the same position and kind therefore still
     * have a fixed order.
     */
    public static final Comparator<ViewpointPhysicalCellIntent> CANONICAL_ORDER =
            Comparator.comparing(ViewpointPhysicalCellIntent::position, RoadPosition.CANONICAL_ORDER)
            .thenComparing(ViewpointPhysicalCellIntent::kind)
            .thenComparing(ViewpointPhysicalCellIntent::rootSha256);

    private final String structurePlanRootSha256;
    private final String unitRootSha256;
    private final RoadPosition position;
    private final ViewpointPhysicalIntentKind kind;
    private final Optional<StairPlanner.Direction> stairDirection;
    private final boolean vehicleCapable;
    private final List<ViewpointAccessStructureClaim> activeClaims;
    private final List<ViewpointAccessStructureClaim> sourceClaims;
    private final Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution;
    private final String rootSha256;

    /**
     * Because the interface is sealed with one permitted implementation, only instances of that
     * class can be passed to issue. The constructor checks the proof is non-null but reads nothing
     * from it.
     */
    sealed interface IssueProof permits ViewpointPhysicalIntentCompiler.CellIssueProof {}

    private ViewpointPhysicalCellIntent(IssueProof proof,
                                        String structurePlanRootSha256,
                                        String unitRootSha256,
                                        List<ViewpointAccessStructureClaim> activeClaims,
                                        Optional<ViewpointAccessTransitionProof.Resolution> resolution) {
        Objects.requireNonNull(proof, "proof");
        this.structurePlanRootSha256 = requireRoot(structurePlanRootSha256,
                "structurePlanRootSha256");
        this.unitRootSha256 = requireRoot(unitRootSha256, "unitRootSha256");
        transitionResolution = Objects.requireNonNull(resolution, "transitionResolution");
        // Copies the list before sorting, so the caller's list is not reordered and later changes
        // to it do not reach this object.
        List<ViewpointAccessStructureClaim> suppliedActiveClaims =
                new ArrayList<>(Objects.requireNonNull(activeClaims, "suppliedActiveClaims"));
        suppliedActiveClaims.sort(ViewpointAccessStructureClaim.CANONICAL_ORDER);
        // Accepts one or two distinct claims. An empty list or one with more than two claims
        // fails. Duplicates are caught by comparing the HashSet size with the list size: [a, a]
        // gives a set of 1 against a list of 2 and throws.
        if (suppliedActiveClaims.isEmpty() || suppliedActiveClaims.size() > 2
                || new HashSet<>(suppliedActiveClaims).size() != suppliedActiveClaims.size()) {
            throw new IllegalArgumentException("INVALID_ACTIVE_VIEWPOINT_INTENT_CLAIMS");
        }
        this.activeClaims = List.copyOf(suppliedActiveClaims);
        // The position comes from the first sorted claim, and every claim must share it. Two
        // claims at different positions are rejected as cross-cell.
        position = suppliedActiveClaims.get(0).position();
        if (suppliedActiveClaims.stream().anyMatch(claim -> !claim.position().equals(position))) {
            throw new IllegalArgumentException("CROSS_CELL_VIEWPOINT_INTENT");
        }
        if (resolution.isPresent()) {
            ViewpointAccessTransitionProof.Resolution accepted = resolution.orElseThrow();
            // The resolution's effective claims are sorted by the claims' natural ordering and
            // compared element by element with the stored active claims. The resolution must
            // therefore name exactly these claims, at this same position.
            List<ViewpointAccessStructureClaim> effective = accepted.effectiveClaims().stream()
                    .sorted()
                    .toList();
            if (!accepted.position().equals(position) || !effective.equals(this.activeClaims)) {
                throw new IllegalArgumentException("TRANSITION_ACTIVE_CLAIM_MISMATCH");
            }
            // With a resolution, the source claims are the two claims that met, and they can
            // differ from the active ones. For example, a clip kind leaves one active claim but
            // two sources.
            sourceClaims = List.of(accepted.firstSource(), accepted.secondSource()).stream()
                    .sorted()
                    .toList();
            kind = transitionKind(accepted, this.activeClaims);
        } else {
            // Without a resolution, more than one claim cannot be accounted for, so exactly one is
            // required. That claim serves as both the active and the source claim.
            if (this.activeClaims.size() != 1) {
                throw new IllegalArgumentException("UNPROVED_MULTI_CLAIM_VIEWPOINT_CELL");
            }
            sourceClaims = this.activeClaims;
            kind = ViewpointPhysicalIntentKind.decode(this.activeClaims.get(0)).kind();
        }
        // Directions are gathered over the source claims, so a claim that is not active still
        // contributes. Two sources with the same direction count once, differing directions throw,
        // and no direction leaves the Optional empty.
        Set<StairPlanner.Direction> stairDirections = new HashSet<>();
        for (ViewpointAccessStructureClaim claim : sourceClaims) {
            ViewpointPhysicalIntentKind.decode(claim).stairDirection().ifPresent(stairDirections::add);
        }
        if (stairDirections.size() > 1) {
            throw new IllegalArgumentException("CONFLICTING_STAIR_DIRECTIONS");
        }
        stairDirection = stairDirections.stream().findFirst();
        // True when any source claim is VEHICLE_ACCESS, including a source that is not among the
        // active claims.
        vehicleCapable = sourceClaims.stream().anyMatch(claim ->
                claim.component() == ViewpointAccessStructureComponent.VEHICLE_ACCESS);
        // The root is computed last because it reads every field set above.
        rootSha256 = calculateRoot();
    }

    static ViewpointPhysicalCellIntent issue(IssueProof proof,
                                             String structurePlanRootSha256,
                                             String unitRootSha256,
                                             List<ViewpointAccessStructureClaim> activeClaims,
                                             Optional<ViewpointAccessTransitionProof.Resolution> resolution) {
        return new ViewpointPhysicalCellIntent(
                proof, structurePlanRootSha256, unitRootSha256, activeClaims, resolution);
    }

    public String structurePlanRootSha256() { return structurePlanRootSha256; }
    public String unitRootSha256() { return unitRootSha256; }
    public RoadPosition position() { return position; }
    public ViewpointPhysicalIntentKind kind() { return kind; }
    public Optional<StairPlanner.Direction> stairDirection() { return stairDirection; }
    public boolean vehicleCapable() { return vehicleCapable; }
    public List<ViewpointAccessStructureClaim> activeClaims() { return activeClaims; }
    public List<ViewpointAccessStructureClaim> sourceClaims() { return sourceClaims; }
    public Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution() {
        return transitionResolution;
    }
    public String rootSha256() { return rootSha256; }
    public boolean exactWriteResolved() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    @Override
    public int compareTo(ViewpointPhysicalCellIntent other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Each claim list is preceded by its size, so the active and source roots cannot shift between
     * the two lists and produce the same input. An absent stair direction or resolution is written
     * as "NONE", and the constant false is part of the input.
     */
    private String calculateRoot() {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:viewpoint-physical-cell-intent:v1")
                .put(structurePlanRootSha256)
                .put(unitRootSha256)
                .put(position.canonicalToken())
                .put(kind.name())
                .put(stairDirection.map(Enum::name).orElse("NONE"))
                .put(vehicleCapable)
                .put(false)
                .put(activeClaims.size());
        activeClaims.forEach(claim -> sha.put(claim.rootSha256()));
        sha.put(sourceClaims.size());
        sourceClaims.forEach(claim -> sha.put(claim.rootSha256()));
        return sha.put(transitionResolution
                        .map(ViewpointAccessTransitionProof.Resolution::rootSha256)
                        .orElse("NONE"))
                .finish();
    }

    private static ViewpointPhysicalIntentKind transitionKind(
            ViewpointAccessTransitionProof.Resolution resolution,
            List<ViewpointAccessStructureClaim> activeClaims) {
        // The switch expression must cover every resolution kind, so a new kind needs a case here.
        return switch (resolution.kind()) {
            // Merge kinds map to an UNRESOLVED_MIXED_* kind without looking at how many active
            // claims remain.
            case MERGE_TRAVERSABLE -> ViewpointPhysicalIntentKind.UNRESOLVED_MIXED_TRAVERSABLE;
            case MERGE_SUPPORT -> ViewpointPhysicalIntentKind.UNRESOLVED_MIXED_SUPPORT;
            case MERGE_CLEARANCE -> ViewpointPhysicalIntentKind.UNRESOLVED_MIXED_CLEARANCE;
            // Clip and deduplicate kinds must leave exactly one active claim, and the cell takes
            // that claim's decoded kind.
            case CLIP_PLATFORM_GUARD_FOR_ACCESS,
                    DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD,
                    CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE -> {
                if (activeClaims.size() != 1) {
                    throw new IllegalArgumentException("INVALID_CLIPPED_TRANSITION_ACTIVE_COUNT");
                }
                yield ViewpointPhysicalIntentKind.decode(activeClaims.get(0)).kind();
            }
        };
    }

    /**
     * Both the structure-plan root and the unit root must be accepted by CanonicalSha256.isSha256,
     * or the constructor throws "invalid " plus the field name.
     */
    private static String requireRoot(String root, String field) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return root;
    }
}
