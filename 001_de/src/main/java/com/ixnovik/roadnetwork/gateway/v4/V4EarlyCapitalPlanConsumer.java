/*
 * Compares a Cities capital plan field by field against an expected binding and, when all match,
 * copies its capitals, gateways and protection zones into a Road early request. The checks run in
 * a fixed order (seed, dimension, macro root, revision, clearances), so the first difference found
 * is the one reported. Errors raised by the request records' own validation during conversion are
 * caught and returned as INVALID_PLAN rather than thrown.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Turns the bound Cities capital plan into the Road network's early request. The plan must carry
 * exactly the identity the binding expects; any difference is a rejection with its reason, never
 * an exception, so the caller can name it.
 */
public final class V4EarlyCapitalPlanConsumer {
    public V4EarlyPlanConsumptionResult consume(
            MandatoryCapitalRegionsV4 regional, ExpectedV4EarlyPlanBinding expected) {
        // Null arguments throw; the differences below return rejections instead.
        Objects.requireNonNull(regional, "regional plan");
        Objects.requireNonNull(expected, "expected binding");
        if (regional.worldSeed() != expected.worldSeed()) {
            return V4EarlyPlanConsumptionResult.rejected(
                    V4EarlyPlanConsumptionResult.Failure.WORLD_SEED_MISMATCH,
                    "plan=" + regional.worldSeed() + " expected=" + expected.worldSeed());
        }
        if (!regional.dimensionId().equals(expected.dimensionId())) {
            return V4EarlyPlanConsumptionResult.rejected(
                    V4EarlyPlanConsumptionResult.Failure.DIMENSION_MISMATCH,
                    "plan=" + regional.dimensionId() + " expected=" + expected.dimensionId());
        }
        if (!regional.macroLayoutRootSha256().equals(expected.macroLayoutRootSha256())) {
            return V4EarlyPlanConsumptionResult.rejected(
                    V4EarlyPlanConsumptionResult.Failure.MACRO_LAYOUT_MISMATCH,
                    "plan=" + regional.macroLayoutRootSha256() + " expected=" + expected.macroLayoutRootSha256());
        }
        if (regional.revision() != expected.revision()) {
            return V4EarlyPlanConsumptionResult.rejected(
                    V4EarlyPlanConsumptionResult.Failure.REVISION_MISMATCH,
                    "plan=" + regional.revision() + " expected=" + expected.revision());
        }
        // All three clearances are compared together and reported in one detail, e.g. plan=8/4/2
        // expected=8/6/2 gives CLEARANCE_MISMATCH.
        if (regional.hydrologyClearanceBlocks() != expected.hydrologyClearanceBlocks()
                || regional.reliefClearanceBlocks() != expected.reliefClearanceBlocks()
                || regional.openBreakClearanceBlocks() != expected.openBreakClearanceBlocks()) {
            return V4EarlyPlanConsumptionResult.rejected(
                    V4EarlyPlanConsumptionResult.Failure.CLEARANCE_MISMATCH,
                    "plan=" + regional.hydrologyClearanceBlocks() + "/" + regional.reliefClearanceBlocks()
                            + "/" + regional.openBreakClearanceBlocks()
                            + " expected=" + expected.hydrologyClearanceBlocks() + "/"
                            + expected.reliefClearanceBlocks() + "/" + expected.openBreakClearanceBlocks());
        }
        // Everything that builds request records sits inside the try, so their constructor checks
        // (empty bounds, duplicate room ids or gateway directions, unordered footprint rows,
        // malformed roots) become INVALID_PLAN results.
        try {
            List<V4EarlyRoadPlanRequest.CapitalRoomRequirement> rooms = new ArrayList<>();
            // Anchors and their gateways keep plan order; that order flows into the request's root
            // hash.
            for (MandatoryCapitalRegionsV4.CapitalRegion anchor : regional.anchors()) {
                List<V4EarlyRoadPlanRequest.GatewayRequirement> gateways = new ArrayList<>();
                for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : anchor.gateways()) {
                    gateways.add(new V4EarlyRoadPlanRequest.GatewayRequirement(
                            direction(gateway.direction()), bounds(gateway.bounds()), gateway.groundY()));
                }
                // The role is matched by enum name; a biome role with no CapitalRole constant of
                // the same name makes valueOf throw, which the catch below turns into a rejection.
                rooms.add(new V4EarlyRoadPlanRequest.CapitalRoomRequirement(
                        anchor.stableId(),
                        V4EarlyRoadPlanRequest.CapitalRole.valueOf(anchor.biomeRole().name()),
                        anchor.centerX(),
                        anchor.centerZ(),
                        anchor.groundY(),
                        bounds(anchor.terrainReservation()),
                        gateways));
            }
            List<V4EarlyRoadPlanRequest.ProtectionZoneRequirement> zones = new ArrayList<>();
            for (MandatoryCapitalRegionsV4.ProtectionZone zone : regional.protectionZones()) {
                List<V4EarlyRoadPlanRequest.RowSpan> spans = new ArrayList<>();
                // Spans are copied in plan order; Footprint rejects them unless z strictly rises.
                for (MandatoryCapitalRegionsV4.RowSpan span : zone.footprint().rowSpans()) {
                    spans.add(new V4EarlyRoadPlanRequest.RowSpan(span.z(), span.minX(), span.maxX()));
                }
                zones.add(new V4EarlyRoadPlanRequest.ProtectionZoneRequirement(
                        zone.stableId(),
                        new V4EarlyRoadPlanRequest.Footprint(bounds(zone.footprint().bounds()), spans)));
            }
            // The request keeps the plan's own canonical root as its source root, tying the
            // request to this exact plan.
            return V4EarlyPlanConsumptionResult.accepted(new V4EarlyRoadPlanRequest(
                    regional.worldSeed(),
                    regional.dimensionId(),
                    regional.macroLayoutRootSha256(),
                    regional.revision(),
                    regional.canonicalRootSha256(),
                    rooms,
                    zones));
        } catch (RuntimeException invalid) {
            // The detail names the exception type and message, e.g. IllegalArgumentException:
            // empty road bounds.
            return V4EarlyPlanConsumptionResult.rejected(
                    V4EarlyPlanConsumptionResult.Failure.INVALID_PLAN,
                    invalid.getClass().getSimpleName() + ": " + invalid.getMessage());
        }
    }

    /**
     * Copies the four edges; the Road Bounds constructor rejects a max below its min.
     */
    private static V4EarlyRoadPlanRequest.Bounds bounds(MandatoryCapitalRegionsV4.Bounds bounds) {
        return new V4EarlyRoadPlanRequest.Bounds(bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ());
    }

    /**
     * One-to-one mapping between the two direction enums.
     */
    private static GatewayDirection direction(MandatoryCapitalRegionsV4.Direction direction) {
        return switch (direction) {
            case NORTH -> GatewayDirection.NORTH;
            case EAST -> GatewayDirection.EAST;
            case SOUTH -> GatewayDirection.SOUTH;
            case WEST -> GatewayDirection.WEST;
        };
    }
}
