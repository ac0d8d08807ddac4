/*
 * Immutable description of a two-block vehicle: a front block at the placement point and a rear
 * block at the given forward/right offsets, plus spawn weight, per-chunk and retry limits,
 * clearance, zones and contexts. The compact constructor copies both lists and accepts only a rear
 * that does not share the front's block, a "facing" state property and independent-component
 * placement. The package-private envelope methods give a forward/right rectangle that covers both
 * blocks with one extra block on every side.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;

public record VehicleTemplate(
        String id,
        String groupId,
        String frontBlockId,
        String rearBlockId,
        int rearForwardOffset,
        int rearRightOffset,
        boolean rearOppositeFacing,
        String stateProperty,
        int weight,
        int maxPerChunk,
        int maxPlacementRetries,
        int clearanceBlocks,
        List<MacroZone> zones,
        List<Context> allowedContexts,
        boolean parked,
        PlacementMode placementMode) {

    public VehicleTemplate {
        zones = List.copyOf(zones);
        allowedContexts = List.copyOf(allowedContexts);
        // Both offsets zero would put the rear component on the same block as the front.
        if (rearForwardOffset == 0 && rearRightOffset == 0) {
            throw new IllegalArgumentException("vehicle rear overlaps its front");
        }
        if (!"facing".equals(stateProperty)) {
            throw new IllegalArgumentException("active Doomsday contract requires FACING");
        }
        if (placementMode != PlacementMode.INDEPENDENT_COMPONENTS) {
            throw new IllegalArgumentException("unsupported native vehicle placement mode");
        }
    }

    int minimumEnvelopeForward() {
        // The envelope spans from the front (0) to the rear offset, widened by one on each side;
        // the exact-math calls throw ArithmeticException rather than wrapping on int overflow.
        return Math.subtractExact(Math.min(0, rearForwardOffset), 1);
    }

    int maximumEnvelopeForward() {
        return Math.addExact(Math.max(0, rearForwardOffset), 1);
    }

    int minimumEnvelopeRight() {
        return Math.subtractExact(Math.min(0, rearRightOffset), 1);
    }

    int maximumEnvelopeRight() {
        return Math.addExact(Math.max(0, rearRightOffset), 1);
    }

    /**
     * Example: rearForwardOffset -2 and rearRightOffset 0 give forward -3..1 (5 cells) and right
     * -1..1 (3 cells), so 15 cells.
     */
    int envelopeCellCount() {
        return Math.multiplyExact(
                Math.addExact(Math.subtractExact(maximumEnvelopeForward(), minimumEnvelopeForward()), 1),
                Math.addExact(Math.subtractExact(maximumEnvelopeRight(), minimumEnvelopeRight()), 1));
    }

    public enum Context {
        ROAD_EDGE,
        PARKING,
        RUIN,
        SCRAPYARD
    }

    public enum PlacementMode {
        INDEPENDENT_COMPONENTS
    }
}
