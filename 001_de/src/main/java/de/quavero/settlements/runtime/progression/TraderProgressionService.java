/*
 * Runs trader-based work-order progression for each player, but only on a server whose world uses
 * a DtcCityWorldV10ChunkGenerator with a bound zone layout. The biome progression catalog must
 * also be loaded with a hash equal to that layout's, and a MacroPlan trader chain must resolve.
 * Every public operation first builds that Context, then reads or writes per-player state in
 * TraderProgressionSavedData: mission counts toward tier thresholds, zone claims that unlock the
 * next tier and a protection, and an active route finished at the target trader. Tier numbers from
 * the progression definition are turned into settlements and markers through the chain. Any
 * persisted route is checked against the chain, and a mismatch throws.
 */
package de.quavero.settlements.runtime.progression;

import de.ixvenia.dtccore.api.ProtectionApi;
import de.ixvenia.dtccore.api.ProtectionType;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.B7Auftrag;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side authority for work-order tiers, trader routes and claims.
 *
 * <p>It reads the progression definition bound to the world's zone layout and the
 * V10 MacroPlan trader chain. Persisted routes are checked against that chain
 * before they are used.</p>
 */
public final class TraderProgressionService {

    /**
     * Resolving the context can throw rather than return false, because
     * requireV10ProgressionContract raises IllegalStateException when the catalog hash matches but
     * the zone order is wrong.
     */
    public boolean active(MinecraftServer server) {
        return context(server).isPresent();
    }

    public PlayerView view(ServerPlayer player, UUID targetSettlementUuid) {
        final Optional<Context> context = context(player.m_9236_().m_7654_());
        if (context.isEmpty()) {
            return PlayerView.inactive();
        }
        final Context active = context.orElseThrow();
        final TraderProgressionSavedData data = TraderProgressionSavedData.get(player.m_9236_().m_7654_());
        final TraderProgressionSavedData.PlayerProgress progress = data.player(player.m_20148_());
        // Only tiers 1 to 5 have zones, so a tier-6 player is shown tier 5's zone, count and
        // threshold; for example, a highestUnlockedTier of 6 gives missionTier 5.
        final int missionTier = Math.min(5, progress.highestUnlockedTier());
        final BiomeProgressionDefinition.ZoneDefinition current = zoneForTier(active.progression(), missionTier);
        // Both parts become null in the view when absent. The offer is null unless
        // eligibleForOffer holds, and the route is null when no route is stored.
        final RouteOffer offer = availableRoute(active, progress, targetSettlementUuid, current).orElse(null);
        final ActiveRouteView route = activeRouteView(active, progress).orElse(null);
        // The reported count and threshold belong to the clamped mission tier, while the tier
        // fields hold the raw stored values.
        return new PlayerView(true, progress.highestUnlockedTier(), progress.responsibleTraderTier(),
                progress.missionCount(missionTier), current.missionThreshold(), offer, route,
                progress.highestUnlockedTier() >= active.progression().definition().finalUnlockTier());
    }

    public TraderProgressionSavedData.MissionCountResult recordSuccessfulNormalMission(
            ServerPlayer player,
            UUID targetSettlementUuid,
            MissionRewardService.MissionType missionType,
            int missionTier) {
        final Context context = context(player.m_9236_().m_7654_()).orElse(null);
        // Outside a V10 world, for route-opening missions, and for tiers outside 1 to 5, nothing
        // is counted and INELIGIBLE is returned with a count of 0.
        if (context == null || !isCountableNormalMission(missionType, missionTier)) {
            return new TraderProgressionSavedData.MissionCountResult(
                    TraderProgressionSavedData.MissionCountStatus.INELIGIBLE, 0, 1);
        }
        final TraderProgressionSavedData data = TraderProgressionSavedData.get(player.m_9236_().m_7654_());
        final int currentTier = data.player(player.m_20148_()).highestUnlockedTier();
        // Missions at or below the player's tier count. A tier-6 player or a mission above the
        // player's tier does not; for example, currentTier 3 with missionTier 4 is rejected, while
        // missionTier 2 is accepted.
        if (currentTier >= 6 || missionTier > currentTier) {
            return new TraderProgressionSavedData.MissionCountResult(
                    TraderProgressionSavedData.MissionCountStatus.INELIGIBLE,
                    currentTier >= 1 && currentTier <= 6 ? data.player(player.m_20148_()).missionCount(currentTier) : 0,
                    1);
        }
        // The threshold passed on is the one for the player's current tier, not for the mission's
        // tier, so lower-tier missions fill the current tier's quota.
        final BiomeProgressionDefinition.ZoneDefinition current = zoneForTier(context.progression(), currentTier);
        return data.countSuccessfulMission(player.m_20148_(), targetSettlementUuid,
                missionTier, current.missionThreshold());
    }

