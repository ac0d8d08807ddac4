/*
 * Adds the chain-link rules of a V8 station group to the portal group check and rejects groups
 * whose links contradict their station number. Any runtime exception, such as from a null link
 * root, reads as false.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;

/**
 * Checks a station partition group (V8) of a work package: it must pass the portal group check,
 * and its station links must be well formed. Station 0 opens the chain and names no previous
 * station; every later station names its previous one. A named neighbour always comes with its
 * centre chunk, and a group never names itself.
 */
final class TunnelStationGroupPlanVerifier {
    private TunnelStationGroupPlanVerifier() {
    }

    static boolean verify(VerifiedRoadPlanBundle bundle, DecodedCompleteNativeEvidenceDemand completeDemand,
            PreparedChunkWorkPackage work, PreparedTunnelPortalConstructionGroup group,
            DecodedPhysicalStructurePlanIndex physicalPlan) {
        try {
            // Non-V8 groups and negative stations fail before the more costly portal check runs.
            if (group == null || !group.stationPartitionV8() || group.station() < 0
                    || !TunnelPortalGroupPlanVerifier.verify(bundle, completeDemand, work, group, physicalPlan)) {
                return false;
            }
            String previous = group.previousStationGroupRootSha256();
            String next = group.nextStationGroupRootSha256();
            // Station 0 must have no previous link and every other station must have one; for
            // example, station 2 with an empty previous root fails.
            if ((group.station() == 0) != previous.isEmpty()) return false;
            if (!previous.isEmpty() && (group.previousStationCenterChunk() == null
                    || previous.equals(group.groupRootSha256()))) return false;
            // next may be empty for the last station, but otherwise must differ from both this
            // group and previous.
            if (!next.isEmpty() && (group.nextStationCenterChunk() == null
                    || next.equals(group.groupRootSha256()) || next.equals(previous))) return false;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
