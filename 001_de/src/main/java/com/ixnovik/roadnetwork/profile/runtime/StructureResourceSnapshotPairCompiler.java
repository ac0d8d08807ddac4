/*
 * Checks the two statuses in a fixed order (profiles READY, then templates READY, then equal
 * revisions) and reports the first check that fails. When neither is ready, the answer is
 * therefore PROFILES_NOT_READY. Only statuses that pass all three checks are built into a pair,
 * which is hashed under their shared revision.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import java.util.Objects;
import java.util.Optional;

/**
 * Pairs the two reload statuses. Both listeners begin each reload together, so a usable pair has
 * both READY at the same revision.
 */
public final class StructureResourceSnapshotPairCompiler {
    public StructureResourceSnapshotPairResult compile(StructureProfileReloadListener.Status profiles,
                                                       ReusableStructureTemplateReloadListener.Status templates) {
        Objects.requireNonNull(profiles, "profiles");
        Objects.requireNonNull(templates, "templates");
        if (profiles.phase() != StructureProfileReloadListener.Phase.READY) {
            return new StructureResourceSnapshotPairResult(
                    StructureResourceSnapshotPairResult.Failure.PROFILES_NOT_READY, Optional.empty());
        }
        if (templates.phase() != ReusableStructureTemplateReloadListener.Phase.READY) {
            return new StructureResourceSnapshotPairResult(
                    StructureResourceSnapshotPairResult.Failure.TEMPLATES_NOT_READY, Optional.empty());
        }
        // If both are READY but from different reloads, say profiles at 5 and templates at 4, the
        // result is REVISION_MISMATCH rather than a mixed set.
        if (profiles.revision() != templates.revision()) {
            return new StructureResourceSnapshotPairResult(
                    StructureResourceSnapshotPairResult.Failure.REVISION_MISMATCH, Optional.empty());
        }
        // orElseThrow relies on READY implying a present snapshot, which the template Status
        // enforces when it is constructed.
        return new StructureResourceSnapshotPairResult(StructureResourceSnapshotPairResult.Failure.NONE,
                Optional.of(VerifiedStructureResourceSnapshotPair.of(profiles.revision(),
                        profiles.snapshot().orElseThrow(), templates.snapshot().orElseThrow())));
    }
}
