/*
 * Immutable description of a placed POI: bounds, anchors, rooms, loot nodes and placement data.
 * The compact constructor turns null lists into empty ones, copies the others, sorts loot nodes by
 * local id and settles missionTier. The two shorter constructors and withLootNodes all pass
 * through it, and supportsTier and supportsCapability answer mission queries from the result.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public record PoiRecord(
    UUID poiUuid,
    UUID settlementUuid,
    String buildingId,
    String dimension,
    BlockBox worldBounds,
    BlockBox propertyBounds,
    BlockBox missionBounds,
    List<WorldAnchor> entrances,
    List<WorldRallyAnchor> rallyAnchors,
    List<WorldSleeperAnchor> sleeperAnchors,
    List<WorldRoom> rooms,
    List<WorldFetchCandidate> fetchCandidates,
    List<String> missionCapabilities,
    List<WorldMissionMarker> missionMarkers,
    List<WorldLootNode> lootNodes,
    WorldTraderAnchor traderAnchor,
    WorldAnchor finalLootAnchor,
    int quarterTurnsClockwise,
    boolean mirror,
    long generationSeed,
    int minimumTier,
    int maximumTier,
    PoiTier missionTier
) {
    public PoiRecord {
        // List.copyOf makes immutable copies, so later changes to the caller's lists don't show
        // here, and it rejects null elements.
        entrances = entrances == null ? List.of() : List.copyOf(entrances);
        rallyAnchors = rallyAnchors == null ? List.of() : List.copyOf(rallyAnchors);
        sleeperAnchors = sleeperAnchors == null ? List.of() : List.copyOf(sleeperAnchors);
        rooms = rooms == null ? List.of() : List.copyOf(rooms);
        fetchCandidates = fetchCandidates == null ? List.of() : List.copyOf(fetchCandidates);
        missionCapabilities = missionCapabilities == null ? List.of() : List.copyOf(missionCapabilities);
        missionMarkers = missionMarkers == null ? List.of() : List.copyOf(missionMarkers);
        // Sorting by localNodeId gives the same node order whatever order the caller supplied.
        lootNodes = lootNodes == null ? List.of() : lootNodes.stream()
            .sorted(Comparator.comparing(WorldLootNode::localNodeId))
            .toList();
        // A POI with a trader anchor never keeps a mission tier, even one passed in; any other POI
        // defaults to TIER_1.
        if (traderAnchor == null) {
            missionTier = missionTier == null ? PoiTier.TIER_1 : missionTier;
        } else {
            missionTier = null;
        }
    }

    public PoiRecord(
        final UUID poiUuid, final UUID settlementUuid, final String buildingId,
        final String dimension, final BlockBox worldBounds, final BlockBox propertyBounds,
        final BlockBox missionBounds, final List<WorldAnchor> entrances,
        final List<WorldRallyAnchor> rallyAnchors, final List<WorldSleeperAnchor> sleeperAnchors,
        final List<WorldRoom> rooms, final List<WorldFetchCandidate> fetchCandidates,
        final List<String> missionCapabilities, final List<WorldMissionMarker> missionMarkers,
        final List<WorldLootNode> lootNodes,
        final WorldTraderAnchor traderAnchor, final WorldAnchor finalLootAnchor,
        final int quarterTurnsClockwise, final boolean mirror, final long generationSeed,
        final int minimumTier, final int maximumTier
    ) {
        // Passes missionTier as null, so the compact constructor picks TIER_1 or null depending on
        // whether a trader anchor exists.
        this(poiUuid, settlementUuid, buildingId, dimension, worldBounds, propertyBounds,
            missionBounds, entrances, rallyAnchors, sleeperAnchors, rooms, fetchCandidates,
            missionCapabilities, missionMarkers, lootNodes, traderAnchor, finalLootAnchor,
            quarterTurnsClockwise, mirror, generationSeed, minimumTier, maximumTier, null);
    }

    public PoiRecord(
        final UUID poiUuid, final UUID settlementUuid, final String buildingId,
        final String dimension, final BlockBox worldBounds, final BlockBox propertyBounds,
        final BlockBox missionBounds, final List<WorldAnchor> entrances,
        final List<WorldRallyAnchor> rallyAnchors, final List<WorldSleeperAnchor> sleeperAnchors,
        final List<WorldRoom> rooms, final List<WorldFetchCandidate> fetchCandidates,
        final List<String> missionCapabilities, final List<WorldMissionMarker> missionMarkers,
        final WorldTraderAnchor traderAnchor, final WorldAnchor finalLootAnchor,
        final int quarterTurnsClockwise, final boolean mirror, final long generationSeed,
        final int minimumTier, final int maximumTier
    ) {
        // Same as the constructor above but with no loot nodes, which become an empty list.
        this(poiUuid, settlementUuid, buildingId, dimension, worldBounds, propertyBounds,
            missionBounds, entrances, rallyAnchors, sleeperAnchors, rooms, fetchCandidates,
            missionCapabilities, missionMarkers, List.of(), traderAnchor, finalLootAnchor,
            quarterTurnsClockwise, mirror, generationSeed, minimumTier, maximumTier, null);
    }

    public PoiRecord withLootNodes(final List<WorldLootNode> nodes) {
        // Keeps the current missionTier; the new nodes go through the constructor and are sorted
        // into a new list.
        return new PoiRecord(poiUuid, settlementUuid, buildingId, dimension, worldBounds,
            propertyBounds, missionBounds, entrances, rallyAnchors, sleeperAnchors, rooms,
            fetchCandidates, missionCapabilities, missionMarkers, nodes, traderAnchor,
            finalLootAnchor, quarterTurnsClockwise, mirror, generationSeed, minimumTier,
            maximumTier, missionTier);
    }

    public boolean supportsTier(final int tier) {
        // Only an exact level match counts; minimumTier and maximumTier take no part, and POIs
        // with a trader anchor return false for every tier.
        return missionTier != null && missionTier.level() == tier;
    }

    public boolean supportsCapability(final String capability) {
        final boolean legacySupported;
        // A non-empty capability list decides on its own; only when it is empty are capabilities
        // derived from anchors. Sleepers without fetch candidates support "clear" but not
        // "fetch_clear".
        if (!missionCapabilities.isEmpty()) {
            legacySupported = missionCapabilities.contains(capability);
        } else {
            legacySupported = switch (capability) {
                case "clear" -> !sleeperAnchors.isEmpty();
                case "fetch" -> !fetchCandidates.isEmpty();
                case "fetch_clear" -> !sleeperAnchors.isEmpty() && !fetchCandidates.isEmpty();
                case "trader_hub" -> traderAnchor != null;
                default -> false;
            };
        }
        // The derived value is not the final answer; B7Auftrag.faehigkeit receives it with this
        // record and the capability and decides.
        return B7Auftrag.faehigkeit(legacySupported, this, capability);
    }
}