    static boolean isCountableNormalMission(MissionRewardService.MissionType missionType, int missionTier) {
        return missionType != MissionRewardService.MissionType.OPEN_TRADE_ROUTE
                && missionTier >= 1
                && missionTier <= 5;
    }

    public ClaimOutcome claim(ServerPlayer player, UUID targetSettlementUuid, String claimId) {
        final Context context = context(player.m_9236_().m_7654_()).orElse(null);
        if (context == null) {
            return new ClaimOutcome(ClaimStatus.INACTIVE_WORLD, false);
        }
        // The claim id picks the first zone that carries it. An unknown id ends as UNAVAILABLE
        // before any saved data is touched.
        final BiomeProgressionDefinition.ZoneDefinition zone = context.progression().definition().zones().stream()
                .filter(candidate -> candidate.claimId().equals(claimId))
                .findFirst().orElse(null);
        if (zone == null) {
            return new ClaimOutcome(ClaimStatus.UNAVAILABLE, false);
        }
        // The player must be at the trader that owns the zone's tier. This is checked here, before
        // the saved data applies its own status checks.
        final UUID traderSettlement = settlementForTier(context.chain(), zone.tier());
        if (!traderSettlement.equals(targetSettlementUuid)) {
            return new ClaimOutcome(ClaimStatus.WRONG_TRADER, false);
        }
        // The destination is the settlement of the unlocked tier, looked up only when the zone
        // defines a route target. Under the enforced contract the tier-5 zone has none, so the
        // chain is never asked for tier 6 here.
        final UUID routeTarget = zone.routeTarget() == null
                ? null
                : settlementForTier(context.chain(), zone.unlockedTier());
        final TraderProgressionSavedData data = TraderProgressionSavedData.get(player.m_9236_().m_7654_());
        final TraderProgressionSavedData.ClaimResult result = data.claim(player.m_20148_(),
                zone.claimId(), zone.tier(), zone.unlockedTier(), zone.missionThreshold(),
                traderSettlement, routeTarget);
        // ALREADY_CLAIMED also goes on to grant protection and reconcile, so repeating a claim
        // re-applies its effects.
        if (result.status() != TraderProgressionSavedData.ClaimStatus.CLAIMED
                && result.status() != TraderProgressionSavedData.ClaimStatus.ALREADY_CLAIMED) {
            return new ClaimOutcome(map(result.status()), false);
        }
        // The outcome's protection flag reflects only this grant. reconcile then grants the
        // protection again for every claimed zone, including this one.
        final boolean protectionGranted = grantProtection(player, zone.protectionUnlock());
        reconcile(player);
        return new ClaimOutcome(result.status() == TraderProgressionSavedData.ClaimStatus.CLAIMED
                ? ClaimStatus.CLAIMED : ClaimStatus.ALREADY_CLAIMED, protectionGranted);
    }

    public TraderProgressionSavedData.RouteCompletionResult completeRouteAtTrader(
            ServerPlayer player,
            UUID arrivedSettlementUuid) {
        final Context context = context(player.m_9236_().m_7654_()).orElse(null);
        if (context == null) {
            return TraderProgressionSavedData.RouteCompletionResult.NO_ACTIVE_ROUTE;
        }
        final TraderProgressionSavedData data = TraderProgressionSavedData.get(player.m_9236_().m_7654_());
        final TraderProgressionSavedData.ActiveRoute route = data.player(player.m_20148_()).activeRoute();
        if (route == null) {
            return TraderProgressionSavedData.RouteCompletionResult.NO_ACTIVE_ROUTE;
        }
        // A stored route whose settlements no longer match the chain throws here instead of being
        // completed.
        requireCanonicalRoute(context.chain(), route);
        return data.completeRoute(player.m_20148_(), arrivedSettlementUuid);
    }

