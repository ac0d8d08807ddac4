/*
 * Wraps a rectangle of columns, a plan root hash and a currency check into an object that answers
 * whether the road may write a column. create cuts the terminal rectangle from a capital gateway's
 * bounds, and createExactTerminal takes a rectangle as given. Both pass the hash through
 * MandatoryCapitalRegionsV4.requireSha256 and require a non-null check. authorizesColumn runs the
 * check before the bounds test, so a stale capability throws instead of answering false; bounds()
 * and planRootSha256() return without checking.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Objects;

/**
 * Authority for the road network to write into one city gateway rectangle. It holds the plan root
 * it was issued under and re-runs its binding check on every use, so it stops working once the
 * world binding, plan or gateway changes.
 */
public final class DtcV4GatewayRoadWriteCapability {
    private final MandatoryCapitalRegionsV4.Bounds bounds;
    private final String planRootSha256;
    private final Runnable currentCheck;

    private DtcV4GatewayRoadWriteCapability(
            MandatoryCapitalRegionsV4.Bounds bounds,
            String planRootSha256,
            Runnable currentCheck) {
        this.bounds = Objects.requireNonNull(bounds, "gateway bounds");
        this.planRootSha256 = MandatoryCapitalRegionsV4.requireSha256(planRootSha256, "plan root");
        this.currentCheck = Objects.requireNonNull(currentCheck, "binding check");
    }

    /**
     * Capability for the road terminal of one capital gateway of the bound regional plan: the
     * gateway's outermost nine columns, where the road meets it.
     */
    public static DtcV4GatewayRoadWriteCapability create(
            MandatoryCapitalRegionsV4.GatewayRequirement requirement,
            String planRootSha256,
            Runnable currentCheck) {
        MandatoryCapitalRegionsV4.Bounds gateway =
                Objects.requireNonNull(requirement, "gateway requirement").bounds();
        // Keeps at most nine columns at the gateway's outer end along its direction. An EAST
        // gateway with x 100..130 gives 122..130. The max and min clamps keep the whole gateway
        // when it is shorter than nine columns, so x 100..105 stays 100..105.
        MandatoryCapitalRegionsV4.Bounds terminal = switch (requirement.direction()) {
            case EAST -> new MandatoryCapitalRegionsV4.Bounds(
                    Math.max(gateway.minX(), gateway.maxX() - 8), gateway.minZ(), gateway.maxX(), gateway.maxZ());
            case WEST -> new MandatoryCapitalRegionsV4.Bounds(
                    gateway.minX(), gateway.minZ(), Math.min(gateway.maxX(), gateway.minX() + 8), gateway.maxZ());
            case SOUTH -> new MandatoryCapitalRegionsV4.Bounds(
                    gateway.minX(), Math.max(gateway.minZ(), gateway.maxZ() - 8), gateway.maxX(), gateway.maxZ());
            case NORTH -> new MandatoryCapitalRegionsV4.Bounds(
                    gateway.minX(), gateway.minZ(), gateway.maxX(), Math.min(gateway.maxZ(), gateway.minZ() + 8));
        };
        return new DtcV4GatewayRoadWriteCapability(terminal, planRootSha256, currentCheck);
    }

    /** Capability for one exact additional-city terminal rectangle. */
    public static DtcV4GatewayRoadWriteCapability createExactTerminal(
            MandatoryCapitalRegionsV4.Bounds bounds,
            String planRootSha256,
            Runnable currentCheck) {
        // The rectangle is stored exactly as given, with no trimming or check against any gateway.
        return new DtcV4GatewayRoadWriteCapability(bounds, planRootSha256, currentCheck);
    }

    /** Fails when the capability is no longer bound to its exact plan. */
    public void requireCurrent() {
        currentCheck.run();
    }

    /** Whether the road may write column x, z; fails when the capability is stale. */
    public boolean authorizesColumn(int x, int z) {
        requireCurrent();
        return bounds.contains(x, z);
    }

    public MandatoryCapitalRegionsV4.Bounds bounds() {
        return bounds;
    }

    public String planRootSha256() {
        return planRootSha256;
    }
}
