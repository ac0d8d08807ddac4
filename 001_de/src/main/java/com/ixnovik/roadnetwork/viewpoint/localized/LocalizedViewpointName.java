/*
 * Binds a viewpoint's released localized display name to its plan, its platform authorization and
 * its biome evidence, and fixes all of them into one SHA-256 root. The package-private constructor
 * rejects nulls, refuses a name that the selection's publication authorization has not released,
 * and cross-checks that the biome evidence and the name entry refer to the same viewpoint and
 * biome before any field is set. The raw requested name is kept only as a hash, and the display
 * text comes from the name entry. Equality and hashing follow the root, ordering follows the
 * viewpoint ID, and every authorization flag is a constant.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.ViewpointPlanner;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Descriptive localized name bound to one viewpoint selection and one biome evidence.
 * {@link #sourceAuthenticated()} is always false.
 */
public final class LocalizedViewpointName implements Comparable<LocalizedViewpointName> {
    private final String viewpointId;
    private final String viewpointPlanRootSha256;
    private final String platformRootSha256;
    private final String legacyRequestedNameSha256;
    private final String biomeEvidenceRootSha256;
    private final String nameEntryRootSha256;
    private final LocalizedText displayName;
    private final String biomeId;
    private final LocalizedText biomeDisplayName;
    private final String rootSha256;

    LocalizedViewpointName(ViewpointPlanner.Plan plan,
                           ViewpointPlanner.Selection viewpointSelection,
                           ViewpointBiomeEvidence biomeEvidence,
                           LocalizedNamePlanner.Entry nameEntry) {
        Objects.requireNonNull(plan, "owningPlan");
        Objects.requireNonNull(viewpointSelection, "selection");
        Objects.requireNonNull(biomeEvidence, "evidence");
        Objects.requireNonNull(nameEntry, "entry");
        ViewpointPlanner.Candidate candidate = viewpointSelection.candidate();
        String legacyName = candidate.presentationRequest().requestedName();
        // A name that is not released, or a candidate with no requested name, fails here before
        // any field is assigned.
        if (!viewpointSelection.publicationAuthorization().nameReleased() || legacyName == null) {
            throw new IllegalArgumentException("VIEWPOINT_NAME_NOT_RELEASED");
        }
        viewpointId = candidate.id();
        // Evidence and entry must both carry the candidate's ID. The entry must be of kind
        // VIEWPOINT with no city reference, its biome ID must match the evidence, and its biome
        // display name must equal the BIOME_DISPLAY_NAMES value for that biome. Any mismatch
        // throws the same binding error. A biome missing from that map yields null, which equals
        // rejects.
        if (!viewpointId.equals(biomeEvidence.viewpointId())
                || !viewpointId.equals(nameEntry.stableId())
                || nameEntry.kind() != LocalizedNamePlanner.Kind.VIEWPOINT
                || nameEntry.cityReference().isPresent()
                || !nameEntry.biomeId().equals(biomeEvidence.biomeId())
                || !nameEntry.biomeDisplayName().equals(
                        LocalizedNamePlanner.BIOME_DISPLAY_NAMES.get(biomeEvidence.biomeId()))) {
            throw new IllegalArgumentException("LOCALIZED_VIEWPOINT_NAME_BINDING_MISMATCH");
        }
        // The plan and platform roots must pass CanonicalSha256.isSha256 or the constructor throws
        // "invalid <field>". The evidence and entry roots below are copied without this check.
        viewpointPlanRootSha256 = requireRoot(plan.rootSha256(), "viewpointPlanRootSha256");
        platformRootSha256 = requireRoot(candidate.platformAuthorization().rootSha256(),
                "platformRootSha256");
        // Only a domain-tagged hash of the requested name is stored, and that hash feeds the root
        // below.
        legacyRequestedNameSha256 = new CanonicalSha256(
                "dtc-road-network:legacy-viewpoint-requested-name:v1")
                .put(legacyName)
                .finish();
        biomeEvidenceRootSha256 = biomeEvidence.rootSha256();
        nameEntryRootSha256 = nameEntry.rootSha256();
        displayName = nameEntry.displayName();
        biomeId = nameEntry.biomeId();
        biomeDisplayName = nameEntry.biomeDisplayName();
        // The root covers every stored field plus fixed boolean constants, which are part of the
        // hash input. Changing their count or order, the domain tag, or the field order changes
        // every root, and with it equals and hashCode.
        rootSha256 = new CanonicalSha256("dtc-road-network:localized-viewpoint-name:v1")
                .put(viewpointId)
                .put(viewpointPlanRootSha256)
                .put(platformRootSha256)
                .put(true)
                .put(legacyRequestedNameSha256)
                .put(biomeEvidenceRootSha256)
                .put(nameEntryRootSha256)
                .put(displayName.rootSha256())
                .put(biomeId)
                .put(biomeDisplayName.rootSha256())
                .put(true).put(false).put(true)
                .put(false).put(false).put(false).put(false).put(false).put(false)
                .finish();
    }

    public String viewpointId() { return viewpointId; }
    public String viewpointPlanRootSha256() { return viewpointPlanRootSha256; }
    public String platformRootSha256() { return platformRootSha256; }
    public String biomeEvidenceRootSha256() { return biomeEvidenceRootSha256; }
    public String nameEntryRootSha256() { return nameEntryRootSha256; }
    public LocalizedText displayName() { return displayName; }
    public String biomeId() { return biomeId; }
    public LocalizedText biomeDisplayName() { return biomeDisplayName; }
    public Component displayComponent() { return displayName.component(); }
    /**
     * Builds the component from the translation key mapped to biomeId, not from biomeDisplayName.
     */
    public Component biomeComponent() {
        return Component.m_237115_(LocalizedNamePlanner.BIOME_TRANSLATION_KEYS.get(biomeId));
    }
    public String resolve(String locale) { return displayName.resolve(locale); }
    public String rootSha256() { return rootSha256; }
    public boolean descriptiveOnly() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean citiesAuthenticationRequired() { return true; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean physicalPlacementAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    @Override
    public int compareTo(LocalizedViewpointName other) { return viewpointId.compareTo(other.viewpointId); }

    @Override
    public boolean equals(Object value) {
        // Two instances are equal exactly when their roots match, which happens when they were
        // built from inputs that hash identically.
        return value instanceof LocalizedViewpointName other && rootSha256.equals(other.rootSha256);
    }

    @Override
    public int hashCode() { return rootSha256.hashCode(); }

    /**
     * Throws "invalid " plus the field name unless CanonicalSha256.isSha256 accepts the value.
     */
    private static String requireRoot(String root, String field) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return root;
    }
}