    /** Re-applies the trader bindings and protection unlocks of every claimed zone. */
    public void reconcile(ServerPlayer player) {
        final Context context = context(player.m_9236_().m_7654_()).orElse(null);
        if (context == null) {
            return;
        }
        final TraderProgressionSavedData data = TraderProgressionSavedData.get(player.m_9236_().m_7654_());
        // Progress is read again after each repair, so the claimed check for later zones sees the
        // state that repairClaim left.
        TraderProgressionSavedData.PlayerProgress progress = data.player(player.m_20148_());
        for (BiomeProgressionDefinition.ZoneDefinition zone : context.progression().definition().zones()) {
            if (!progress.claimed(zone.claimId())) {
                continue;
            }
            final UUID traderSettlement = settlementForTier(context.chain(), zone.tier());
            final UUID routeTarget = zone.routeTarget() == null
                    ? null
                    : settlementForTier(context.chain(), zone.unlockedTier());
            // Trader and route settlements are recomputed from the current chain on every call,
            // then written back for each claimed zone.
            data.repairClaim(player.m_20148_(), zone.claimId(), zone.tier(), zone.unlockedTier(),
                    traderSettlement, routeTarget);
            grantProtection(player, zone.protectionUnlock());
            progress = data.player(player.m_20148_());
        }
    }

    public Optional<MarkerView> activeRouteMarker(ServerPlayer player) {
        final Context context = context(player.m_9236_().m_7654_()).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        final TraderProgressionSavedData.ActiveRoute route = TraderProgressionSavedData.get(player.m_9236_().m_7654_())
                .player(player.m_20148_())
                .activeRoute();
        if (route == null) {
            return Optional.empty();
        }
        requireCanonicalRoute(context.chain(), route);
        // The true flag marks the marker as a route destination rather than the responsible
        // trader.
        return Optional.of(markerForTier(context, route.targetTier(), true));
    }

    public Optional<MarkerView> responsibleTraderMarker(ServerPlayer player) {
        final Context context = context(player.m_9236_().m_7654_()).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        // The responsible trader's tier is looked up directly, so a tier with no zone makes
        // zoneForTier throw.
        return Optional.of(markerForTier(context,
                TraderProgressionSavedData.get(player.m_9236_().m_7654_())
                        .player(player.m_20148_())
                        .responsibleTraderTier(),
                false));
    }

    public Optional<MarkerView> markerForSettlement(ServerPlayer player, UUID settlementUuid) {
        final Context context = context(player.m_9236_().m_7654_()).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        // This is empty when the settlement is not a trader in the chain.
        return context.chain().trader(settlementUuid)
                .map(trader -> marker(context, trader, false));
    }

    public Optional<UUID> missionSettlement(MinecraftServer server, int playerTier) {
        // Tiers 1 to 6 are accepted and 6 is served by the tier-5 trader; for example, playerTier
        // 6 returns the settlement for tier 5.
        if (playerTier < 1 || playerTier > 6) {
            return Optional.empty();
        }
        return context(server).map(context -> settlementForTier(context.chain(),
                Math.min(5, playerTier)));
    }

    static UUID settlementForTier(MacroPlanTraderChain.Chain chain, int tier) {
        return chain.traderForTier(tier).settlementUuid();
    }

    private static void requireCanonicalRoute(
            MacroPlanTraderChain.Chain chain,
            TraderProgressionSavedData.ActiveRoute route) {
        final UUID source = settlementForTier(chain, route.sourceTier());
        final UUID target = settlementForTier(chain, route.targetTier());
        // Both ends must match the settlements the chain gives for the stored tiers. A moved
        // source or target is treated as corrupted state and ends in IllegalStateException.
        if (!source.equals(route.sourceSettlement()) || !target.equals(route.targetSettlement())) {
            throw new IllegalStateException(
                    "persisted route identity differs from the indexed V10 MacroPlan trader chain");
        }
    }

    private static Optional<RouteOffer> availableRoute(
            Context context,
            TraderProgressionSavedData.PlayerProgress progress,
            UUID targetSettlementUuid,
            BiomeProgressionDefinition.ZoneDefinition source) {
        final UUID sourceSettlement = settlementForTier(context.chain(), source.tier());
        if (!eligibleForOffer(progress, source, targetSettlementUuid, sourceSettlement)) {
            return Optional.empty();
        }
        final MarkerView target = source.routeTarget() == null
                ? null : markerForTier(context, source.unlockedTier(), true);
        return Optional.of(new RouteOffer(source.claimId(), source.tier(), source.unlockedTier(),
                source.missionThreshold(), target));
    }

