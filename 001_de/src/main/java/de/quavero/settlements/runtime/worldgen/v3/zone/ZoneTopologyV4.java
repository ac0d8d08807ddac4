/*
 * Binds a world seed to a shared-ring topology and a source id, and forwards sampling and
 * containment queries to MacroZoneV3Sampler. sample passes the stored seed, so callers never
 * supply one. The origin, outer-field radius and progression anchors are read straight from the
 * shared rings.
 */
package de.quavero.settlements.runtime.worldgen.v3.zone;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneV3Sampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;
import de.quavero.settlements.runtime.worldgen.zone.ZoneTopologyV3;

import java.util.List;
import java.util.Objects;

/**
 * The C3 city-world zone topology: the shared-ring topology bound to its world seed, so that
 * sampling needs no seed from the caller.
 */
public record ZoneTopologyV4(long worldSeed, String sourceUniqueId, ZoneTopologyV3 sharedRings) {
    /**
     * The seed is a primitive and needs no check; the source id and the rings must not be null.
     */
    public ZoneTopologyV4 {
        Objects.requireNonNull(sourceUniqueId, "source unique id");
        Objects.requireNonNull(sharedRings, "shared-ring topology");
    }

    public ZoneLayoutSnapshot.Origin origin() {
        return sharedRings.origin();
    }

    /**
     * Radius around the origin that every audit scans: the last core ring pushed out by the full
     * boundary noise. Past it only the outer field lies, which holds no progression anchor.
     */
    public int auditOuterRadiusBlocks() {
        // addExact throws ArithmeticException instead of wrapping when the sum leaves the int
        // range. For example, a start radius of 4000 with a noise amplitude of 256 gives 4256.
        return Math.addExact(sharedRings.outerField().startRadiusBlocks(),
                sharedRings.boundaryNoiseAmplitudeBlocks());
    }

    public MacroZone sample(int blockX, int blockZ) {
        return MacroZoneV3Sampler.sample(sharedRings, worldSeed, blockX, blockZ);
    }

    /** True only when the whole rectangle lies in the zone for every noise value. */
    public boolean conservativelyContains(MacroZone zone, int minX, int minZ, int maxX, int maxZ) {
        // Unlike sample, this call passes no world seed to the sampler.
        return MacroZoneV3Sampler.conservativelyContains(sharedRings, zone, minX, minZ, maxX, maxZ);
    }

    /** The five trader anchors in progression order. */
    public List<ZoneLayoutSnapshot.TraderAnchor> progressionAnchors() {
        return sharedRings.progressionAnchors();
    }
}
