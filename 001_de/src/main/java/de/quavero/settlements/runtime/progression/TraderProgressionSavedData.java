/*
 * Saved data holding per-player trader progression in a map keyed by player UUID, stored as one
 * JSON string through CODEC. Reads go through player, which returns an unsaved initial record for
 * unknown players. Each successful change builds a new immutable PlayerProgress with revision + 1
 * and passes it to store, which replaces the map entry and marks the data dirty. A normal
 * progression runs countSuccessfulMission until the tier threshold is met, then claim to unlock
 * the next tier and possibly open a route, then completeRoute at the route's target trader.
 */
package de.quavero.settlements.runtime.progression;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Per-player trader progression: the highest unlocked tier, the tier whose trader is responsible
 * for the player, successful missions counted per tier (each mission id once), claimed zones and
 * the trade route a claim opened. Stored as guarded trader JSON in
 * {@code data/b7_settlements/trader_progression.dat}; every change raises the player's revision.
 */
public final class TraderProgressionSavedData extends GuardedTraderSavedData {
    /**
     * Highest tier; also the fixed length of missionCounts and the upper bound for every tier
     * check below.
     */
    public static final int MAXIMUM_TIER = 6;
    /**
     * Persists the whole object as a single string: decode on load, encode on save.
     */
    private static final Codec<TraderProgressionSavedData> CODEC = Codec.STRING
            .xmap(TraderProgressionSavedData::decode, TraderProgressionSavedData::encode);
    public static final Port211.SavedType<TraderProgressionSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("trader_progression"), TraderSavedDataAccess::rejectDefaultFactory, CODEC);

    /**
     * Only players with at least one stored change appear here; guarded by the synchronized
     * methods.
     */
    private final Map<UUID, PlayerProgress> players = new HashMap<>();

    @Override
    protected Codec<?> codec() {
        return CODEC;
    }

    public TraderProgressionSavedData() {
    }

    private TraderProgressionSavedData(TraderSavedDataAccess.NewDataPermit permit) {
        super(permit);
    }

    private TraderProgressionSavedData(String preservedPayload, RuntimeException cause) {
        super(preservedPayload, cause);
    }

    /**
     * A player UUID that appears twice makes decoding fail, and decode then quarantines the
     * payload instead of keeping either entry.
     */
    private TraderProgressionSavedData(Persistence persistence) {
        super(Origin.DECODED_VALID);
        for (PlayerProgress progress : persistence.players() == null ? List.<PlayerProgress>of() : persistence.players()) {
            if (players.putIfAbsent(progress.playerUuid(), progress) != null) {
                throw new IllegalArgumentException("duplicate player progression");
            }
        }
    }

    public static TraderProgressionSavedData get(MinecraftServer server) {
        return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderProgressionSavedData::new);
    }

    /** A trade route opened by a claim: from the claiming tier's trader to the unlocked tier's. */
    public record ActiveRoute(String claimId, int sourceTier, int targetTier, UUID sourceSettlement,
                              UUID targetSettlement) {
        public ActiveRoute {
            if (claimId == null || claimId.isBlank()) throw new IllegalArgumentException("route claim id is required");
            // The target must be exactly one tier above the source, so the source tier lies in 1
            // to 5; for example, 3 to 4 is valid and 3 to 5 is not.
            if (sourceTier < 1 || targetTier != sourceTier + 1 || targetTier > MAXIMUM_TIER) {
                throw new IllegalArgumentException("route must lead to the next tier");
            }
            Objects.requireNonNull(sourceSettlement, "sourceSettlement");
            Objects.requireNonNull(targetSettlement, "targetSettlement");
        }
    }

    /** missionCounts holds the counted missions of tiers 1..6 at index tier - 1. */
    public record PlayerProgress(
            UUID playerUuid,
            int highestUnlockedTier,
            int responsibleTraderTier,
            List<Integer> missionCounts,
            List<String> claimedIds,
            List<UUID> countedMissionIds,
            ActiveRoute activeRoute,
            long revision) {
        public PlayerProgress {
            Objects.requireNonNull(playerUuid, "playerUuid");
            // Enforces 1 <= responsibleTraderTier <= highestUnlockedTier <= 6.
            if (highestUnlockedTier < 1 || highestUnlockedTier > MAXIMUM_TIER
                    || responsibleTraderTier < 1 || responsibleTraderTier > highestUnlockedTier) {
                throw new IllegalArgumentException("progression tiers out of range");
            }
            // A null list becomes six zeros, and every list is copied as immutable, so a stored
            // record cannot be changed through a caller's list.
            missionCounts = List.copyOf(missionCounts == null ? zeroCounts() : missionCounts);
            if (missionCounts.size() != MAXIMUM_TIER || missionCounts.stream().anyMatch(count -> count < 0)) {
                throw new IllegalArgumentException("progression needs six non-negative mission counts");
            }
            claimedIds = List.copyOf(claimedIds == null ? List.of() : claimedIds);
            countedMissionIds = List.copyOf(countedMissionIds == null ? List.of() : countedMissionIds);
            if (revision < 0L) throw new IllegalArgumentException("revision must not be negative");
        }

        static PlayerProgress initial(UUID playerUuid) {
            return new PlayerProgress(playerUuid, 1, 1, zeroCounts(), List.of(), List.of(), null, 0L);
        }

        /** 0 for a tier outside 1..6. */
        public int missionCount(int tier) {
            return tier < 1 || tier > MAXIMUM_TIER ? 0 : missionCounts.get(tier - 1);
        }

        public boolean claimed(String claimId) {
            return claimedIds.contains(claimId);
        }

        private static List<Integer> zeroCounts() {
            return List.of(0, 0, 0, 0, 0, 0);
        }
    }

    public enum ClaimStatus {
        CLAIMED,
        ALREADY_CLAIMED,
        NOT_READY,
        WRONG_TIER,
        WRONG_TRADER,
        ACTIVE_ROUTE
    }

    public record ClaimResult(ClaimStatus status, PlayerProgress progress) {}

    public enum MissionCountStatus {
        COUNTED,
        ALREADY_COUNTED,
        THRESHOLD_REACHED,
        INELIGIBLE
    }

    /** The status, the tier's count afterwards and the threshold it counts towards. */
    public record MissionCountResult(MissionCountStatus status, int missionCount, int threshold) {
        public MissionCountResult {
            Objects.requireNonNull(status, "status");
            if (missionCount < 0 || threshold < 1) throw new IllegalArgumentException("invalid mission count result");
        }
    }

    public enum RouteCompletionResult {
        COMPLETED,
        NO_ACTIVE_ROUTE,
        WRONG_TRADER
    }

    public synchronized PlayerProgress player(UUID playerUuid) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        requireUsable();
        // An unknown player gets a fresh initial record that is not stored; it enters the map only
        // when a change is stored.
        return players.getOrDefault(playerUuid, PlayerProgress.initial(playerUuid));
    }

    /**
     * Claims a zone at its tier's trader once its mission threshold is met. A zone with a route
     * target opens the route to the next trader; the next tier is unlocked either way.
     */
    public synchronized ClaimResult claim(UUID playerUuid, String claimId, int tier, int unlockedTier, int threshold,
                                          UUID traderSettlement, UUID routeTarget) {
        // Checks run in a fixed order, and the first one that applies decides the status: already
        // claimed, open route, missing trader, tier mismatch, then threshold.
        PlayerProgress progress = player(playerUuid);
        if (progress.claimed(claimId)) return new ClaimResult(ClaimStatus.ALREADY_CLAIMED, progress);
        if (progress.activeRoute() != null) return new ClaimResult(ClaimStatus.ACTIVE_ROUTE, progress);
        if (traderSettlement == null) return new ClaimResult(ClaimStatus.WRONG_TRADER, progress);
        // The claim tier must equal both the unlocked and the responsible tier, and it must unlock
        // exactly the next tier, at most 6.
        if (tier != progress.highestUnlockedTier() || tier != progress.responsibleTraderTier()
                || unlockedTier != tier + 1 || unlockedTier > MAXIMUM_TIER) {
            return new ClaimResult(ClaimStatus.WRONG_TIER, progress);
        }
        // A threshold of 0 or below is treated as 1. Example: tier 2 with threshold 5 needs
        // missionCount(2) >= 5.
        if (progress.missionCount(tier) < Math.max(1, threshold)) return new ClaimResult(ClaimStatus.NOT_READY, progress);
        List<String> claimed = new ArrayList<>(progress.claimedIds());
        claimed.add(claimId);
        ActiveRoute route = routeTarget == null ? null
                : new ActiveRoute(claimId, tier, unlockedTier, traderSettlement, routeTarget);
        // Only highestUnlockedTier moves here; the responsible trader tier stays unchanged until
        // completeRoute runs. Example: from tiers 2/2, a claim yields 3/2.
        PlayerProgress next = new PlayerProgress(playerUuid, unlockedTier, progress.responsibleTraderTier(),
                progress.missionCounts(), claimed, progress.countedMissionIds(), route, progress.revision() + 1L);
        store(next);
        return new ClaimResult(ClaimStatus.CLAIMED, next);
    }

    /**
     * Re-applies a claimed zone to the current trader chain: the unlocked tier is kept at least
     * at unlockedTier and an open route of that claim is pointed at the current settlements.
     */
    public synchronized PlayerProgress repairClaim(UUID playerUuid, String claimId, int tier, int unlockedTier,
                                                   UUID traderSettlement, UUID routeTarget) {
        PlayerProgress progress = player(playerUuid);
        // Unclaimed ids are left alone and return the same instance without a revision change.
        if (!progress.claimed(claimId)) return progress;
        ActiveRoute route = progress.activeRoute();
        // The route is rebuilt only if it belongs to this claim, both new settlements are given
        // and at least one of them differs from the stored route.
        if (route != null && route.claimId().equals(claimId) && traderSettlement != null && routeTarget != null
                && (!route.sourceSettlement().equals(traderSettlement) || !route.targetSettlement().equals(routeTarget))) {
            route = new ActiveRoute(claimId, tier, unlockedTier, traderSettlement, routeTarget);
        }
        // Never lowers the unlocked tier and caps it at 6. Example: stored 4 with unlockedTier 3
        // keeps 4.
        int highest = Math.min(MAXIMUM_TIER, Math.max(progress.highestUnlockedTier(), unlockedTier));
        // With nothing changed, the same instance is returned and nothing is stored, so the
        // revision only rises on a real change.
        if (highest == progress.highestUnlockedTier() && Objects.equals(route, progress.activeRoute())) return progress;
        PlayerProgress next = new PlayerProgress(playerUuid, highest, progress.responsibleTraderTier(),
                progress.missionCounts(), progress.claimedIds(), progress.countedMissionIds(), route,
                progress.revision() + 1L);
        store(next);
        return next;
    }

    /** Arriving at the route's target trader makes that trader responsible and closes the route. */
    public synchronized RouteCompletionResult completeRoute(UUID playerUuid, UUID arrivedSettlement) {
        PlayerProgress progress = player(playerUuid);
        ActiveRoute route = progress.activeRoute();
        if (route == null) return RouteCompletionResult.NO_ACTIVE_ROUTE;
        // A null arrivedSettlement never equals the target, so it reports WRONG_TRADER.
        if (!route.targetSettlement().equals(arrivedSettlement)) return RouteCompletionResult.WRONG_TRADER;
        // The responsible tier becomes the route's target tier, capped at the highest unlocked
        // tier, and the route is cleared.
        store(new PlayerProgress(playerUuid, progress.highestUnlockedTier(),
                Math.min(progress.highestUnlockedTier(), route.targetTier()), progress.missionCounts(),
                progress.claimedIds(), progress.countedMissionIds(), null, progress.revision() + 1L));
        return RouteCompletionResult.COMPLETED;
    }

    /**
     * Counts a successful mission (each id once) towards the threshold of the player's current
     * tier. Nothing counts during a route, above the unlocked tier, or once the final tier is
     * unlocked; the count never passes the threshold.
     */
    public synchronized MissionCountResult countSuccessfulMission(UUID playerUuid, UUID missionUuid, int missionTier,
                                                                  int threshold) {
        Objects.requireNonNull(missionUuid, "missionUuid");
        // Clamped to at least 1 so the result always satisfies MissionCountResult's threshold
        // rule.
        int limit = Math.max(1, threshold);
        PlayerProgress progress = player(playerUuid);
        // Counts always go to the highest unlocked tier; missionTier only has to be at or below
        // it. A tier-1 mission can therefore count for tier 3.
        int tier = progress.highestUnlockedTier();
        // The duplicate check comes before eligibility, so a repeated id reports ALREADY_COUNTED
        // even while a route is open.
        if (progress.countedMissionIds().contains(missionUuid)) {
            return new MissionCountResult(MissionCountStatus.ALREADY_COUNTED, progress.missionCount(tier), limit);
        }
        if (progress.activeRoute() != null || tier >= MAXIMUM_TIER || missionTier < 1 || missionTier > tier) {
            return new MissionCountResult(MissionCountStatus.INELIGIBLE, progress.missionCount(tier), limit);
        }
        List<UUID> counted = new ArrayList<>(progress.countedMissionIds());
        counted.add(missionUuid);
        List<Integer> counts = new ArrayList<>(progress.missionCounts());
        // Example: limit 3 with count 3 gives THRESHOLD_REACHED and the count stays 3. The id is
        // still recorded and the revision still rises.
        boolean full = counts.get(tier - 1) >= limit;
        if (!full) counts.set(tier - 1, counts.get(tier - 1) + 1);
        // A null route is correct here because an open route was already rejected as INELIGIBLE.
        PlayerProgress next = new PlayerProgress(playerUuid, tier, progress.responsibleTraderTier(), counts,
                progress.claimedIds(), counted, null, progress.revision() + 1L);
        store(next);
        return new MissionCountResult(full ? MissionCountStatus.THRESHOLD_REACHED : MissionCountStatus.COUNTED,
                next.missionCount(tier), limit);
    }

    private void store(PlayerProgress progress) {
        players.put(progress.playerUuid(), progress);
        m_77762_();
    }

    private record Persistence(List<PlayerProgress> players) {}

    String encode() {
        // Quarantined data writes back its preserved payload, so an unreadable save is kept rather
        // than replaced by an empty map.
        if (persistenceOrigin() == Origin.QUARANTINED) {
            return preservedQuarantine();
        }
        requireUsable();
        // Players are sorted by UUID, so the same state always encodes to the same JSON.
        return DtcJson.toJson(new Persistence(players.values().stream()
                .sorted(Comparator.comparing(PlayerProgress::playerUuid)).toList()));
    }

    static TraderProgressionSavedData decode(String json) {
        try {
            return new TraderProgressionSavedData(TraderSavedDataJson.decodeProgression(json, Persistence.class));
        } catch (RuntimeException failure) {
            return new TraderProgressionSavedData(json, failure);
        }
    }
}