    static boolean eligibleForOffer(
            TraderProgressionSavedData.PlayerProgress progress,
            BiomeProgressionDefinition.ZoneDefinition source,
            UUID targetSettlementUuid,
            UUID sourceSettlement) {
        // An offer needs all of these: a tier of 5 or less, no route in progress, the player's
        // responsible trader at the zone's tier, the threshold reached, the zone not yet claimed,
        // and the player standing at that trader. For example, responsible tier 2 with 5 of 5
        // missions at the tier-2 settlement qualifies.
        return progress.highestUnlockedTier() <= 5
                && progress.activeRoute() == null
                && progress.responsibleTraderTier() == source.tier()
                && progress.missionCount(source.tier()) >= source.missionThreshold()
                && !progress.claimedIds().contains(source.claimId())
                && sourceSettlement.equals(targetSettlementUuid);
    }

    private static Optional<ActiveRouteView> activeRouteView(
            Context context,
            TraderProgressionSavedData.PlayerProgress progress) {
        final TraderProgressionSavedData.ActiveRoute route = progress.activeRoute();
        if (route == null) {
            return Optional.empty();
        }
        // Viewing a player's state throws, like completion does, if the stored route disagrees
        // with the chain.
        requireCanonicalRoute(context.chain(), route);
        return Optional.of(new ActiveRouteView(route.sourceTier(), route.targetTier(),
                markerForTier(context, route.targetTier(), true)));
    }

    private static MarkerView markerForTier(Context context, int tier, boolean routeTarget) {
        return marker(context, context.chain().traderForTier(tier), routeTarget);
    }

    private static MarkerView marker(
            Context context,
            MacroPlanTraderChain.Trader trader,
            boolean routeTarget) {
        final BiomeProgressionDefinition.ZoneDefinition zone = zoneForTier(context.progression(), trader.tier());
        // The key is built only from the trader entity's UUID, so it depends on nothing but that
        // entity.
        final String targetKey =
                "b7_settlements:trader/" + trader.traderEntityUuid();
        return new MarkerView(targetKey, trader.settlementUuid(),
                B7Auftrag.haendlerName(zone.marker()), zone.marker().symbol().name(),
                trader.tier(), trader.anchor().position(), routeTarget);
    }

