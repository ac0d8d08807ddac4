/*
 * Holds two fixed sets of capital terrain sizes, each tagged with a string id and a V6 flag, and
 * checks when the enum is initialised that each set's sizes nest. byId maps a stored id back to
 * its constant, so a world that recorded an id can be planned again with the same sizes.
 * FRESH_WORLD names the set that new worlds use.
 */
package com.ixnovik.cities.city.terrain.v4;

/**
 * Authored shape of the five capital terrains: the nominal core diameter, the frame of the town
 * inside it, where gateway roads start, and the planned radius around each anchor (blocks). Fresh
 * worlds plan with the current (V6 town) profile; the earlier profile is kept for worlds planned
 * with it.
 */
public enum CapitalTerrainProfileV4 {
    /** The V4 capital profile before V6 towns. */
    V4_CLASSIC("dtc-capital-terrain-v4-classic", false, 320, 256, 176, 448),
    /** The V6 town profile: larger cores so V6 towns fit their frames. */
    V6_TOWNS("dtc-capital-terrain-v4-v6-towns", true, 448, 384, 240, 576);

    /** The profile a fresh world plans with. */
    public static final CapitalTerrainProfileV4 FRESH_WORLD = V6_TOWNS;

    private final String id;
    private final boolean v6;
    private final int nominalCoreDiameterBlocks;
    private final int townFrameBlocks;
    private final int gatewayInnerStartBlocks;
    private final int planRadiusBlocks;

    CapitalTerrainProfileV4(String id, boolean v6, int nominalCoreDiameterBlocks, int townFrameBlocks,
                            int gatewayInnerStartBlocks, int planRadiusBlocks) {
        // The frame must fit inside the core diameter, the gateway start must be at least half the
        // frame, and the plan radius at least half the core diameter; for V6_TOWNS that is 384 <=
        // 448, 480 >= 384 and 1152 >= 448. Because the check runs in the enum constructor, a set
        // that fails it stops the whole enum from initialising.
        if (townFrameBlocks > nominalCoreDiameterBlocks || gatewayInnerStartBlocks * 2 < townFrameBlocks
                || planRadiusBlocks * 2 < nominalCoreDiameterBlocks) {
            throw new IllegalArgumentException("Capital terrain profile parts do not nest: " + id);
        }
        this.id = id;
        this.v6 = v6;
        this.nominalCoreDiameterBlocks = nominalCoreDiameterBlocks;
        this.townFrameBlocks = townFrameBlocks;
        this.gatewayInnerStartBlocks = gatewayInnerStartBlocks;
        this.planRadiusBlocks = planRadiusBlocks;
    }

    public String id() {
        return id;
    }

    public boolean isV6() {
        return v6;
    }

    public int nominalCoreDiameterBlocks() {
        return nominalCoreDiameterBlocks;
    }

    public int townFrameBlocks() {
        return townFrameBlocks;
    }

    public int gatewayInnerStartBlocks() {
        return gatewayInnerStartBlocks;
    }

    public int planRadiusBlocks() {
        return planRadiusBlocks;
    }

    /**
     * Linear scan over values(). An unknown id gives empty instead of throwing, so the caller
     * chooses what a missing profile means; a null id also gives empty, because
     * String.equals(null) is false.
     */
    public static java.util.Optional<CapitalTerrainProfileV4> byId(String id) {
        for (CapitalTerrainProfileV4 profile : values()) {
            if (profile.id.equals(id)) {
                return java.util.Optional.of(profile);
            }
        }
        return java.util.Optional.empty();
    }
}
