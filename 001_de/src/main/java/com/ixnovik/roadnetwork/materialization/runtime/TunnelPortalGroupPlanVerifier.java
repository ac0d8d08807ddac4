/*
 * Returns true only when a prepared tunnel portal group agrees with the committed plan bundle, the
 * complete evidence demand and the physical structure plan. The checks run cheapest first, and any
 * failure, including a runtime exception from the inputs, yields false.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks a tunnel portal construction group of a work package against the committed plan: it is
 * one of the package's own groups, lies in the package's dimension and chunk, names a portal
 * forefield of the physical structure plan by its exact root, and every local cell lies in the
 * local chunk, once, and is demanded by the complete native evidence demand.
 */
final class TunnelPortalGroupPlanVerifier {
    private TunnelPortalGroupPlanVerifier() {
    }

    static boolean verify(VerifiedRoadPlanBundle bundle, DecodedCompleteNativeEvidenceDemand completeDemand,
            PreparedChunkWorkPackage work, PreparedTunnelPortalConstructionGroup group,
            DecodedPhysicalStructurePlanIndex physicalPlan) {
        try {
            if (bundle == null || completeDemand == null || work == null || group == null || physicalPlan == null) {
                return false;
            }
            String dimension = bundle.manifest().dimension();
            ChunkKey local = work.slice().chunk();
            // The group must be the very object held in the slice's group list (identity, not
            // equals), so an equal copy fails.
            if (!dimension.equals(group.dimension()) || !dimension.equals(work.slice().dimension())
                    || !dimension.equals(completeDemand.dimension()) || !local.equals(group.localChunk())
                    || !group.memberChunks().contains(local)
                    || work.slice().tunnelConstructionGroups().stream().noneMatch(candidate -> candidate == group)) {
                return false;
            }
            // The lookup uses dimension, manifest root and station; a miss and a differing
            // forefield root both fail.
            TunnelPortalForefield forefield = physicalPlan.portalForefield(dimension,
                    group.manifestRootSha256(), group.station()).orElse(null);
            if (forefield == null || !forefield.rootSha256().equals(group.portalForefieldRootSha256())) {
                return false;
            }
            // Cell addresses become List<Integer> keys so set membership compares by coordinates.
            Set<List<Integer>> demanded = new HashSet<>();
            for (CompleteNativeEvidenceDemand.Cell cell : completeDemand.demand().cellsIn(local)) {
                demanded.add(List.of(cell.x(), cell.y(), cell.z()));
            }
            Set<List<Integer>> seen = new HashSet<>();
            for (var cell : group.localCells()) {
                List<Integer> address = List.of(cell.x(), cell.y(), cell.z());
                // floorDiv maps block to chunk coordinates correctly for negatives: x = -1 gives
                // chunk -1, where x / 16 would give 0. seen.add returning false catches a repeated
                // cell.
                if (Math.floorDiv(cell.x(), 16) != local.x() || Math.floorDiv(cell.z(), 16) != local.z()
                        || !seen.add(address) || !demanded.contains(address)) return false;
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
