/*
 * A structure start the verifier accepted, with its match, its receipt and an optional world
 * scope. The constructor is private, and `issue` needs a proof whose sealed type permits only the
 * capture adapter's proof class, so only code that can create that proof can make one.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Objects;
import java.util.Optional;

/** A structure start the verifier accepted against its profile. Only the capture adapter can issue one. */
public final class VerifiedForeignStructureStart {
    /** Held only by the capture adapter. */
    public sealed interface IssueProof permits MinecraftStructureStartAdapter.AdapterIssueProof {
    }

    private final ForeignStructureStartVerdict.Match match;
    private final ForeignStructureStartVerdict.Receipt receipt;
    private final Optional<ForeignStructureWorldScope> worldScope;

    private VerifiedForeignStructureStart(ForeignStructureStartVerdict.Match match,
                                          ForeignStructureStartVerdict.Receipt receipt,
                                          Optional<ForeignStructureWorldScope> worldScope) {
        this.match = match;
        this.receipt = receipt;
        this.worldScope = worldScope;
    }

    /**
     * The proof is only checked to be non-null; its sealed type is what limits who can supply one.
     */
    public static VerifiedForeignStructureStart issue(IssueProof proof, ForeignStructureStartVerdict.Match match,
                                                      ForeignStructureStartVerdict.Receipt receipt,
                                                      Optional<ForeignStructureWorldScope> worldScope) {
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(match, "match");
        Objects.requireNonNull(receipt, "receipt");
        // The world scope may be empty but must be a non-null Optional.
        Objects.requireNonNull(worldScope, "worldScope");
        // Only a receipt with outcome NONE can back a verified start.
        if (receipt.outcome() != ForeignStructureStartVerdict.Failure.NONE) {
            throw new IllegalArgumentException("VERIFIED_START_WITH_FAILED_RECEIPT");
        }
        return new VerifiedForeignStructureStart(match, receipt, worldScope);
    }

    public ForeignStructureStartVerdict.Match match() {
        return match;
    }

    public ForeignStructureStartVerdict.Receipt receipt() {
        return receipt;
    }

    public Optional<ForeignStructureWorldScope> worldScope() {
        return worldScope;
    }
}
