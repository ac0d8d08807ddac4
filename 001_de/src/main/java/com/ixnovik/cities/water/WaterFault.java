/*
 * Lists the water outages. Each has a stable string id, the facility it stops, whether it is an
 * on-site repair, and the spare parts an off-site repair uses. byId turns a stored id back into
 * its constant. encodedParts flattens the part list into one comma-joined field for the survival
 * mod. Part checks its own item and count when the constants are built, so a bad part table fails
 * as soon as the enum class is initialised.
 */
package com.ixnovik.cities.water;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The outages a water supply region can suffer. Each belongs to one facility; an on-site fault is
 * fixed at the component itself, an off-site one needs spare parts fetched from the region's spare
 * store first.
 */
public enum WaterFault {
    /** The waterworks pumps tripped; restarted at the control desk, no parts. */
    WATERWORKS_STOP("waterworks_stop", WaterSupplyRegion.FacilityKind.WATERWORKS, true, List.of()),
    /** A burnt-out pump motor at the waterworks. */
    PUMP_MOTOR("pump_motor", WaterSupplyRegion.FacilityKind.WATERWORKS, false,
            List.of(new Part("b7_survival:electrical_parts", 2))),
    /** A seized intake valve at the waterworks. */
    INTAKE_VALVE("intake_valve", WaterSupplyRegion.FacilityKind.WATERWORKS, false,
            List.of(new Part("b7_survival:mechanical_parts", 2))),
    /** A clogged filter bed at the treatment plant; flushed on site, no parts. */
    FILTER_CLOGGED("filter_clogged", WaterSupplyRegion.FacilityKind.TREATMENT_PLANT, true, List.of()),
    /** A failed dosing pump controller at the treatment plant. */
    DOSING_CONTROL("dosing_control", WaterSupplyRegion.FacilityKind.TREATMENT_PLANT, false,
            List.of(new Part("b7_survival:electrical_parts", 1))),
    /** A broken agitator gearbox at the treatment plant. */
    AGITATOR_GEAR("agitator_gear", WaterSupplyRegion.FacilityKind.TREATMENT_PLANT, false,
            List.of(new Part("b7_survival:mechanical_parts", 1), new Part("b7_survival:electrical_parts", 1)));

    /** One spare part a repair needs: an item id and how many. */
    public record Part(String item, int count) {
        /**
         * A null item or a count below one throws. Because every Part is created in the enum
         * constants, such an error surfaces while the class loads.
         */
        public Part {
            Objects.requireNonNull(item, "item");
            if (count < 1) {
                throw new IllegalArgumentException("part count must be positive");
            }
        }
    }

    private final String id;
    private final WaterSupplyRegion.FacilityKind facility;
    private final boolean onSite;
    private final List<Part> parts;

    WaterFault(String id, WaterSupplyRegion.FacilityKind facility, boolean onSite, List<Part> parts) {
        this.id = id;
        this.facility = facility;
        this.onSite = onSite;
        this.parts = parts;
    }

    /** The stable id stored in saved data, logs and lang keys. */
    public String id() {
        return id;
    }

    /** The facility this fault stops. */
    public WaterSupplyRegion.FacilityKind facility() {
        return facility;
    }

    /** True when the repair needs no parts from the spare store. */
    public boolean onSite() {
        return onSite;
    }

    /**
     * Returns the list passed to the constant. Every constant passes List.of, so the list cannot
     * be modified, and the on-site faults have an empty one.
     */
    public List<Part> parts() {
        return parts;
    }

    /**
     * The parts as one descriptor field for the survival mod: {@code item*count} joined by
     * commas in repair order, empty for a repair without parts. Never contains '|'.
     */
    public String encodedParts() {
        StringBuilder encoded = new StringBuilder();
        for (Part part : parts) {
            // A comma goes before every part except the first. PUMP_MOTOR gives
            // b7_survival:electrical_parts*2, and AGITATOR_GEAR gives its two entries joined by
            // one comma.
            if (!encoded.isEmpty()) {
                encoded.append(',');
            }
            encoded.append(part.item()).append('*').append(part.count());
        }
        return encoded.toString();
    }

    /**
     * Scans all constants in order. An unknown id, or a null one (String.equals returns false for
     * null), gives empty rather than throwing.
     */
    public static Optional<WaterFault> byId(String id) {
        for (WaterFault fault : values()) {
            if (fault.id.equals(id)) {
                return Optional.of(fault);
            }
        }
        return Optional.empty();
    }
}
