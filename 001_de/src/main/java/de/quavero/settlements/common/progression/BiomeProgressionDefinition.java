/*
 * Validated, immutable description of the trader tier ladder. The compact constructor copies the
 * zone list and checks it as a whole: unique zone and claim ids, tiers 1, 2, 3 in list order, each
 * zone unlocking the next tier, the final tier following the last zone, and routes that name only
 * listed zones. ZoneDefinition and MarkerDefinition each check their own fields.
 */
package de.quavero.settlements.common.progression;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Trader tier progression across the biome zones: each zone is served by a tier trader, counts
 * missions towards its threshold and, once claimed, unlocks the next tier (routing to the next
 * zone's trader) and optionally a protection. The last unlock has no zone of its own.
 */
public record BiomeProgressionDefinition(int schemaVersion, List<ZoneDefinition> zones, int finalUnlockTier) {
    /**
     * The constructor does not compare schemaVersion with this constant.
     */
    public static final int SCHEMA_VERSION = 1;

    public BiomeProgressionDefinition {
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not reach this record.
        zones = List.copyOf(Objects.requireNonNull(zones, "zones"));
        if (zones.isEmpty()) {
            throw new IllegalArgumentException("progression needs at least one zone");
        }
        Set<ZoneId> zoneIds = new HashSet<>();
        Set<String> claimIds = new HashSet<>();
        int expectedTier = 1;
        for (ZoneDefinition zone : zones) {
            // One check covers both kinds of id. A second zone that repeats a claimId fails even
            // when its zoneId differs, although the message names only the zone id.
            if (!zoneIds.add(zone.zoneId()) || !claimIds.add(zone.claimId())) {
                throw new IllegalArgumentException("duplicate progression zone or claim: " + zone.zoneId());
            }
            // With three zones, the tiers must read 1, 2, 3 and the unlocked tiers 2, 3, 4;
            // expectedTier ends at 4.
            if (zone.tier() != expectedTier) {
                throw new IllegalArgumentException("progression zones must run tier 1.. in order, found "
                        + zone.tier());
            }
            if (zone.unlockedTier() != zone.tier() + 1) {
                throw new IllegalArgumentException("zone " + zone.zoneId() + " must unlock tier " + (zone.tier() + 1));
            }
            expectedTier++;
        }
        // In that example finalUnlockTier must be 4, which is the zone count plus one.
        if (finalUnlockTier != expectedTier) {
            throw new IllegalArgumentException("final unlock tier must follow the last zone: " + finalUnlockTier);
        }
        // Routes are checked in a second pass because a zone may route to a zone listed after it,
        // and that zone is in zoneIds only once the first loop has finished.
        for (ZoneDefinition zone : zones) {
            if (zone.routeTarget() != null && !zoneIds.contains(zone.routeTarget())) {
                throw new IllegalArgumentException("zone " + zone.zoneId() + " routes to an unknown zone");
            }
        }
    }

    /** Zone ids; the names match the macro zones of the world generator. */
    public enum ZoneId {
        START_FOREST,
        BURNT_FOREST,
        DESERT,
        SNOW,
        RADIOACTIVE
    }

    public enum ProtectionUnlock {
        SMOKE,
        HEAT,
        COLD,
        RADIATION
    }

    /** Trader marker symbols shown on the radar and in the trader screen. */
    public enum MarkerSymbol {
        PINE_TRADER,
        SMOKE_TRADER,
        SUN_TRADER,
        SNOWFLAKE_TRADER,
        RADIATION_TRADER
    }

    public record MarkerDefinition(String name, MarkerSymbol symbol) {
        public MarkerDefinition {
            // A blank name such as "  " is refused, as is null.
            if (name == null || name.isBlank()) throw new IllegalArgumentException("marker name is missing");
            Objects.requireNonNull(symbol, "symbol");
        }
    }

    /** routeTarget and protectionUnlock may be null (no route, no protection). */
    public record ZoneDefinition(
            ZoneId zoneId,
            String claimId,
            int tier,
            int unlockedTier,
            int missionThreshold,
            ZoneId routeTarget,
            ProtectionUnlock protectionUnlock,
            MarkerDefinition marker) {
        public ZoneDefinition {
            Objects.requireNonNull(zoneId, "zoneId");
            // A claim id is a lowercase name with an optional ':'-separated path:
            // "zones:start/one" passes, while "Zone" fails because of the capital letter.
            if (claimId == null || !claimId.matches("[a-z0-9_.-]+(:[a-z0-9_./-]+)?")) {
                throw new IllegalArgumentException("invalid claim id " + claimId);
            }
            // Zero or negative thresholds are refused, so every zone needs at least one mission.
            if (missionThreshold < 1) throw new IllegalArgumentException("mission threshold must be positive");
            Objects.requireNonNull(marker, "marker");
        }
    }
}
