/*
 * Describes why one C3 location was turned down while a fleet was being materialized, as an
 * IllegalStateException that keeps the zone, location id, ordinal, anchor and reason code as
 * fields and folds them, plus optional evidence text, into one semicolon-separated message.
 * Callers outside the package build it through rejected, which passes no cause; the
 * package-private constructor also accepts a cause.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

/** Rejection of a single C3 location during fleet materialization. */
public final class C3FleetMaterializationRejection extends IllegalStateException {
    private final MacroZone zone;
    private final String locationId;
    private final int ordinal;
    private final WorldBlueprintV3.Point anchor;
    private final Reason reason;

    C3FleetMaterializationRejection(MacroZone zone, String locationId, int ordinal, WorldBlueprintV3.Point anchor,
                                    Reason reason, String evidence, Throwable cause) {
        // The message has to be built inside super(...), before any field check runs, so message
        // repeats the null checks for zone, anchor and reason; a blank locationId or a negative
        // ordinal is only rejected afterwards, with an IllegalArgumentException.
        super(message(zone, locationId, ordinal, anchor, reason, evidence), cause);
        this.zone = Objects.requireNonNull(zone, "C3 rejection macro zone");
        if (locationId == null || locationId.isBlank()) {
            throw new IllegalArgumentException("C3 rejection location id is required");
        }
        if (ordinal < 0) {
            throw new IllegalArgumentException("C3 rejection location ordinal must be non-negative");
        }
        this.locationId = locationId;
        this.ordinal = ordinal;
        this.anchor = Objects.requireNonNull(anchor, "C3 rejection location anchor");
        this.reason = Objects.requireNonNull(reason, "C3 rejection reason");
    }

    public static C3FleetMaterializationRejection rejected(MacroZone zone, String locationId, int ordinal,
                                                           WorldBlueprintV3.Point anchor, Reason reason,
                                                           String evidence) {
        return new C3FleetMaterializationRejection(zone, locationId, ordinal, anchor, reason, evidence, null);
    }

    public MacroZone zone() { return zone; }
    public String locationId() { return locationId; }
    public int ordinal() { return ordinal; }
    public WorldBlueprintV3.Point anchor() { return anchor; }
    public Reason reason() { return reason; }

    /**
     * With location a, ordinal 0, anchor x=10 z=-4, reason EARTHWORK_LIMIT_EXCEEDED and blank
     * evidence this yields C3_FLEET_MATERIALIZATION_REJECTED:zone=<zone's serialized
     * name>;location=a;ordinal=0;anchor=10,-4;reason=EARTHWORK_LIMIT_EXCEEDED;evidence=none, so
     * only x and z of the anchor appear.
     */
    private static String message(MacroZone zone, String locationId, int ordinal,
                                  WorldBlueprintV3.Point anchor, Reason reason, String evidence) {
        Objects.requireNonNull(zone, "C3 rejection macro zone");
        Objects.requireNonNull(anchor, "C3 rejection location anchor");
        Objects.requireNonNull(reason, "C3 rejection reason");
        String subject = evidence == null || evidence.isBlank() ? "none" : evidence;
        return "C3_FLEET_MATERIALIZATION_REJECTED:zone=" + zone.serializedName()
                + ";location=" + locationId
                + ";ordinal=" + ordinal
                + ";anchor=" + anchor.x() + "," + anchor.z()
                + ";reason=" + reason.name()
                + ";evidence=" + subject;
    }

    /** C3 rejection codes. */
    public enum Reason {
        NATIVE_TERRAIN_COLUMN_REJECTED,
        LOCAL_ROAD_PROFILE_UNSOLVABLE,
        GATEWAY_PROFILE_UNSOLVABLE,
        EARTHWORK_LIMIT_EXCEEDED
    }
}