    private static BiomeProgressionDefinition.ZoneDefinition zoneForTier(
            BiomeProgressionCatalog.Snapshot snapshot,
            int tier) {
        // Tiers are matched by value, not by list position. Since the contract allows only tiers 1
        // to 5, asking for tier 6 always throws.
        return snapshot.definition().zones().stream()
                .filter(zone -> zone.tier() == tier).findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "progression has no zone for tier " + tier));
    }

    private static boolean grantProtection(
            ServerPlayer player,
            BiomeProgressionDefinition.ProtectionUnlock unlock) {
        if (unlock == null) {
            return false;
        }
        // The switch covers each unlock kind, and the return value is whatever ProtectionApi.grant
        // reports. A null unlock grants nothing and returns false.
        final ProtectionType protectionType = switch (unlock) {
            case SMOKE -> ProtectionType.SMOKE_FILTER;
            case HEAT -> ProtectionType.HEAT_PROTECTION;
            case COLD -> ProtectionType.COLD_PROTECTION;
            case RADIATION -> ProtectionType.RADIATION_PROTECTION;
        };
        return ProtectionApi.grant(player, protectionType);
    }

    private static ClaimStatus map(TraderProgressionSavedData.ClaimStatus status) {
        // This switch has no default, so every stored status must have a case here for the code to
        // compile.
        return switch (status) {
            case CLAIMED -> ClaimStatus.CLAIMED;
            case ALREADY_CLAIMED -> ClaimStatus.ALREADY_CLAIMED;
            case NOT_READY -> ClaimStatus.NOT_READY;
            case WRONG_TIER -> ClaimStatus.WRONG_TIER;
            case WRONG_TRADER -> ClaimStatus.WRONG_TRADER;
            case ACTIVE_ROUTE -> ClaimStatus.ACTIVE_ROUTE;
        };
    }

    private static Optional<Context> context(MinecraftServer server) {
        // Worlds generated by any other generator simply have no progression, and every public
        // method falls back to its inactive result.
        if (!(server.m_129783_().m_7726_().m_8481_()
                instanceof DtcCityWorldV10ChunkGenerator generator)) {
            return Optional.empty();
        }
        final ZoneLayoutSnapshot layout = generator.boundZoneLayoutSnapshot().orElse(null);
        if (layout == null) {
            return Optional.empty();
        }
        final BiomeProgressionCatalog.Snapshot progression;
        // Only an IllegalStateException from catalog lookup counts as "not bound"; other
        // exceptions propagate.
        try {
            progression = RuntimeCatalogContexts.get()
                    .require(server.m_129783_())
                    .biomeProgression();
        } catch (IllegalStateException notBound) {
            return Optional.empty();
        }
        // The definition hash must equal the one recorded in the layout, so a reloaded catalog
        // that changed the definition disables progression for that world instead of mixing rules.
        if (!progression.loaded()
                || !progression.definitionHash().equals(layout.progressionHash())) {
            return Optional.empty();
        }
        // The shape check runs only after the hash matches, and it throws rather than returning
        // empty.
        requireV10ProgressionContract(progression);
        return MacroPlanTraderChain.resolve(server)
                .map(chain -> new Context(progression, chain));
    }

    private static void requireV10ProgressionContract(
            BiomeProgressionCatalog.Snapshot progression) {
        final List<BiomeProgressionDefinition.ZoneDefinition> zones =
                progression.definition().zones();
        if (zones.size() != 5 || progression.definition().finalUnlockTier() != 6) {
            throw new IllegalStateException(
                    "V10 progression must contain five MacroPlan tiers and final Tier 6");
        }
        // Zone at index i must have tier i+1, map to the i-th MacroZone in progressionOrder, and
        // unlock tier i+2. For example, index 0 must be tier 1 and unlock tier 2.
        for (int index = 0; index < zones.size(); index++) {
            final BiomeProgressionDefinition.ZoneDefinition zone = zones.get(index);
            final MacroZone expected = MacroZone.progressionOrder().get(index);
            // Each zone except the last must route to the next MacroZone's progression zone. The
            // fifth zone, at index 4, must have no route target.
            final boolean routeMatches = index == 4
                    ? zone.routeTarget() == null
                    : zone.routeTarget() == MacroZone.progressionOrder().get(index + 1)
                            .progressionZoneId();
            if (zone.tier() != index + 1
                    || MacroZone.fromProgressionZone(zone.zoneId()) != expected
                    || zone.unlockedTier() != index + 2
                    || !routeMatches) {
                throw new IllegalStateException(
                        "progression definition differs from the V10 MacroPlan order at tier "
                                + (index + 1));
            }
        }
    }

    /**
     * Beyond the storage statuses, INACTIVE_WORLD and UNAVAILABLE come only from this service's
     * own checks.
     */
    public enum ClaimStatus {
        CLAIMED,
        ALREADY_CLAIMED,
        NOT_READY,
        WRONG_TIER,
        WRONG_TRADER,
        ACTIVE_ROUTE,
        INACTIVE_WORLD,
        UNAVAILABLE
    }

    public record ClaimOutcome(ClaimStatus status, boolean protectionGranted) {
        public boolean success() {
            // Re-claiming counts as success, matching how claim still grants protection for it.
            return status == ClaimStatus.CLAIMED || status == ClaimStatus.ALREADY_CLAIMED;
        }
    }

    public record PlayerView(
            boolean progressionActive,
            int highestUnlockedTier,
            int responsibleTraderTier,
            int progress,
            int threshold,
            RouteOffer routeOffer,
            ActiveRouteView activeRoute,
            boolean finalTierUnlocked) {
        private static PlayerView inactive() {
            // These are the values shown when there is no active world: tier 1, a count of 0 and a
            // threshold of 1, so any progress display avoids dividing by zero.
            return new PlayerView(false, 1, 1, 0, 1, null, null, false);
        }
    }

    public record RouteOffer(
            String claimId,
            int sourceTier,
            int unlockedTier,
            int threshold,
            MarkerView target) {
    }

    public record ActiveRouteView(
            int sourceTier,
            int targetTier,
            MarkerView target) {
    }

    public record MarkerView(
            String targetKey,
            UUID settlementUuid,
            String name,
            String symbol,
            int tier,
            WorldPoint position,
            boolean routeTarget) {
    }

    /**
     * A Context exists only after the hash and contract checks have passed, so any holder of one
     * may assume zones for tiers 1 to 5 exist.
     */
    private record Context(
            BiomeProgressionCatalog.Snapshot progression,
            MacroPlanTraderChain.Chain chain) {
    }
}
