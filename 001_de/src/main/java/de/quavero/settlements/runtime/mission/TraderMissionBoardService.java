/*
 * Builds and runs trader missions for players: offers() assembles up to five mission offers from a
 * settlement's POIs, plus at most one wilderness buried-site offer; accept() persists the chosen
 * one; a gated server tick moves each active mission through rally, objective, return and reward
 * phases; claim() pays out. Durable state lives in TraderMissionSavedData,
 * SettlementIndexSavedData, LootNodeSavedData and the lifecycle service, and phase changes go
 * through transition(from, to), which names the expected current phase. In-memory state
 * (wildernessOffers, boundary and sleeper-hint trackers, the tick gate) is dropped on a runtime
 * reset or server stop. A wilderness offer can only be accepted after offers() cached it for the
 * same player, trader and settlement.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.economy.LegacyPendingDeliveryService;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.SurvivalInstinctContentPolicy;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderStockService;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;

/**
 * Holds collaborator services and one in-memory map; every other piece of mission state is read
 * from saved data on each call, so methods re-fetch missions rather than keeping references across
 * ticks.
 */
public final class TraderMissionBoardService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MissionRewardService rewards = new MissionRewardService();
    private final MissionRewardOwnerAdapter rewardOwner = new MissionRewardOwnerAdapter();
    private final MissionLifecycleService lifecycle = new MissionLifecycleService();
    private final QuestSatchelMissionService satchels = new QuestSatchelMissionService();
    private final RallySignMissionService rallySigns = new RallySignMissionService();
    private final SleeperActivationService sleepers = new SleeperActivationService();
    private final MissionSleeperSpawner sleeperSpawner = new MissionSleeperSpawner();
    private final MissionBoundaryTracker boundaries = new MissionBoundaryTracker();
    private final MissionPropertyGuard propertyGuard = new MissionPropertyGuard();
    private final MissionSleeperHintTracker sleeperHints = new MissionSleeperHintTracker();
    private final MissionPropertyResetService propertyReset = new MissionPropertyResetService();
    private final NightGeneratorWorldEffects nightGeneratorEffects = new NightGeneratorWorldEffects();
    private final MissionTickGate missionTicks = new MissionTickGate();
    /**
     * Last wilderness offer built for each player, keyed by player.m_20148_(). accept() only takes
     * a wilderness offer that equals this entry. Entries are removed on every offers() call and on
     * a successful wilderness accept, dropped for players no longer found by warmWildernessOffers,
     * and cleared on a runtime reset.
     */
    private final Map<UUID, WildernessOffer> wildernessOffers = new HashMap<>();

    /**
     * Returns an empty list when the trader does not resolve in the macro-plan chain, or when the
     * settlement is unknown or lies in another dimension. Otherwise candidates from every
     * settlement POI are filtered, hashed into a stable order, and thinned to at most five offers,
     * the wilderness offer first.
     */
    public List<TraderMenuData.MissionOfferView> offers(ServerPlayer player, UUID traderUuid, UUID settlementUuid, long stockEpoch, int missionTier) {
        MacroPlanTraderChain.Trader canonical = canonicalTrader(player, traderUuid, settlementUuid, missionTier);
        if (canonical == null) return List.of();
        // Any earlier cached wilderness offer is discarded before the new list is built, so a menu
        // opened earlier cannot accept a stale wilderness site; addWildernessOffer may store a
        // fresh one below.
        wildernessOffers.remove(player.m_20148_());
        SettlementIndexSavedData index = SettlementIndexSavedData.get(player.m_284548_().m_7654_());
        SettlementRecord settlement = index.settlement(settlementUuid).orElse(null);
        // The settlement's dimension string must equal the requesting player's dimension, so
        // players in another dimension see no settlement offers at all.
        if (settlement == null || !settlement.dimension().equals(player.m_284548_().m_46472_().m_135782_().toString())) return List.of();
        List<PoiRecord> pois = settlement.poiUuids().stream().map(poiUuid -> index.poi(poiUuid).orElse(null))
                .filter(Objects::nonNull).toList();
        List<Candidate> candidates = new ArrayList<>();
        for (PoiRecord poi : pois) {
            candidates.addAll(candidatesForPoi(poi, missionTier));
        }
        LootNodeSavedData loot = LootNodeSavedData.get(player.m_284548_().m_7654_());
        long currentWorldDay = MissionPropertyResetService.worldDay(player.m_284548_());
        // The value 5L is passed as the repeat window in world days; accept() passes the same
        // value, so the offer list and the acceptance check agree on which POI and type pairs are
        // still cooling down.
        candidates.removeIf(candidate -> loot.isMissionRepeatCoolingDown(candidate.poi().poiUuid(), candidate.type().name(), currentWorldDay, 5L));
        // A null mission id is passed because no mission exists yet; accept() repeats this check
        // with the offered mission id.
        candidates.removeIf(candidate -> !BuriedMissionService.mayStart(player.m_284548_().m_7654_(), candidate.poi().poiUuid(), null));
        List<Candidate> ordered = orderCandidates(
                player.m_284548_().m_7328_(), traderUuid, stockEpoch, candidates);
        List<TraderMenuData.MissionOfferView> offers = new ArrayList<>(5);
        // The wilderness offer, when present, takes one of the five slots before the regular ones.
        // selectFiveCandidates still returns up to five, so the loop's size check caps the total;
        // with a wilderness offer and five selected candidates, only four regular offers are
        // shown.
        addWildernessOffer(player, canonical, stockEpoch, index, offers);
        // Completed mission ids are copied into a HashSet so the membership tests in
        // selectFiveCandidates are constant-time.
        Set<UUID> completed = new HashSet<>(TraderMissionSavedData.get(player.m_284548_().m_7654_()).completedMissionIds(player.m_20148_()));
        List<SelectedCandidate> selected = selectFiveCandidates(ordered, traderUuid, stockEpoch, completed, index);
        for (SelectedCandidate selectedCandidate : selected) {
            if (offers.size() == 5) break;
            Candidate candidate = selectedCandidate.candidate();
            WorldPoint target = target(candidate.poi());
            // Horizontal distance is the rounded square root of the squared distance to the
            // mission bounds; for example, a squared distance of 2500 shows as 50 and one of 2510
            // also rounds to 50.
            int horizontalDistance = (int) Math.round(Math.sqrt(candidate.poi().missionBounds().horizontalDistanceSquared(player.m_20183_())));
            offers.add(new TraderMenuData.MissionOfferView(
                    selectedCandidate.missionUuid(), candidate.poi().poiUuid(), candidate.type().name(), missionTier, horizontalDistance,
                    candidate.poi().buildingId(), rewards.moneyReward(candidate.type(), missionTier),
                    target.dimension(), target.x(), target.y(), target.z(), activationRadius(candidate.poi())));
        }
        // Returns an immutable copy so callers cannot change the offer list that accept() later
        // compares against.
        return List.copyOf(offers);
    }

    /**
     * Returns null when there is no mission, when its phase is terminal, or when its trader no
     * longer resolves. The displayed money and choice count come from the frozen reward receipt
     * when one exists; otherwise the base money reward and a count of 1 are shown. The base money
     * is passed separately so claim() can match the view against the saved mission.
     */
    public TraderMenuData.ActiveMissionView activeView(ServerPlayer player) {
        TraderMissionSavedData.ActiveMission mission = TraderMissionSavedData.get(player.m_284548_().m_7654_()).active(player.m_20148_());
        if (mission == null || mission.phase().terminal()
                || canonicalTrader(player, mission.traderUuid(), mission.settlementUuid(),
                mission.tier()) == null) return null;
        MissionRewardReceipt.Offer frozen = rewardOwner.frozenOffer(player, mission);
        return new TraderMenuData.ActiveMissionView(
                mission.missionUuid(), mission.type(), mission.tier(), mission.phase().name(),
                mission.poiName(), frozen == null ? mission.moneyReward() : frozen.money(),
                mission.itemChoices(), mission.moneyReward(),
                frozen == null ? 1 : frozen.choiceCount());
    }

    /**
     * Every check that can fail before state is written comes first: canonical trader, no live
     * active mission, not completed, not cooling down, BuriedMissionService.mayStart, and the
     * type-specific POI requirements. After B7Auftrag.annehmen succeeds, every failure path calls
     * annahmeZurueck to undo that acceptance.
     */
    public ActionResult accept(ServerPlayer player, UUID traderUuid, UUID settlementUuid, TraderMenuData.MissionOfferView offer) {
        MacroPlanTraderChain.Trader canonical = offer == null ? null
                : canonicalTrader(player, traderUuid, settlementUuid, offer.tier());
        if (canonical == null) return ActionResult.UNAVAILABLE;
        TraderMissionSavedData data = TraderMissionSavedData.get(player.m_284548_().m_7654_());
        TraderMissionSavedData.ActiveMission current = data.active(player.m_20148_());
        // A player may hold only one non-terminal mission; a terminal one is replaced by the new
        // mission.
        if (current != null && !current.phase().terminal()) return ActionResult.ACTIVE_MISSION;
        if (data.completedMissionIds(player.m_20148_()).contains(offer.missionUuid())) return ActionResult.UNAVAILABLE;
        if (LootNodeSavedData.get(player.m_284548_().m_7654_()).isMissionRepeatCoolingDown(offer.poiUuid(), offer.type(), MissionPropertyResetService.worldDay(player.m_284548_()), 5L)) return ActionResult.UNAVAILABLE;
        if (!BuriedMissionService.mayStart(player.m_284548_().m_7654_(), offer.poiUuid(), offer.missionUuid())) return ActionResult.UNAVAILABLE;
        SettlementIndexSavedData worldIndex = SettlementIndexSavedData.get(player.m_284548_().m_7654_());
        PoiRecord persistedPoi = worldIndex.poi(offer.poiUuid()).orElse(null);
        // Wilderness offers are recognised only by this exact POI name string; all other offers
        // must refer to a POI already in the world index.
        boolean wildernessOffer = "b7_settlements:wilderness_buried_site".equals(offer.poiName());
        if (wildernessOffer) {
            WildernessOffer pending = wildernessOffers.get(player.m_20148_());
            // A wilderness offer is accepted only if its POI is not yet persisted and the cached
            // entry matches on server object identity, trader, settlement, the full offer record
            // and the BURIED_SUPPLIES type. Any mismatch, including a missing cache entry, yields
            // UNAVAILABLE.
            if (persistedPoi != null || pending == null || pending.server() != player.m_284548_().m_7654_()
                    || !pending.trader().equals(traderUuid) || !pending.settlement().equals(settlementUuid)
                    || !pending.offer().equals(offer) || !"BURIED_SUPPLIES".equals(offer.type())) {
                return ActionResult.UNAVAILABLE;
            }
            persistedPoi = pending.site().poi();
            // The site must still be unreserved in the world; if it is not, the cached offer is
            // dropped so it cannot be retried.
            if (!WildernessBuriedSites.unreserved(player.m_284548_(), pending.site())) {
                wildernessOffers.remove(player.m_20148_());
                return ActionResult.UNAVAILABLE;
            }
        }
        // A generator mission needs a POI with the restore_power capability and exactly one
        // generator marker; a null POI also fails here.
        if (offer.type().equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name())
                && !isGeneratorMissionPoi(persistedPoi)) {
            return ActionResult.UNAVAILABLE;
        }
        // BURIED_SUPPLIES needs a POI from which a buried search site can be built, whether a
        // persisted one or the cached wilderness POI.
        if ("BURIED_SUPPLIES".equals(offer.type()) && BuriedSearchSite.from(persistedPoi) == null) {
            return ActionResult.UNAVAILABLE;
        }
        WorldPoint trader = canonical.anchor().position();
        // A new mission starts in TRAVEL_TO_RALLY with no item choices, all three progress flags
        // false and revision 1, and stores the trader anchor position so advance() can later
        // detect the player's return.
        TraderMissionSavedData.ActiveMission mission = new TraderMissionSavedData.ActiveMission(
                player.m_20148_(), offer.missionUuid(), traderUuid, settlementUuid, offer.poiUuid(), offer.type(), offer.tier(),
                TraderMissionSavedData.Phase.TRAVEL_TO_RALLY, offer.poiName(), offer.targetDimension(), offer.targetX(),
                offer.targetY(), offer.targetZ(), offer.activationRadius(), trader.dimension(), trader.x(), trader.y(), trader.z(),
                offer.moneyReward(), List.of(), false, false, false, 1L);
        // The reward owner must accept the mission before any saved data changes; a refusal leaves
        // nothing to roll back.
        if (!B7Auftrag.annehmen(rewardOwner, player, mission, current)) return ActionResult.UNAVAILABLE;
        // Set only once the rally sign is shown; it controls the rollback below.
        boolean kept = false;
        try {
            if (wildernessOffer) {
                // The wilderness POI is written to the index only after the reward owner accepted,
                // so an offer that fails earlier never registers a POI.
                worldIndex.registerPoi(persistedPoi);
                wildernessOffers.remove(player.m_20148_());
            }
            String capability = capability(offer.type());
            // The lifecycle needs both an offer record for the capability derived from the type
            // and a successful start; if either fails, only the reward acceptance has to be
            // undone.
            if (lifecycle.offer(player.m_284548_(), offer.poiUuid(), offer.missionUuid(), capability).isEmpty()
                    || !lifecycle.start(player.m_284548_(), offer.missionUuid())) {
                B7Auftrag.annahmeZurueck(rewardOwner, player, mission.missionUuid(), mission);
                return ActionResult.UNAVAILABLE;
            }
            // A refusal from data.accept is reported as ACTIVE_MISSION, and the lifecycle just
            // started is abandoned so it does not linger without a saved mission.
            if (!data.accept(mission)) {
                B7Auftrag.annahmeZurueck(rewardOwner, player, mission.missionUuid(), mission);
                lifecycle.abandon(player.m_284548_(), offer.missionUuid());
                return ActionResult.ACTIVE_MISSION;
            }
            // Wilderness missions go through showWildernessRally, which also reports success while
            // the site is still preparing; other missions place the rally sign through
            // B7Auftrag.schildZeigen.
            kept = wildernessOffer ? showWildernessRally(player.m_284548_(), persistedPoi, mission)
                    : B7Auftrag.schildZeigen(rallySigns, player.m_284548_(), offer.poiUuid(), offer.missionUuid(),
                            RuntimeBlocks.RALLY_SIGN.get().m_49966_());
            // If the sign cannot be shown, everything done so far is unwound: reward acceptance,
            // lifecycle, the saved phase (moved to ABANDONED) and any mission entities.
            if (!kept) {
                B7Auftrag.annahmeZurueck(rewardOwner, player, mission.missionUuid(), mission);
                lifecycle.abandon(player.m_284548_(), offer.missionUuid());
                data.transition(player.m_20148_(), offer.missionUuid(), TraderMissionSavedData.Phase.TRAVEL_TO_RALLY,
                        TraderMissionSavedData.Phase.ABANDONED);
                cleanupMissionEntities(player, mission);
                return ActionResult.UNAVAILABLE;
            }
            B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.mission_selected"), true);
            DtcSettlements.radar().send(player, false);
            return ActionResult.ACCEPTED;
        } catch (RuntimeException plannedFailure) {
            B7Auftrag.annahmeZurueck(rewardOwner, player, mission.missionUuid(), mission);
            if (wildernessOffer && data.active(player.m_20148_()) == mission) {
                abortMissionStart(player, data, mission);
            }
            return ActionResult.UNAVAILABLE;
        } finally {
            // Runs on every exit path. Whenever a wilderness mission did not end up live, the site
            // is retired so the POI does not stay registered; after a successful accept the
            // mission is non-terminal and this is skipped.
            if (wildernessOffer && !data.hasNonTerminalActiveMission(mission.missionUuid())) {
                retireWilderness(player.m_284548_(), data, offer.poiUuid());
            }
        }
    }

    /**
     * Single-choice claim; -1 as the second choice means no second item is requested.
     */
    public ActionResult claim(ServerPlayer player, UUID activeTraderUuid, TraderMenuData.ActiveMissionView view, int rewardChoice) {
        return claim(player, activeTraderUuid, view, rewardChoice, -1);
    }

    /**
     * The view must describe the saved mission exactly, the mission must be REWARD_AVAILABLE for
     * the trader the player is using, the frozen receipt must agree with both, and objectives must
     * be complete before settleClaim runs the lifecycle, cleanup and payout steps in order.
     */
    public ActionResult claim(ServerPlayer player, UUID activeTraderUuid,
                              TraderMenuData.ActiveMissionView view, int rewardChoice, int secondRewardChoice) {
        TraderMissionSavedData data = TraderMissionSavedData.get(player.m_284548_().m_7654_());
        TraderMissionSavedData.ActiveMission mission = data.active(player.m_20148_());
        // rewardChoice must be a valid index into the saved item choices; for example, with three
        // choices only 0, 1 and 2 pass. sameRewardOpening also rejects a null mission before any
        // of its fields are read.
        if (!sameRewardOpening(mission, view)
                || mission.phase() != TraderMissionSavedData.Phase.REWARD_AVAILABLE
                || canonicalTrader(player, activeTraderUuid, mission.settlementUuid(),
                mission.tier()) == null
                || !mission.traderUuid().equals(activeTraderUuid)
                || rewardChoice < 0 || rewardChoice >= mission.itemChoices().size()) return ActionResult.UNAVAILABLE;
        // The frozen receipt is compared with both the saved mission (base money) and the client
        // view (shown money, choice count, choices), so a menu opened before the receipt was
        // frozen or changed cannot claim different terms.
        MissionRewardReceipt.Offer frozen = rewardOwner.frozenOffer(player, mission);
        if (frozen == null
                || frozen.baseMoney() != mission.moneyReward()
                || frozen.money() != view.moneyReward()
                || frozen.choiceCount() != view.rewardChoiceCount()
                || !frozen.choices().equals(view.itemChoices())
                || !MissionRewardOwnerAdapter.validChoices(frozen, rewardChoice, secondRewardChoice)) {
            return ActionResult.UNAVAILABLE;
        }
        // Either chosen item that SurvivalInstinctContentPolicy marks as superseded blocks the
        // whole claim.
        if (SurvivalInstinctContentPolicy.isSuperseded(mission.itemChoices().get(rewardChoice))
                || (secondRewardChoice != -1 && SurvivalInstinctContentPolicy.isSuperseded(
                mission.itemChoices().get(secondRewardChoice)))) return ActionResult.UNAVAILABLE;
        if (!objectivesComplete(mission) || !rewardOwner.canClaim(player, mission, rewardChoice, secondRewardChoice)) {
            return ActionResult.UNAVAILABLE;
        }
        // The suppliers let settleClaim re-read lifecycle progress between steps; cleanup runs
        // before the reward is paid, and projection runs only after the reward claim succeeded.
        if (!settleClaim(mission,
                () -> lifecycle.progress(player.m_284548_(), mission.missionUuid()).orElse(null),
                () -> lifecycle.claimCompletion(player.m_284548_(), mission.missionUuid()),
                () -> cleanupMissionEntities(player, mission),
                () -> rewardOwner.claim(player, mission, rewardChoice, secondRewardChoice),
                () -> projectCompletedReward(player, data, mission))) {
            return ActionResult.UNAVAILABLE;
        }
        DtcSettlements.radar().send(player, false);
        return ActionResult.REWARDED;
    }

    /**
     * Accepts lifecycle progress in RETURN_REQUIRED or COMPLETED; in RETURN_REQUIRED it first asks
     * claimCompletion to finish the lifecycle. Progress is then re-read and must be COMPLETED and
     * still belong to this mission before cleanup, the reward claim and projection run, in that
     * order. Each step returns false at the first failure; steps already run are not reversed.
     */
    static boolean settleClaim(
            TraderMissionSavedData.ActiveMission mission, Supplier<MissionProgress> progress,
            BooleanSupplier claimCompletion, Runnable cleanup, BooleanSupplier rewardClaim,
            BooleanSupplier rewardProjection) {
        MissionProgress current = progress.get();
        if (!sameLifecycle(mission, current)
                || (current.phase() != MissionPhase.RETURN_REQUIRED
                && current.phase() != MissionPhase.COMPLETED)) return false;
        if (current.phase() == MissionPhase.RETURN_REQUIRED && !claimCompletion.getAsBoolean()) return false;
        // Re-reading catches a completion call that reported success without the lifecycle
        // actually reaching COMPLETED, and any progress replaced in between.
        current = progress.get();
        if (!sameLifecycle(mission, current)
                || current.phase() != MissionPhase.COMPLETED) return false;
        // Cleanup runs before the reward is claimed, so mission entities are removed even if the
        // payout then fails.
        cleanup.run();
        if (!rewardClaim.getAsBoolean()) return false;
        return rewardProjection.getAsBoolean();
    }

    /**
     * Matches only when MissionSleeperSpawner finds an exact mission UUID in the tags and it
     * equals this mission; sleepers of other missions, or tags without a readable UUID, do not
     * match.
     */
    static boolean ownsMissionSleeper(UUID missionUuid, Set<String> tags) {
        return MissionSleeperSpawner.exactMissionUuid(tags).filter(missionUuid::equals).isPresent();
    }

    /**
     * Progress belongs to the mission only if quest id, POI id and capability all match; the
     * capability comes from the mission type, so for example a CLEAR_AND_FETCH mission needs
     * progress with capability "fetch_clear".
     */
    static boolean sameLifecycle(TraderMissionSavedData.ActiveMission mission, MissionProgress progress) {
        return mission != null && progress != null
                && progress.questUuid().equals(mission.missionUuid())
                && progress.poiUuid().equals(mission.poiUuid())
                && progress.capability().equals(capability(mission.type()));
    }

    /**
     * The view is compared field by field with the saved mission, including the phase by enum name
     * and the base (not boosted) money, so any state change since the menu opened makes the view
     * stale.
     */
    static boolean sameRewardOpening(TraderMissionSavedData.ActiveMission mission, TraderMenuData.ActiveMissionView view) {
        return mission != null && view != null
                && mission.missionUuid().equals(view.missionUuid())
                && mission.phase().name().equals(view.phase())
                && mission.type().equals(view.type())
                && mission.tier() == view.tier()
                && mission.moneyReward() == view.baseMoneyReward()
                && mission.itemChoices().equals(view.itemChoices());
    }

    /**
     * Records three projections in order: TIER_PROGRESS, LOOT_SEAL, then MISSION_HISTORY after
     * markRewarded. Each step is skipped when the reward owner reports it already projected, so a
     * later resume continues from the first missing step. Leaving the labelled block early keeps
     * projected false. The result is always passed through B7Auftrag.wildnisFertig, with false
     * after an exception.
     */
    private boolean projectCompletedReward(ServerPlayer player,
                                           TraderMissionSavedData data,
                                           TraderMissionSavedData.ActiveMission mission) {
        B7Auftrag.wildnisSiegel(player, mission);
        boolean projected = false;
        try {
            // Each projection is recorded once; steps already recorded are skipped when resuming.
            projection: {
                MissionRewardReceipt.TierIntent intent = rewardOwner.tierIntent(player, mission);
                // Without a tier intent none of the three projections is attempted.
                if (intent == null) break projection;
                if (!rewardOwner.projected(player, mission.missionUuid(),
                        MissionRewardReceipt.Projection.TIER_PROGRESS)) {
                    TraderProgressionSavedData progressionSaved = TraderProgressionSavedData.get(player.m_284548_().m_7654_());
                    TraderProgressionSavedData.PlayerProgress before = progressionSaved.player(player.m_20148_());
                    // Progress is recorded only for ELIGIBLE intents whose mission id is not yet
                    // counted; ineligible or already-counted missions go straight to projecting
                    // TIER_PROGRESS with the current revision.
                    if (intent.eligibility() == MissionRewardReceipt.Eligibility.ELIGIBLE
                            && !before.countedMissionIds().contains(mission.missionUuid())) {
                        TraderProgressionService.PlayerView progression = DtcSettlements.progression()
                                .view(player, mission.settlementUuid());
                        // The live progression state must still equal what the intent captured:
                        // same saved revision and threshold, progression active, no active route,
                        // mission tier not above the highest unlocked tier, and the responsible
                        // trader tier equal to that tier. Any drift stops projection rather than
                        // counting against changed rules.
                        if (before.revision() != intent.beforeRevision()
                                || !progression.progressionActive()
                                || progression.threshold() != intent.threshold()
                                || progression.activeRoute() != null
                                || mission.tier() > progression.highestUnlockedTier()
                                || progression.responsibleTraderTier() != progression.highestUnlockedTier()) {
                            break projection;
                        }
                        DtcSettlements.progression().recordSuccessfulNormalMission(
                                player, mission.missionUuid(),
                                MissionRewardService.MissionType.valueOf(mission.type()), mission.tier());
                        // Recording is confirmed by reading the saved progress back; if the
                        // mission id is still absent, projection stops.
                        if (!progressionSaved.player(player.m_20148_()).countedMissionIds()
                                .contains(mission.missionUuid())) break projection;
                    }
                    // The projection is stamped with the progression revision read after
                    // recording, not with the intent's earlier revision.
                    if (!rewardOwner.project(player, mission,
                            MissionRewardReceipt.Projection.TIER_PROGRESS,
                            progressionSaved.player(player.m_20148_()).revision())) {
                        break projection;
                    }
                }
                if (!rewardOwner.projected(player, mission.missionUuid(),
                        MissionRewardReceipt.Projection.LOOT_SEAL)) {
                    LootNodeSavedData lootSaved = LootNodeSavedData.get(player.m_284548_().m_7654_());
                    LootNodeSavedData.MissionLootContext expected = lootSaved.missionContext(mission.poiUuid()).orElse(null);
                    // The loot context for the POI must belong to this mission with the same type
                    // and tier, and sealing must succeed; a context taken over by another mission
                    // stops projection.
                    if (expected == null || !expected.missionUuid().equals(mission.missionUuid())
                            || !expected.missionType().equals(mission.type())
                            || expected.tier() != mission.tier()
                            || !lootSaved.sealMissionContext(mission.poiUuid(), mission.missionUuid())) {
                        break projection;
                    }
                    LootNodeSavedData.MissionLootContext state = lootSaved.missionContext(mission.poiUuid()).orElse(null);
                    // After sealing, the context must exist and no longer report an active
                    // lifecycle before LOOT_SEAL is recorded.
                    if (state == null || state.lifecycleActive()) break projection;
                    if (!rewardOwner.project(player, mission, MissionRewardReceipt.Projection.LOOT_SEAL,
                            mission.revision())) {
                        break projection;
                    }
                }
                // History is projected only if markRewarded succeeded; the && skips the projection
                // otherwise.
                projected = data.markRewarded(player.m_20148_(), mission.missionUuid())
                        && rewardOwner.project(player, mission,
                        MissionRewardReceipt.Projection.MISSION_HISTORY, mission.revision());
            }
        } catch (RuntimeException unavailableAuthority) {
            return B7Auftrag.wildnisFertig(false, player, mission);
        }
        return B7Auftrag.wildnisFertig(projected, player, mission);
    }

    /**
     * Resolves the chain for the server and compares against the dimension string read from
     * player.m_9236_(); returns null when the chain is absent or the trader does not match.
     */
    private static MacroPlanTraderChain.Trader canonicalTrader(ServerPlayer player, UUID trader,
                                                               UUID settlement, int tier) {
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        return MacroPlanTraderChain.resolve(player.m_9236_().m_7654_())
                .map(chain -> canonicalTrader(chain, trader, settlement, tier, dimension)).orElse(null);
    }

    /**
     * Returns null for a null chain or dimension; otherwise the trader must exist for this tier,
     * settlement and id, and its anchor must lie in the given dimension.
     */
    static MacroPlanTraderChain.Trader canonicalTrader(MacroPlanTraderChain.Chain chain,
                                                       UUID trader, UUID settlement, int tier,
                                                       String dimension) {
        if (chain == null || dimension == null) return null;
        return chain.trader(tier, settlement, trader)
                .filter(found -> dimension.equals(found.anchor().position().dimension())).orElse(null);
    }

    /**
     * The attempt is opened as a resource so it is closed on every return. Missions whose reward
     * owner refuses a normal abandon take the pre-enrollment route; otherwise the lifecycle is
     * abandoned, the reward aborted and the phase moved to ABANDONED, in that order, each failure
     * returning UNAVAILABLE.
     */
    public ActionResult abandon(ServerPlayer player, UUID missionUuid) {
        try (MissionPreEnrollmentAbandon.Attempt preEnrollmentAttempt = MissionPreEnrollmentAbandon.open()) {
            if (!preEnrollmentAttempt.current()) return ActionResult.UNAVAILABLE;
            TraderMissionSavedData data = TraderMissionSavedData.get(player.m_284548_().m_7654_());
            TraderMissionSavedData.ActiveMission mission = data.active(player.m_20148_());
            if (mission == null || missionUuid == null || !mission.missionUuid().equals(missionUuid)
                    || mission.phase().terminal()) return ActionResult.UNAVAILABLE;
            // When a normal abandon is refused, a pre-enrollment abandon is tried; if that fails
            // too, the player is told why the mission is held.
            if (!rewardOwner.canAbandon(player, mission)) {
                if (abandonBeforeEnrollment(player, data, mission, preEnrollmentAttempt)) {
                    cleanupMissionEntities(player, mission);
                    DtcSettlements.radar().send(player, false);
                    return ActionResult.ABANDONED;
                }
                explainPreEnrollmentHold(player, mission);
                return ActionResult.UNAVAILABLE;
            }
            // The attempt is checked again, and the lifecycle must still belong to this mission,
            // before abandoning it.
            if (!preEnrollmentAttempt.current()
                    || !sameLifecycle(mission, lifecycle.progress(
                    missionLevel(player, mission), mission.missionUuid()).orElse(null))
                    || !lifecycle.abandon(missionLevel(player, mission), mission.missionUuid())) {
                return ActionResult.UNAVAILABLE;
            }
            if (!rewardOwner.abort(player, mission)) return ActionResult.UNAVAILABLE;
            // The transition expects the phase read at the start of the method, so a phase change
            // in between makes it fail.
            if (!data.transition(player.m_20148_(), missionUuid, mission.phase(),
                    TraderMissionSavedData.Phase.ABANDONED)) return ActionResult.UNAVAILABLE;
            cleanupMissionEntities(player, mission);
            DtcSettlements.radar().send(player, false);
            return ActionResult.ABANDONED;
        }
    }

    /**
     * Captures the player's level, server, connection and both tick counters, then builds
     * stillCurrent, which requires all of them to be unchanged. attempt.complete is given a
     * validation step, a lifecycle preparation step and a commit step; the commit moves index
     * progress (unless already terminal) and the saved mission to ABANDONED. Any runtime failure
     * yields false.
     */
    private boolean abandonBeforeEnrollment(ServerPlayer player, TraderMissionSavedData data,
                                            TraderMissionSavedData.ActiveMission mission,
                                            MissionPreEnrollmentAbandon.Attempt attempt) {
        try {
            ServerLevel playerLevel = player.m_284548_();
            MinecraftServer server = playerLevel.m_7654_();
            ServerGamePacketListenerImpl connection = player.f_8906_;
            // Both tick counters are captured, so any tick passing between these reads and the
            // commit invalidates the attempt.
            int expectedServerTick = server.m_129921_();
            int expectedPlayerTick = player.f_19797_;
            ServerLevel missionLevel = missionLevel(player, mission);
            // missionLevel falls back to the player's level when no level has the target
            // dimension; this comparison rejects that fallback unless it really is the target
            // dimension.
            if (!missionLevel.m_46472_().m_135782_().toString().equals(mission.targetDimension())) {
                return false;
            }
            SettlementIndexSavedData preparationIndex = SettlementIndexSavedData.get(server);
            MissionProgress preparationProgress = preparationIndex
                    .missionProgress(mission.missionUuid()).orElse(null);
            // Called again inside the commit, so unusable saved data is detected both before and
            // after preparation.
            data.requireUsable();
            if (!MissionPreEnrollmentAbandon.eligible(
                    player.m_20148_(), mission, preparationProgress)) return false;
            // Identity checks: any change of player, connection, level, tick or saved data invalidates the attempt.
            BooleanSupplier stillCurrent = () -> attempt.current() && server.m_18695_()
                    && player.m_284548_() == playerLevel
                    && player.f_8906_ == connection && connection != null && connection.f_9743_ == player
                    && !player.m_9232_() && !player.m_213877_() && player.m_6084_() && !player.m_5833_()
                    && player.f_19797_ == expectedPlayerTick
                    && server.m_129921_() == expectedServerTick
                    && server.m_6846_().m_11259_(player.m_20148_()) == player
                    && server.m_129880_(missionLevel.m_46472_()) == missionLevel
                    && TraderMissionSavedData.get(server) == data
                    && data.active(player.m_20148_()) == mission
                    && SettlementIndexSavedData.get(server) == preparationIndex
                    && preparationIndex.missionProgress(mission.missionUuid()).orElse(null) == preparationProgress;
            if (!stillCurrent.getAsBoolean()) return false;
            CharacterProgressionApi.MissionSnapshot baseline = rewardOwner.unenrolledSnapshot(player);
            // The unenrolled baseline is taken only while everything is still current, and
            // stillCurrent is checked again after the call.
            if (baseline == null || !stillCurrent.getAsBoolean()) return false;
            return attempt.complete(() -> {
                // The validation step requires the unenrolled snapshot to still equal the
                // baseline, and checks stillCurrent before and after taking the new snapshot.
                if (!stillCurrent.getAsBoolean() || !baseline.equals(rewardOwner.unenrolledSnapshot(player))) {
                    return false;
                }
                return stillCurrent.getAsBoolean();
            }, () -> lifecycle.preparePreEnrollmentAbandon(missionLevel, preparationProgress),
                    () -> {
                        data.requireUsable();
                        if (!stillCurrent.getAsBoolean()) return false;
                        // Index progress that is already terminal is left alone; a non-terminal
                        // one must move to ABANDONED from the exact phase captured earlier.
                        if (!preparationProgress.phase().terminal()
                                && !preparationIndex.transitionMission(
                                mission.missionUuid(), preparationProgress.phase(), MissionPhase.ABANDONED)) {
                            return false;
                        }
                        return data.transition(player.m_20148_(), mission.missionUuid(), mission.phase(),
                                TraderMissionSavedData.Phase.ABANDONED);
                    });
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Speaks only for a contract-version-3 mission that is non-terminal, owned by this player and
     * backed by an unenrolled snapshot; incomplete() picks between the abandon message and the
     * reward-held message.
     */
    private void explainPreEnrollmentHold(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        if (mission == null || mission.contractVersion() != 3 || mission.phase().terminal()
                || !mission.playerUuid().equals(player.m_20148_())
                || rewardOwner.unenrolledSnapshot(player) == null) return;
        Component message = MissionPreEnrollmentAbandon.incomplete(mission)
                ? Component.m_237115_("message.b7_settlements.mission_pre_enrollment_abandon")
                : Component.m_237115_("message.b7_settlements.mission_pre_enrollment_reward_held");
        B7Auftrag.melde(player, message, false);
    }

    /**
     * Read-only view of the boundary tracker. It returns none unless the mission is
     * OBJECTIVE_ACTIVE, its trader resolves and its POI is indexed; the tracker's state is changed
     * only by advance().
     */
    public MissionBoundaryTracker.Status boundaryStatus(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission) {
        if (mission == null || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || canonicalTrader(player, mission.traderUuid(), mission.settlementUuid(), mission.tier()) == null) {
            return MissionBoundaryTracker.Status.none();
        }
        PoiRecord property = SettlementIndexSavedData.get(player.m_284548_().m_7654_()).poi(mission.poiUuid()).orElse(null);
        return property == null ? MissionBoundaryTracker.Status.none() : boundaries.view(
                mission.missionUuid(), property.dimension(), property.propertyBounds(),
                player.m_284548_().m_46472_().m_135782_().toString(), player.m_20183_());
    }

    /**
     * Hints are shown only while the objective is active; sleeperHints decides from the mission's
     * start and kill ticks.
     */
    public boolean sleeperHintVisible(TraderMissionSavedData.ActiveMission mission, int serverTick) {
        return mission != null
                && mission.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                && sleeperHints.visible(mission.missionUuid(), serverTick);
    }

    /**
     * Every tag with the mission prefix except the exact sleeper tag is read as a mission UUID;
     * for example, a suffix that parses records a kill for that mission at the current server
     * tick. Entities outside a ServerLevel are ignored.
     */
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        for (String tag : event.getEntity().m_19880_()) {
            if (!tag.startsWith("dtc_mission_") || tag.equals("dtc_mission_sleeper")) continue;
            try {
                sleeperHints.recordKill(UUID.fromString(tag.substring("dtc_mission_".length())),
                        level.m_7654_().m_129921_());
            } catch (IllegalArgumentException ignored) {
                // Tags without a mission UUID suffix are not counted.
            }
        }
    }

    /**
     * Runs in order: legacy recovery, reward enrollment, legacy pending deliveries, then
     * resumption of a completed mission whose reward projection has not finished. Resumption needs
     * REWARD_AVAILABLE, completed objectives and lifecycle progress COMPLETED for this mission;
     * projectCompletedReward then skips projections already recorded. Runtime failures are
     * swallowed and nothing is rolled back.
     */
    public void deliverPending(ServerPlayer player) {
        TraderMissionSavedData data = TraderMissionSavedData.get(player.m_9236_().m_7654_());
        recoverLegacyMission(player, data);
        try {
            // Without enrollment nothing else is delivered; the player only gets the
            // pre-enrollment explanation.
            if (!rewardOwner.enroll(player)) {
                explainPreEnrollmentHold(player, data.active(player.m_20148_()));
                return;
            }
            if (!LegacyPendingDeliveryService.deliver(player)) return;
            TraderMissionSavedData.ActiveMission mission = data.active(player.m_20148_());
            if (mission == null || mission.phase() != TraderMissionSavedData.Phase.REWARD_AVAILABLE
                    || !objectivesComplete(mission)) return;
            MissionProgress questReceipt = lifecycle.progress(missionLevel(player, mission),
                    mission.missionUuid()).orElse(null);
            if (!sameLifecycle(mission, questReceipt) || questReceipt.phase() != MissionPhase.COMPLETED) return;
            if (rewardOwner.resume(player, mission)) projectCompletedReward(player, data, mission);
        } catch (RuntimeException unavailableResumption) {
        }
    }

    /**
     * Only non-terminal legacy-contract missions are reset; the player is told only when the reset
     * succeeded.
     */
    private void recoverLegacyMission(ServerPlayer player, TraderMissionSavedData data) {
        TraderMissionSavedData.ActiveMission mission = data.active(player.m_20148_());
        if (mission == null || mission.phase().terminal() || !mission.legacyContract()) return;
        ServerLevel level = missionLevel(player, mission);
        if (recoverLegacyMissionState(data, mission, () -> abandonLegacyLifecycle(level, mission))) {
            cleanupMissionEntities(player, mission);
            B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.legacy_mission_reset"), false);
        }
    }

    /**
     * Cleanup runs first and the phase becomes ABANDONED only if cleanup returned true, so a
     * failed cleanup leaves the mission to be tried again on a later call.
     */
    static boolean recoverLegacyMissionState(TraderMissionSavedData data, TraderMissionSavedData.ActiveMission mission,
                                             BooleanSupplier runtimeCleanup) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(runtimeCleanup, "cleanup");
        if (mission == null || mission.phase().terminal() || !mission.legacyContract()) return false;
        return runtimeCleanup.getAsBoolean() && data.transition(mission.playerUuid(), mission.missionUuid(),
                mission.phase(), TraderMissionSavedData.Phase.ABANDONED);
    }

    /**
     * lifecycle.abandon can fail when the lifecycle has already ended; progress already ABANDONED
     * or FAILED for this mission counts as done.
     */
    private boolean abandonLegacyLifecycle(ServerLevel level, TraderMissionSavedData.ActiveMission mission) {
        return lifecycle.abandon(level, mission.missionUuid())
                || legacyLifecycleCleanupComplete(lifecycle.progress(level, mission.missionUuid()).orElse(null), mission);
    }

    /**
     * Unlike sameLifecycle, the capability is not compared, so leftover legacy progress with
     * another capability string still counts once it is abandoned or failed.
     */
    static boolean legacyLifecycleCleanupComplete(MissionProgress progress,
                                                  TraderMissionSavedData.ActiveMission mission) {
        return progress != null && mission != null
                && progress.questUuid().equals(mission.missionUuid())
                && progress.poiUuid().equals(mission.poiUuid())
                && (progress.phase() == MissionPhase.ABANDONED
                || progress.phase() == MissionPhase.FAILED);
    }

    /**
     * Handles only the END phase. On a gate reset, in-memory state and the radar are cleared and
     * persisted generator lights without a live mission are queued for cleanup. Generators advance
     * on every tick, wilderness offers warm every 20 ticks, and everything below the gate runs
     * once per 10 ticks.
     */
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        int serverTick = event.getServer().m_129921_();
        MissionTickGate.Decision gate = missionTicks.update(event.getServer(), serverTick);
        TraderMissionSavedData data = TraderMissionSavedData.get(event.getServer());
        if (gate.runtimeReset()) {
            clearRuntimeState();
            DtcSettlements.radar().clear();
            bootstrapNightGeneratorLightCleanupCandidates(
                    data, nightGeneratorEffects.persistedLightMissions(event.getServer())).forEach(data::requestNightGeneratorLightCleanup);
        }
        // Generators advance before the gate check so their run state is observed on every server
        // tick.
        advanceNightGenerators(event.getServer(), data);
        // For example, server ticks 20, 40 and 60 warm offers; ticks in between do not.
        if (serverTick % 20 == 0) warmWildernessOffers(event.getServer());
        if (!gate.processTick()) return;
        retryNightGeneratorLightCleanup(event.getServer(), data);
        BuriedMissionService.retryCleanup(event.getServer(), data);
        List<PoiRecord> wildernessPois = SettlementIndexSavedData
                .get(event.getServer()).wildernessMissionPois();
        // Each indexed wilderness POI is offered for retirement; retireWilderness returns early
        // for sites that are still in use.
        for (PoiRecord wilderness : wildernessPois) {
            ServerLevel wildernessLevel = serverLevel(event.getServer(), wilderness.dimension());
            if (wildernessLevel != null) retireWilderness(wildernessLevel, data, wilderness.poiUuid());
        }
        // Only players currently found by the player list advance; missions of absent players stay
        // as saved.
        for (UUID playerId : data.activePlayers()) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(playerId);
            if (player != null) advance(player, data.active(playerId));
        }
    }

    /**
     * For each online player with an OBJECTIVE_ACTIVE generator mission that has a run and is not
     * yet done: a missing generator target fails the mission, a succeeded run completes it, and
     * any other terminal run fails it. Otherwise the world state becomes an activity,
     * NightGeneratorMissionRuntime.observe computes the next run, and the result is stored by
     * compare-and-set before effects and messages.
     */
    private void advanceNightGenerators(MinecraftServer server, TraderMissionSavedData data) {
        for (UUID playerId : data.activePlayers()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) continue;
            TraderMissionSavedData.ActiveMission mission = data.active(playerId);
            if (mission == null || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                    || !mission.type().equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name())
                    || mission.generatorDone() || mission.generatorRun() == null) continue;
            NightGeneratorRun before = mission.generatorRun();
            WorldPoint generator = generatorPosition(SettlementIndexSavedData.get(server)
                    .poi(mission.poiUuid()).orElse(null));
            if (generator == null) {
                failNightGeneratorMission(player, mission, data,
                        "message.b7_settlements.generator_target_missing");
                continue;
            }
            if (before.stage() == NightGeneratorRun.Stage.SUCCEEDED) {
                completeNightGenerator(player, mission, data, generator);
                continue;
            }
            if (before.terminal()) {
                failNightGeneratorMission(player, mission, data,
                        "message.b7_settlements.generator_deadline_failed");
                continue;
            }
            ServerLevel resolved = serverLevel(server, generator.dimension());
            NightGeneratorPolicy.Activity activity;
            // Checked in order: an unloaded chunk is UNLOADED before the block is inspected; a
            // block that is not a stationary generator is ABANDONED; a player in a different level
            // than the generator is PAUSED.
            if (resolved == null || !chunkLoaded(resolved, generator.blockPos())) {
                activity = NightGeneratorPolicy.Activity.UNLOADED;
            } else if (!NightGeneratorWorldEffects.isStationaryGenerator(
                    resolved.m_8055_(generator.blockPos()))) {
                activity = NightGeneratorPolicy.Activity.ABANDONED;
            } else if (player.m_284548_() != resolved) {
                activity = NightGeneratorPolicy.Activity.PAUSED;
            } else {
                activity = NightGeneratorPolicy.Activity.ACTIVE;
            }
            NightGeneratorMissionRuntime.TickDecision decision = NightGeneratorMissionRuntime.observe(
                    before, player.m_284548_().m_46467_(), B7Auftrag.uhr(player.m_284548_()), activity);
            // The run is written only if it still equals the one read above; otherwise this
            // mission is skipped for this tick.
            if (!data.compareAndSetGeneratorRun(playerId, mission.missionUuid(), before, decision.run())) continue;
            if (resolved != null && activity == NightGeneratorPolicy.Activity.ACTIVE) {
                nightGeneratorEffects.animate(resolved, generator,
                        decision.emitSmoke(), decision.emitMotor());
            }
            switch (decision.status()) {
                case RETRY_REQUIRED -> {
                    if (resolved != null) nightGeneratorEffects.retryRequired(resolved, generator);
                    B7Auftrag.melde(player, Component.m_237115_(
                            "message.b7_settlements.generator_retry_required"), true);
                    DtcSettlements.radar().send(player, false);
                }
                // The mission is re-read after the compare-and-set so completion and failure see
                // the stored run.
                case SUCCEEDED -> completeNightGenerator(player,
                        data.active(playerId), data, generator);
                case FAILED -> failNightGeneratorMission(player, data.active(playerId), data,
                        decision.run().endReason() == NightGeneratorRun.EndReason.ABANDONED
                                ? "message.b7_settlements.generator_destroyed"
                                : "message.b7_settlements.generator_deadline_failed");
                default -> {
                }
            }
        }
    }

    /**
     * Ignores a missing or already-finished mission. The disposition is RETRY while the target
     * chunk is unloaded, DESTROYED when the block is no longer a stationary generator, and READY
     * otherwise.
     */
    private void completeNightGenerator(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                                        TraderMissionSavedData data, WorldPoint point) {
        if (mission == null || mission.generatorDone()) return;
        ServerLevel level = serverLevel(player.m_284548_().m_7654_(), point.dimension());
        boolean targetLoaded = level != null && chunkLoaded(level, point.blockPos());
        boolean stationaryGenerator = targetLoaded && NightGeneratorWorldEffects
                .isStationaryGenerator(level.m_8055_(point.blockPos()));
        switch (generatorCompletionDisposition(targetLoaded, stationaryGenerator)) {
            case RETRY -> {
                // Target chunk not loaded; completion is retried on a later tick.
            }
            case DESTROYED -> failNightGeneratorMission(player, mission, data,
                    "message.b7_settlements.generator_destroyed");
            case READY -> {
                // World effects must report completion and the done flag must be stored before the
                // acknowledgement, message and radar update.
                if (nightGeneratorEffects.completed(level, point, mission.missionUuid())
                        && data.markGeneratorDone(player.m_20148_(), mission.missionUuid())) {
                    nightGeneratorEffects.completionAcknowledged(level, point);
                    B7Auftrag.melde(player, Component.m_237115_(
                            "message.b7_settlements.generator_started"), true);
                    DtcSettlements.radar().send(player, false);
                }
            }
        }
    }

    /**
     * Acts only on OBJECTIVE_ACTIVE missions. A lifecycle fail, or progress already abandoned or
     * failed, counts as cleaned up; only then are entities removed, the receipt released and the
     * player told.
     */
    private void failNightGeneratorMission(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                                           TraderMissionSavedData data, String messageKey) {
        if (mission == null || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) return;
        ServerLevel level = missionLevel(player, mission);
        if (!finishNightGeneratorFailure(data, mission, () -> lifecycle.fail(level, mission.missionUuid())
                || legacyLifecycleCleanupComplete(
                        lifecycle.progress(level, mission.missionUuid()).orElse(null), mission))) return;
        cleanupMissionEntities(player, mission);
        B7Auftrag.belegFrei(player, mission);
        B7Auftrag.melde(player, Component.m_237115_(messageKey), true);
        DtcSettlements.radar().send(player, false);
    }

    /**
     * Limited to OBJECTIVE_ACTIVE generator missions. When cleanup returns false the phase is not
     * touched, so the mission stays active and a later tick can retry.
     */
    static boolean finishNightGeneratorFailure(TraderMissionSavedData data, TraderMissionSavedData.ActiveMission mission,
                                               BooleanSupplier runtimeCleanup) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(runtimeCleanup, "cleanup");
        if (mission == null
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || !mission.type().equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name())) return false;
        return runtimeCleanup.getAsBoolean() && data.transition(mission.playerUuid(), mission.missionUuid(),
                TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE, TraderMissionSavedData.Phase.ABANDONED);
    }

    /**
     * Linear scan over the server's levels by dimension string; returns null when none matches.
     */
    private static ServerLevel serverLevel(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) return level;
        }
        return null;
    }

    /**
     * Block coordinates shift right by 4 to chunk coordinates; the arithmetic shift rounds down,
     * so x = -17 gives chunk -2 and x = 31 gives chunk 1.
     */
    private static boolean chunkLoaded(ServerLevel level, BlockPos pos) {
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /**
     * The gate is cleared as well, so the next server tick is treated as a fresh start and
     * triggers a runtime reset.
     */
    public void onServerStopped() {
        missionTicks.clear();
        clearRuntimeState();
    }

    private void clearRuntimeState() {
        wildernessOffers.clear();
        boundaries.clear();
        sleeperHints.clear();
    }

    /**
     * Advances one player's mission by phase on gated ticks. Legacy missions are only recovered,
     * and missions whose trader no longer resolves are left untouched until it does.
     */
    private void advance(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
        if (active == null) return;
        TraderMissionSavedData data = TraderMissionSavedData.get(player.m_284548_().m_7654_());
        if (active.legacyContract()) {
            recoverLegacyMission(player, data);
            return;
        }
        if (canonicalTrader(player, active.traderUuid(), active.settlementUuid(),
                active.tier()) == null) return;
        String dimension = player.m_284548_().m_46472_().m_135782_().toString();
        // While travelling, the rally is re-shown each gated tick in the target dimension. A
        // wilderness site whose lifecycle is not STARTED, or whose sign cannot be shown, aborts
        // the mission.
        if (active.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY && dimension.equals(active.targetDimension())) {
            PoiRecord poi = SettlementIndexSavedData.get(player.m_284548_().m_7654_()).poi(active.poiUuid()).orElse(null);
            if (BuriedSearchSite.wilderness(poi)) {
                MissionProgress progress = lifecycle.progress(player.m_284548_(), active.missionUuid()).orElse(null);
                if (progress == null || progress.phase() != MissionPhase.STARTED
                        || !showWildernessRally(player.m_284548_(), poi, active)) {
                    abortMissionStart(player, data, active);
                    B7Auftrag.melde(player, Component.m_237115_(
                            "message.b7_settlements.wilderness_site_unavailable"), true);
                    return;
                }
            }
            else rallySigns.show(player.m_284548_(), active.poiUuid(), active.missionUuid(),
                    RuntimeBlocks.RALLY_SIGN.get().m_49966_());
            B7Auftrag.sammelpunktHinweis(player, active);
        } else if (active.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) {
            SettlementIndexSavedData index = SettlementIndexSavedData.get(player.m_284548_().m_7654_());
            PoiRecord property = index.poi(active.poiUuid()).orElse(null);
            if (property == null) return;
            // The boundary tracker is updated with the value 10 passed through; when it reports
            // shouldAbandon the mission is abandoned and this tick ends.
            var boundary = boundaries.update(active.missionUuid(), property.dimension(),
                    property.propertyBounds(), dimension, player.m_20183_(), 10);
            if (boundary.shouldAbandon()) {
                abandonOutsideProperty(player, active, data);
                return;
            }
            B7Auftrag.ring(player, active);
            // Wilderness waves tick only until the buried supplies are fetched.
            if (BuriedSearchSite.wilderness(property) && !active.fetchDone()) {
                WildernessBuriedWaves.tick(player, active, property);
            }
            activateEnteredRooms(player, active, property);
            activateApproachedOutdoorGroups(player, active, property);
            MissionObjectiveSnapshot snapshot = null;
            // A snapshot is captured only when the player is in the property's dimension;
            // otherwise it stays null, which keeps updateObjectives from marking the clear as
            // done.
            if (property.dimension().equals(dimension)) {
                var activatedGroups = index.activatedSleeperGroups(active.missionUuid());
                snapshot = MissionObjectiveSnapshot.capture(player.m_284548_(), active.missionUuid(),
                        property, activatedGroups);
                propertyGuard.contain(snapshot, property.propertyBounds());
            }
            updateObjectives(player, active, data, property, snapshot);
            TraderMissionSavedData.ActiveMission updated = data.active(player.m_20148_());
            // The re-read mission must have all objectives done and the lifecycle must accept
            // objective completion before the phase moves on. Generator lights, wilderness waves
            // and trackers are then cleaned up.
            if (updated != null && objectivesComplete(updated)
                    && lifecycle.completeObjective(player.m_284548_(), active.missionUuid())) {
                data.transition(player.m_20148_(), active.missionUuid(),
                        TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE, TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE);
                requestNightGeneratorLightCleanup(
                        player.m_284548_().m_7654_(), data, active.missionUuid());
                if (BuriedSearchSite.wilderness(property)) {
                    WildernessBuriedWaves.cleanup(player.m_284548_(), active, property);
                    BuriedMissionService.finish(player.m_284548_(), active);
                }
                boundaries.clear(active.missionUuid());
                sleeperHints.clear(active.missionUuid());
            }
            DtcSettlements.radar().send(player, false, snapshot);
        } else if (active.phase() == TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE
                && data.transition(player.m_20148_(), active.missionUuid(),
                TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE, TraderMissionSavedData.Phase.RETURN_TO_TRADER)) {
            DtcSettlements.radar().send(player, false);
        } else if (active.phase() == TraderMissionSavedData.Phase.RETURN_TO_TRADER
                && dimension.equals(active.traderDimension())
                && distanceSquared(player.m_20183_(), active.traderX(), active.traderY(), active.traderZ()) <= 64.0) {
            // Frozen choices are reused so repeated ticks keep the same items; only when none are
            // frozen are they generated from the catalog, seeded by m_7328_() and the mission id.
            List<String> choices = rewardOwner.frozenChoices(player, active);
            if (choices.isEmpty()) {
                choices = rewards.itemChoices(RuntimeCatalogContexts.get().require(player.m_284548_()).traderCatalog(),
                        player.m_284548_().m_7328_(), active.missionUuid().toString(),
                        MissionRewardService.MissionType.valueOf(active.type()), active.tier()).stream()
                        .map(TraderCatalogEntry::item).toList();
            }
            // Freezing the offer, storing the choices and the transition run in sequence and stop
            // at the first failure; the radar update is sent only when all succeed.
            if (objectivesComplete(active) && rewardOwner.freezeOffer(player, active, choices)
                    && data.prepareRewardChoices(player.m_20148_(), active.missionUuid(), choices)
                    && data.transition(player.m_20148_(), active.missionUuid(),
                    TraderMissionSavedData.Phase.RETURN_TO_TRADER, TraderMissionSavedData.Phase.REWARD_AVAILABLE)) {
                DtcSettlements.radar().send(player, false);
            }
        }
    }

    /**
     * Only the clear objective is decided here: it is marked done once the snapshot shows every
     * required sleeper group activated and nothing living left in the mission. Fetch and generator
     * flags are set by block interactions.
     */
    private void updateObjectives(ServerPlayer player, TraderMissionSavedData.ActiveMission active,
                                  TraderMissionSavedData data, PoiRecord poi, MissionObjectiveSnapshot snapshot) {
        if (!poi.dimension().equals(player.m_284548_().m_46472_().m_135782_().toString())) return;
        if (needsClear(active.type()) && !active.clearDone() && snapshot != null
                && snapshot.allRequiredGroupsActivated()
                && !snapshot.hasLivingInMission()) {
            data.markClearDone(player.m_20148_(), active.missionUuid());
        }
    }

    /**
     * Each room whose bounds the player is in triggers a first-entry activation;
     * SleeperActivationService is passed a callback that spawns each anchor through the sleeper
     * spawner.
     */
    private void activateEnteredRooms(ServerPlayer player, TraderMissionSavedData.ActiveMission active, PoiRecord property) {
        if (!property.dimension().equals(player.m_284548_().m_46472_().m_135782_().toString())) return;
        BlockPos pos = player.m_20183_();
        property.rooms().stream().filter(room -> enteredRoom(room.bounds(), pos)).forEach(room -> sleepers
                .onFirstRoomEntry(player.m_284548_().m_7654_(), active.poiUuid(), active.missionUuid(), room.roomId(),
                        anchor -> sleeperSpawner.completeMissionActivation(player.m_284548_(),
                                active.missionUuid(), active.tier(), anchor)));
    }

    /**
     * Runs only while the player is inside the property bounds. It selects outdoor sleeper anchors
     * inside the property whose clamped activation radius reaches the player, and activates each
     * group once per call.
     */
    private void activateApproachedOutdoorGroups(ServerPlayer player,
                                                 TraderMissionSavedData.ActiveMission active, PoiRecord property) {
        if (!property.dimension().equals(player.m_284548_().m_46472_().m_135782_().toString())
                || !property.propertyBounds().contains(player.m_20183_())) return;
        BlockPos playerPos = player.m_20183_();
        property.sleeperAnchors().stream()
                .filter(anchor -> anchor.sleeperType() == SleeperType.OUTDOOR_SLEEPER)
                .filter(anchor -> property.propertyBounds().contains(anchor.blockPosition().blockPos()))
                .filter(anchor -> {
                    // The radius is clamped to 2 to 32 blocks and compared as a square; for
                    // example, a radius of 50 becomes 32 (1024 squared blocks) and a radius of 1
                    // becomes 2 (4 squared blocks).
                    double radius = Math.max(2.0, Math.min(32.0, anchor.activationRadius().doubleValue()));
                    return playerPos.m_123331_(anchor.blockPosition().blockPos()) <= radius * radius;
                })
                .map(WorldSleeperAnchor::groupId)
                .distinct()
                .forEach(group -> sleepers.onOutdoorApproach(player.m_284548_().m_7654_(), active.poiUuid(), active.missionUuid(), group,
                        anchor -> property.propertyBounds().contains(anchor.blockPosition().blockPos()),
                        anchor -> sleeperSpawner.completeMissionActivation(player.m_284548_(),
                                active.missionUuid(), active.tier(), anchor)));
    }

    static boolean enteredRoom(BlockBox room, BlockPos playerFeet) {
        return B7Auftrag.raumBetreten(room.contains(playerFeet), room, playerFeet);
    }

    /**
     * Cleanup and messages run only if both the lifecycle abandon and the phase transition
     * succeed.
     */
    private void abandonOutsideProperty(ServerPlayer player, TraderMissionSavedData.ActiveMission active,
                                        TraderMissionSavedData data) {
        if (lifecycle.abandon(missionLevel(player, active), active.missionUuid())
                && data.transition(player.m_20148_(), active.missionUuid(),
                active.phase(), TraderMissionSavedData.Phase.ABANDONED)) {
            cleanupMissionEntities(player, active);
            B7Auftrag.belegFrei(player, active);
            B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.mission_left_property"), true);
            DtcSettlements.radar().send(player, false);
        }
    }

    /**
     * Clears trackers, queues generator lights, finishes buried and satchel state, removes tagged
     * monsters near the mission bounds, finishes sleepers, and ends or seals the loot context. It
     * is called on success, abandon and every failure path.
     */
    private void cleanupMissionEntities(ServerPlayer player, TraderMissionSavedData.ActiveMission active) {
        boundaries.clear(active.missionUuid());
        sleeperHints.clear(active.missionUuid());
        if (active.type().equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name())) {
            requestNightGeneratorLightCleanup(
                    player.m_284548_().m_7654_(), TraderMissionSavedData.get(player.m_284548_().m_7654_()), active.missionUuid());
        }
        // Satchels are finished only when BuriedMissionService.finish returns true.
        if (BuriedMissionService.finish(missionLevel(player, active), active)) {
            satchels.finish(missionLevel(player, active), active.poiUuid(), active.missionUuid());
        }
        PoiRecord property = SettlementIndexSavedData.get(player.m_284548_().m_7654_()).poi(active.poiUuid()).orElse(null);
        if (property != null) {
            if (BuriedSearchSite.wilderness(property)) {
                WildernessBuriedWaves.cleanup(missionLevel(player, active), active, property);
            }
            BlockBox box = property.missionBounds();
            // The +1.0 makes the box include the outermost blocks, and the box is then grown by 32
            // horizontally and 8 vertically; for example, bounds x 0..9 become 0..10, then
            // -32..42.
            AABB area = new AABB(box.minX(), box.minY(), box.minZ(),
                    box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0).m_82377_(32.0, 8.0, 32.0);
            for (ServerLevel level : player.m_284548_().m_7654_().m_129785_()) {
                if (level.m_46472_().m_135782_().toString().equals(property.dimension())) {
                    // Only monsters whose tags carry this exact mission UUID are removed, so
                    // sleepers of other missions nearby stay.
                    level.m_6443_(Monster.class, area,
                                    monster -> ownsMissionSleeper(active.missionUuid(), monster.m_19880_()))
                            .forEach(Entity::m_146870_);
                }
            }
        }
        sleepers.finishMission(player.m_284548_().m_7654_(), active.missionUuid());
        // Wilderness sites end their loot context; regular POIs seal it.
        if (BuriedSearchSite.wilderness(property)) {
            LootNodeSavedData.get(player.m_284548_().m_7654_()).endMissionContext(active.poiUuid(), active.missionUuid());
        } else LootNodeSavedData.get(player.m_284548_().m_7654_()).sealMissionContext(active.poiUuid(), active.missionUuid());
    }

    /**
     * The request is persisted first, so if clearing fails now the retry loop picks it up later.
     */
    private void requestNightGeneratorLightCleanup(MinecraftServer server, TraderMissionSavedData data, UUID missionUuid) {
        data.requestNightGeneratorLightCleanup(missionUuid);
        finishNightGeneratorLightCleanup(data, missionUuid,
                () -> nightGeneratorEffects.clearPowerLights(server, missionUuid));
    }

    /**
     * Retries every pending light cleanup; each one is removed from the pending set only after a
     * successful clear.
     */
    private void retryNightGeneratorLightCleanup(MinecraftServer server, TraderMissionSavedData data) {
        for (UUID missionUuid : data.pendingNightGeneratorLightCleanup()) {
            finishNightGeneratorLightCleanup(data, missionUuid,
                    () -> nightGeneratorEffects.clearPowerLights(server, missionUuid));
        }
    }

    /**
     * Null ids and missions that are still live are dropped; duplicates are removed and the list
     * sorted, so cleanup requests are issued in a stable order.
     */
    static List<UUID> bootstrapNightGeneratorLightCleanupCandidates(
            TraderMissionSavedData data, List<UUID> persistedMissionUuids) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(persistedMissionUuids, "persistedMissionUuids");
        return persistedMissionUuids.stream().filter(Objects::nonNull)
                .filter(missionUuid -> !data.hasNonTerminalActiveMission(missionUuid))
                .distinct().sorted().toList();
    }

    /**
     * Does nothing unless the mission is pending; it is marked finished only after the clear
     * succeeded.
     */
    static boolean finishNightGeneratorLightCleanup(
            TraderMissionSavedData data, UUID missionUuid, BooleanSupplier clear) {
        Objects.requireNonNull(data, "data");
        Objects.requireNonNull(missionUuid, "missionUuid");
        Objects.requireNonNull(clear, "cleanup");
        if (!data.pendingNightGeneratorLightCleanup().contains(missionUuid)) return false;
        return clear.getAsBoolean() && data.finishNightGeneratorLightCleanup(missionUuid);
    }

    /**
     * An unloaded target is always retried, never treated as destroyed.
     */
    static GeneratorCompletionDisposition generatorCompletionDisposition(
            boolean targetLoaded, boolean stationaryGenerator) {
        if (!targetLoaded) return GeneratorCompletionDisposition.RETRY;
        return stationaryGenerator
                ? GeneratorCompletionDisposition.READY
                : GeneratorCompletionDisposition.DESTROYED;
    }

    /**
     * Picks the level whose dimension equals the mission's target dimension, falling back to
     * player.m_284548_() when none matches.
     */
    private static ServerLevel missionLevel(ServerPlayer player,
                                            TraderMissionSavedData.ActiveMission mission) {
        for (ServerLevel candidate : player.m_9236_().m_7654_().m_129785_()) {
            if (candidate.m_46472_().m_135782_().toString().equals(mission.targetDimension())) return candidate;
        }
        return player.m_284548_();
    }

    /**
     * Only main-hand clicks count. Rally signs are handled first in any mission phase; other
     * blocks act only for an OBJECTIVE_ACTIVE mission whose trader resolves, routed by mission
     * type.
     */
    public void onMissionBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getLevel().m_8055_(event.getPos()).m_60713_(RuntimeBlocks.RALLY_SIGN.get())) {
            onRallySignInteract(event, player);
            return;
        }
        TraderMissionSavedData data = TraderMissionSavedData.get(player.m_284548_().m_7654_());
        TraderMissionSavedData.ActiveMission active = data.active(player.m_20148_());
        if (active == null || active.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || canonicalTrader(player, active.traderUuid(), active.settlementUuid(),
                active.tier()) == null) return;
        if (active.type().equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name())
                && !active.generatorDone()) {
            WorldPoint generator = generatorPosition(SettlementIndexSavedData.get(player.m_284548_().m_7654_())
                    .poi(active.poiUuid()).orElse(null));
            // The click must hit the mission's single generator position in the player's
            // dimension, and that block must still be a stationary generator.
            if (generator == null
                    || !generator.dimension().equals(player.m_284548_().m_46472_().m_135782_().toString())
                    || !generator.blockPos().equals(event.getPos())
                    || !NightGeneratorWorldEffects.isStationaryGenerator(
                    event.getLevel().m_8055_(event.getPos()))) return;
            onNightGeneratorInteract(event, player, active, data, generator);
            return;
        }
        if ("BURIED_SUPPLIES".equals(active.type())) {
            // The event is cancelled only when a buried item was actually collected.
            if (BuriedMissionService.collect(player, active, event.getPos())) {
                DtcSettlements.radar().send(player, false);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        if (!event.getLevel().m_8055_(event.getPos()).m_60713_(RuntimeBlocks.QUEST_SATCHEL.get())
                || !needsFetch(active.type())) return;
        FetchAssignment assignment = SettlementIndexSavedData.get(player.m_284548_().m_7654_()).fetchAssignment(active.missionUuid()).orElse(null);
        // The satchel counts only at the position stored in the fetch assignment for this mission.
        if (assignment == null || !assignment.position().blockPos().equals(event.getPos())) return;
        if (satchels.collect(player.m_284548_(), active.poiUuid(), active.missionUuid())) {
            data.markFetchDone(player.m_20148_(), active.missionUuid());
            DtcSettlements.radar().send(player, false);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * The click is always consumed. The runtime decides from the current run, the game time and
     * B7Auftrag.uhr; only a started attempt changes the stored run, through compare-and-set.
     */
    private void onNightGeneratorInteract(
            PlayerInteractEvent.RightClickBlock event, ServerPlayer player,
            TraderMissionSavedData.ActiveMission active, TraderMissionSavedData data, WorldPoint generator) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        NightGeneratorRun before = active.generatorRun();
        NightGeneratorMissionRuntime.InteractionDecision decision =
                NightGeneratorMissionRuntime.interact(active.missionUuid(), before,
                        player.m_284548_().m_46467_(), B7Auftrag.uhr(player.m_284548_()));
        switch (decision.status()) {
            case ATTEMPT_STARTED -> {
                if (!data.compareAndSetGeneratorRun(player.m_20148_(), active.missionUuid(),
                        before, decision.run())) return;
                nightGeneratorEffects.attemptStarted(player.m_284548_(), generator, decision.run().attemptNumber());
                B7Auftrag.melde(player, Component.m_237110_(
                        "message.b7_settlements.generator_attempt_started",
                        decision.run().attemptNumber(), decision.run().requiredAttempts()), true);
                DtcSettlements.radar().send(player, false);
            }
            case ALREADY_RUNNING -> B7Auftrag.melde(player, Component.m_237110_(
                    "message.b7_settlements.generator_already_running",
                    Math.max(1, (decision.run().remainingAttemptTicks() + 19) / 20)), true);
            case ALREADY_SUCCEEDED -> completeNightGenerator(player, active, data, generator);
            case OUTSIDE_NIGHT_WINDOW -> B7Auftrag.melde(player,
                    Component.m_237115_("message.b7_settlements.generator_outside_window"), true);
            case FAILED, INVALID_TIME -> {
                // A changed run is stored before failing so the saved run records the end state;
                // the compare-and-set result is not checked.
                if (decision.run() != null && !java.util.Objects.equals(before, decision.run())) {
                    data.compareAndSetGeneratorRun(player.m_20148_(), active.missionUuid(), before, decision.run());
                }
                failNightGeneratorMission(player, data.active(player.m_20148_()), data,
                        "message.b7_settlements.generator_deadline_failed");
            }
        }
    }

    /**
     * Applies only to a TRAVEL_TO_RALLY mission whose trader resolves, in the target dimension, at
     * exactly the stored target coordinates, with lifecycle STARTED and a known POI. Wilderness
     * sites use their own start path. Other POIs get a threat plan, a property reset, then the
     * lifecycle rally and objective steps, and any failure after the reset aborts the start.
     */
    private void onRallySignInteract(PlayerInteractEvent.RightClickBlock event, ServerPlayer player) {
        TraderMissionSavedData data = TraderMissionSavedData.get(player.m_284548_().m_7654_());
        TraderMissionSavedData.ActiveMission active = data.active(player.m_20148_());
        if (active == null || active.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                || canonicalTrader(player, active.traderUuid(), active.settlementUuid(),
                active.tier()) == null
                || !active.targetDimension().equals(player.m_284548_().m_46472_().m_135782_().toString())
                || event.getPos().m_123341_() != active.targetX() || event.getPos().m_123342_() != active.targetY()
                || event.getPos().m_123343_() != active.targetZ()) return;
        MissionProgress progress = lifecycle.progress(player.m_284548_(), active.missionUuid()).orElse(null);
        PoiRecord poi = SettlementIndexSavedData.get(player.m_284548_().m_7654_()).poi(active.poiUuid()).orElse(null);
        if (progress == null || progress.phase() != MissionPhase.STARTED || poi == null) return;
        if (BuriedSearchSite.wilderness(poi)) {
            startWildernessRally(event, player, data, active, poi);
            return;
        }
        // Generator missions can be started only while the night rally window is open; the click
        // is consumed and nothing changes.
        if (active.type().equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name())
                && !NightGeneratorPolicy.rallyAcceptanceOpen(
                B7Auftrag.uhr(player.m_284548_()))) {
            B7Auftrag.melde(player,
                    Component.m_237115_("message.b7_settlements.night_mission_rally_closed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // A stored threat plan is reused; otherwise one is prepared from the lifecycle revision
        // and the player's activity snapshot. Server and player checks, a matching owner and a
        // successful record are required, and any failure ends in the mission_start_failed
        // message.
        try {
            SettlementIndexSavedData settlementIndex = SettlementIndexSavedData.get(player.m_284548_().m_7654_());
            MissionSleeperThreatPlan threatPlan = settlementIndex.sleeperThreatPlan(active.missionUuid()).orElse(null);
            if (threatPlan == null) {
                threatPlan = MissionSleeperThreatPlan.prepare(active.missionUuid(), player.m_20148_(), poi,
                        progress.revision(), CharacterProgressionApi.activitySnapshot(
                                player.m_284548_().m_7654_(), player.m_20148_()));
            }
            if (!player.m_284548_().m_7654_().m_18695_() || player.m_213877_() || !player.m_6084_()
                    || player.m_284548_().m_7654_().m_6846_().m_11259_(player.m_20148_()) != player
                    || !threatPlan.ownerId().equals(player.m_20148_())
                    || !settlementIndex.recordSleeperThreatPlan(threatPlan)) {
                throw new IllegalStateException("Mission sleeper plan is unavailable");
            }
        } catch (RuntimeException threatPlanFailure) {
            B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.mission_start_failed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        MissionPropertyResetService.PreparedReset reset = propertyReset.prepare(player.m_284548_(), poi,
                active.missionUuid(), active.tier(), active.type());
        // A null prepared reset stops the start before the sign is hidden or any world state
        // changes.
        if (reset == null) {
            B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.property_reset_unavailable"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // If the sign cannot be hidden, the method returns without cancelling the event or sending
        // a message.
        if (!rallySigns.hide(player.m_284548_(), active.missionUuid())) return;
        // Once the reset has been attempted, failures abort the mission; from here on, later
        // failures use abortMissionStartAfterReset so loot touched by the reset is closed as well.
        if (!BuriedMissionService.reset(player, active, propertyReset, reset).success()) {
            abortMissionStart(player, data, active);
            B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.property_reset_failed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // The generator is checked only after the reset, since the reset can change the blocks at
        // the target.
        if (active.type().equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name())
                && !generatorTargetReady(player.m_284548_().m_7654_(), generatorPosition(poi))) {
            abortMissionStartAfterReset(player, data, active, poi);
            B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.generator_target_missing"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        DtcSettlements.explorationSleepers().resetForMission(player.m_284548_(), poi);
        // Rally activation and objective start must both succeed; type-specific activation (buried
        // supplies, satchels) runs only afterwards.
        if (lifecycle.activateRally(player.m_284548_(), active.missionUuid())
                && lifecycle.beginObjective(player.m_284548_(), active.missionUuid())) {
            if ("BURIED_SUPPLIES".equals(active.type())
                    && !BuriedMissionService.activate(player, active, poi)) {
                abortMissionStartAfterReset(player, data, active, poi);
                B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.mission_start_failed"), true);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
            if (needsFetch(active.type()) && satchels.activate(player.m_284548_(), active.poiUuid(), active.missionUuid(),
                    active.tier(), active.type(), candidate -> true).isEmpty()) {
                abortMissionStartAfterReset(player, data, active, poi);
                B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.mission_start_failed"), true);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
            // A failed transition aborts after reset but leaves the event uncancelled and sends no
            // message.
            if (data.transition(player.m_20148_(), active.missionUuid(),
                    TraderMissionSavedData.Phase.TRAVEL_TO_RALLY, TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE)) {
                sleeperHints.start(active.missionUuid(), player.m_284548_().m_7654_().m_129921_());
                B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.mission_started"), true);
                DtcSettlements.radar().send(player, false);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            } else abortMissionStartAfterReset(player, data, active, poi);
        } else {
            abortMissionStartAfterReset(player, data, active, poi);
            B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.mission_start_failed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Results of the lifecycle abandon and the transition are not checked; cleanup, receipt
     * release and the radar update always run.
     */
    private void abortMissionStart(ServerPlayer player, TraderMissionSavedData data,
                                   TraderMissionSavedData.ActiveMission active) {
        lifecycle.abandon(missionLevel(player, active), active.missionUuid());
        data.transition(player.m_20148_(), active.missionUuid(), active.phase(), TraderMissionSavedData.Phase.ABANDONED);
        cleanupMissionEntities(player, active);
        B7Auftrag.belegFrei(player, active);
        DtcSettlements.radar().send(player, false);
    }

    /**
     * Open loot sessions are closed first, then the unstarted loot context is aborted. The mission
     * start is aborted in a finally block, so it runs even if persistence throws, and both
     * failures are logged.
     */
    private void abortMissionStartAfterReset(ServerPlayer player, TraderMissionSavedData data,
                                            TraderMissionSavedData.ActiveMission active, PoiRecord poi) {
        DtcSettlements.closeLootSessionsForPoi(active.poiUuid());
        boolean contextSealed = false;
        try {
            contextSealed = LootNodeSavedData.get(player.m_9236_().m_7654_()).abortUnstartedMissionContext(
                    active.poiUuid(), active.missionUuid(), poi.lootNodes());
        } catch (RuntimeException persistenceFailure) {
            LOGGER.error("DTC could not fail-close loot after mission-start failure for POI {} / mission {}",
                    active.poiUuid(), active.missionUuid(), persistenceFailure);
        } finally {
            abortMissionStart(player, data, active);
        }
        if (!contextSealed) {
            LOGGER.error("DTC mission-start failure could not tombstone reset loot for POI {} / mission {}; "
                    + "the loot state remains fail-closed if persistence recovery is active", active.poiUuid(), active.missionUuid());
        }
    }

    /**
     * Each flag is required only by the types that use it; for example, CLEAR_AND_FETCH needs
     * fetchDone and clearDone, GENERATOR_AND_CLEAR needs clearDone and generatorDone, and
     * BURIED_SUPPLIES needs fetchDone.
     */
    private static boolean objectivesComplete(TraderMissionSavedData.ActiveMission active) {
        return (!"BURIED_SUPPLIES".equals(active.type()) || active.fetchDone())
                && (!needsFetch(active.type()) || active.fetchDone())
                && (!needsClear(active.type()) || active.clearDone())
                && (!active.type().equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name())
                || active.generatorDone());
    }

    /**
     * Any type name starting with FETCH_ counts, as does CLEAR_AND_FETCH.
     */
    static boolean needsFetch(String type) {
        return type.startsWith("FETCH_") || type.equals(MissionRewardService.MissionType.CLEAR_AND_FETCH.name());
    }

    static boolean needsClear(String type) {
        return type.equals(MissionRewardService.MissionType.CLEAR.name())
                || type.equals(MissionRewardService.MissionType.CLEAR_AND_FETCH.name())
                || type.equals(MissionRewardService.MissionType.GENERATOR_AND_CLEAR.name());
    }

    /**
     * Unmatched types, including every FETCH_ variant, map to "fetch"; sameLifecycle and accept()
     * depend on this mapping.
     */
    static String capability(String type) {
        return switch (type) {
            case "CLEAR" -> "clear";
            case "CLEAR_AND_FETCH" -> "fetch_clear";
            case "GENERATOR_AND_CLEAR" -> "restore_power";
            case "BURIED_SUPPLIES" -> "investigation";
            default -> "fetch";
        };
    }

    /**
     * Uses the primary rally anchor, else the first one, else the centre of the mission bounds in
     * the POI's dimension.
     */
    private static WorldPoint target(PoiRecord poi) {
        return poi.rallyAnchors().stream().filter(WorldRallyAnchor::primary).findFirst()
                .or(() -> poi.rallyAnchors().stream().findFirst()).map(WorldRallyAnchor::position)
                .orElseGet(() -> {
                    BlockPos center = poi.missionBounds().center();
                    return new WorldPoint(poi.dimension(), center.m_123341_(), center.m_123342_(), center.m_123343_());
                });
    }

    /**
     * Uses the same anchor choice as target(), with a floor of 2; a POI with no rally anchors gets
     * 4.
     */
    private static double activationRadius(PoiRecord poi) {
        return poi.rallyAnchors().stream().filter(WorldRallyAnchor::primary).findFirst()
                .or(() -> poi.rallyAnchors().stream().findFirst())
                .map(anchor -> Math.max(2.0, anchor.activationRadius())).orElse(4.0);
    }

    static WorldPoint generatorPosition(PoiRecord poi) {
        return poi == null ? null : uniqueGeneratorPosition(poi.missionMarkers());
    }

    /**
     * Returns a position only when exactly one generator marker exists; zero or several markers
     * return null, which also makes the POI ineligible for generator missions.
     */
    static WorldPoint uniqueGeneratorPosition(List<WorldMissionMarker> markers) {
        if (markers == null) return null;
        WorldPoint found = null;
        int count = 0;
        for (WorldMissionMarker marker : markers) {
            if (!isGeneratorMarker(marker)) continue;
            count++;
            found = marker.position();
        }
        return count == 1 ? found : null;
    }

    static boolean isGeneratorMissionPoi(PoiRecord poi) {
        return poi != null && poi.supportsCapability("restore_power")
                && generatorPosition(poi) != null;
    }

    /**
     * POIs with a trader anchor, or that do not support the tier, yield nothing. The fetch
     * capability yields three candidates with variants 0, 1 and 2, and CLEAR_AND_FETCH is offered
     * only from tier 2 up.
     */
    static List<Candidate> candidatesForPoi(PoiRecord poi, int tier) {
        if (poi == null || poi.traderAnchor() != null || !poi.supportsTier(tier)) return List.of();
        List<Candidate> result = new ArrayList<>();
        if (BuriedSearchSite.from(poi) != null) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.BURIED_SUPPLIES, 0));
        }
        if (poi.supportsCapability("fetch")) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_SUPPLIES, 0));
            result.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_MEDICAL, 1));
            result.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_TOOLS, 2));
        }
        if (poi.supportsCapability("clear")) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.CLEAR, 0));
        }
        if (tier >= 2 && poi.supportsCapability("fetch_clear")) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.CLEAR_AND_FETCH, 0));
        }
        if (isGeneratorMissionPoi(poi)) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.GENERATOR_AND_CLEAR, 0));
        }
        return List.copyOf(result);
    }

    static boolean isGeneratorMarker(WorldMissionMarker marker) {
        return marker != null && "generator_anchor".equals(marker.markerType());
    }

    private static boolean generatorTargetReady(MinecraftServer server, WorldPoint generator) {
        if (generator == null) return false;
        ServerLevel level = serverLevel(server, generator.dimension());
        return level != null && chunkLoaded(level, generator.blockPos())
                && NightGeneratorWorldEffects.isStationaryGenerator(level.m_8055_(generator.blockPos()));
    }

    private static double distanceSquared(BlockPos pos, int x, int y, int z) {
        double dx = pos.m_123341_() - x;
        double dy = pos.m_123342_() - y;
        double dz = pos.m_123343_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The score is a SHA-256 hash of world seed, trader, stock epoch, POI, type and variant, so
     * the order is the same for every call within one stock epoch and changes when the epoch does.
     */
    static List<Candidate> orderCandidates(long worldSeed, UUID traderUuid, long stockEpoch, List<Candidate> candidates) {
        return orderCandidates(candidates, candidate -> stableHash(worldSeed, traderUuid, stockEpoch,
                candidate.poi().poiUuid(), candidate.type(), candidate.variant()));
    }

    static List<Candidate> orderCandidates(List<Candidate> candidates, ToLongFunction<Candidate> score) {
        List<ScoredCandidate> scored = new ArrayList<>(candidates.size());
        for (Candidate candidate : candidates) scored.add(new ScoredCandidate(candidate, score.applyAsLong(candidate)));
        // Equal scores are ordered by POI UUID, so sorting never depends on input order.
        scored.sort(Comparator.comparingLong(ScoredCandidate::score).thenComparing(entry -> entry.candidate().poi().poiUuid()));
        return scored.stream().map(ScoredCandidate::candidate).toList();
    }

    /**
     * Each candidate's mission id is derived from trader, epoch and candidate. Those the player
     * completed, or whose indexed progress is terminal, are dropped, and the diversity selector
     * then picks up to five, keyed by POI and type.
     */
    static List<SelectedCandidate> selectFiveCandidates(List<Candidate> orderedCandidates, UUID traderUuid, long stockEpoch,
                                                        Set<UUID> completed, SettlementIndexSavedData index) {
        if (orderedCandidates.isEmpty()) return List.of();
        List<SelectedCandidate> eligible = new ArrayList<>(orderedCandidates.size());
        for (Candidate candidate : orderedCandidates) {
            UUID missionUuid = missionUuid(traderUuid, stockEpoch, candidate, 0);
            boolean unavailableState = index.missionProgress(missionUuid)
                    .map(progress -> progress.phase().terminal()).orElse(false);
            if (!completed.contains(missionUuid) && !unavailableState) {
                eligible.add(new SelectedCandidate(candidate, missionUuid));
            }
        }
        return MissionOfferDiversitySelector.select(eligible, 5,
                selected -> selected.candidate().poi().poiUuid(), selected -> selected.candidate().type());
    }

    /**
     * Name-based UUID of the joined key string, so the same trader, epoch, POI, type and variant
     * always produce the same mission id; every call shown passes 0 as the trailing variant.
     */
    private static UUID missionUuid(UUID traderUuid, long stockEpoch, Candidate candidate, int variant) {
        String key = "dtc-mission|" + traderUuid + "|" + stockEpoch + "|" + candidate.poi().poiUuid()
                + "|" + candidate.type() + "|" + candidate.variant() + "|" + variant;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each value is written as its String.valueOf form followed by byte 31 as a separator. The
     * first 8 digest bytes are read as a long and masked with Long.MAX_VALUE, so the score is
     * never negative.
     */
    private static long stableHash(Object... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Object value : values) {
                digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 31);
            }
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong() & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Asks WildernessBuriedSites for a site near the trader. It skips a site whose mission
     * progress or POI already exists in the index, and caches the offer for accept() before adding
     * it.
     */
    private void addWildernessOffer(ServerPlayer player, MacroPlanTraderChain.Trader trader,
                                    long stockEpoch, SettlementIndexSavedData index,
                                    List<TraderMenuData.MissionOfferView> offers) {
        WildernessBuriedSites.select(player.m_284548_(), trader.settlementUuid(), player.m_20148_(),
                trader.anchor().position().blockPos(), trader.tier(), wildernessEpoch(player, stockEpoch)).ifPresent(site -> {
            PoiRecord poi = site.poi();
            Candidate candidate = new Candidate(poi, MissionRewardService.MissionType.BURIED_SUPPLIES, 0);
            UUID missionUuid = missionUuid(trader.traderEntityUuid(), stockEpoch, candidate, 0);
            if (index.missionProgress(missionUuid).isPresent() || index.poi(poi.poiUuid()).isPresent()) return;
            WorldPoint target = target(poi);
            int horizontalDistance = (int) Math.round(Math.sqrt(
                    poi.missionBounds().horizontalDistanceSquared(player.m_20183_())));
            TraderMenuData.MissionOfferView offer = new TraderMenuData.MissionOfferView(
                    missionUuid, poi.poiUuid(), MissionRewardService.MissionType.BURIED_SUPPLIES.name(),
                    trader.tier(), horizontalDistance, poi.buildingId(),
                    rewards.moneyReward(MissionRewardService.MissionType.BURIED_SUPPLIES, trader.tier()),
                    target.dimension(), target.x(), target.y(), target.z(), activationRadius(poi));
            wildernessOffers.put(player.m_20148_(), new WildernessOffer(player.m_284548_().m_7654_(), trader.traderEntityUuid(),
                    trader.settlementUuid(), offer, site));
            offers.add(offer);
        });
    }

    /**
     * With no mission stored for the player the stock epoch is used as is; otherwise it is hashed
     * with that mission's id, so site selection differs once the player holds a mission.
     */
    private static long wildernessEpoch(ServerPlayer player, long stockEpoch) {
        TraderMissionSavedData.ActiveMission same = TraderMissionSavedData.get(
                player.m_284548_().m_7654_()).active(player.m_20148_());
        return same == null ? stockEpoch : stableHash(stockEpoch, same.missionUuid());
    }

    /**
     * For online players without a live mission and within 48 blocks of a trader anchor in their
     * dimension, WildernessBuriedSites.warm is called with the same epoch offers() would use.
     * Cached offers of players the player list no longer finds are then dropped.
     */
    private void warmWildernessOffers(MinecraftServer server) {
        var configuration = MacroPlanTraderChain.resolve(server).orElse(null);
        if (configuration == null) return;
        TraderMissionSavedData data = TraderMissionSavedData.get(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            TraderMissionSavedData.ActiveMission active = data.active(player.m_20148_());
            if (active != null && !active.phase().terminal()) continue;
            for (var trader : configuration.traders()) {
                WorldPoint point = trader.anchor().position();
                if (!point.dimension().equals(player.m_284548_().m_46472_().m_135782_().toString())
                        || player.m_20183_().m_123331_(point.blockPos()) > 48.0 * 48.0) continue;
                long stockEpoch = new TraderStockService().stockEpoch(MissionPropertyResetService.worldDay(player.m_284548_()));
                WildernessBuriedSites.warm(player.m_284548_(), trader.settlementUuid(), player.m_20148_(),
                        point.blockPos(), trader.tier(), wildernessEpoch(player, stockEpoch));
            }
        }
        wildernessOffers.keySet().removeIf(playerId -> server.m_6846_().m_11259_(playerId) == null);
    }

    /**
     * A site still preparing counts as shown. An existing sign lease at this position with the
     * sign block present also counts. Otherwise a new sign is placed only when no lease exists and
     * the site is safe.
     */
    private boolean showWildernessRally(ServerLevel level, PoiRecord poi,
                                        TraderMissionSavedData.ActiveMission active) {
        if (WildernessBuriedSites.preparing(level, poi)) return true;
        BlockPos position = target(poi).blockPos();
        Block sign = RuntimeBlocks.RALLY_SIGN.get();
        StoredBlockSnapshot snapshot = SettlementIndexSavedData.get(level.m_7654_())
                .blockSnapshot(RallySignMissionService.leaseId(active.missionUuid())).orElse(null);
        if (snapshot != null && snapshot.position().equals(WorldPoint.of(level, position))
                && level.m_8055_(position).m_60713_(sign)) return true;
        return snapshot == null && WildernessBuriedSites.safe(level, poi)
                && rallySigns.show(level, poi.poiUuid(), active.missionUuid(), sign.m_49966_());
    }

    /**
     * Unless B7Auftrag.kreativSperre takes the click, it is consumed even while the site is
     * preparing. Each activation step must succeed in order, ending with the transition to
     * OBJECTIVE_ACTIVE; any failure or exception aborts the mission start.
     */
    private void startWildernessRally(PlayerInteractEvent.RightClickBlock event, ServerPlayer player,
                                      TraderMissionSavedData data,
                                      TraderMissionSavedData.ActiveMission active, PoiRecord poi) {
        if (B7Auftrag.kreativSperre(event, player)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        ServerLevel level = player.m_284548_();
        if (WildernessBuriedSites.preparing(level, poi)) return;
        try {
            if (WildernessTemporaryBlocks.restore(level, RallySignMissionService.leaseId(active.missionUuid()),
                        RuntimeBlocks.RALLY_SIGN.get())
                    && WildernessBuriedSites.safe(level, poi)
                    && lifecycle.activateRally(level, active.missionUuid())
                    && lifecycle.beginObjective(level, active.missionUuid())
                    && LootNodeSavedData.get(level.m_7654_()).beginMissionContext(active.poiUuid(),
                    active.missionUuid(), active.type(), active.tier(), MissionPropertyResetService.worldDay(level), 0L)
                    && BuriedMissionService.activate(player, active, poi)
                    && data.transition(player.m_20148_(), active.missionUuid(),
                    TraderMissionSavedData.Phase.TRAVEL_TO_RALLY, TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE)) {
                B7Auftrag.melde(player, Component.m_237115_("message.b7_settlements.mission_started"), true);
                DtcSettlements.radar().send(player, false);
                return;
            }
        } catch (RuntimeException failure) {
            LOGGER.warn("Could not activate wilderness excavation {}", active.missionUuid(), failure);
        }
        abortMissionStart(player, data, active);
        B7Auftrag.melde(player, Component.m_237115_(
                "message.b7_settlements.wilderness_site_unavailable"), true);
    }

    /**
     * Leaves a site alone while a buried search references it, while its mission is still live, or
     * while its rally sign lease remains. Otherwise it abandons a non-terminal lifecycle, ends the
     * loot context and waves, and only then removes the POI from the index.
     */
    private void retireWilderness(ServerLevel level, TraderMissionSavedData data, UUID poiUuid) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.m_7654_());
        MissionProgress progress = index.wildernessMissionProgress(poiUuid).orElse(null);
        if (progress == null && data.buriedSearches().stream()
                .anyMatch(run -> run.poiId().equals(poiUuid))) return;
        if (progress != null) {
            UUID missionUuid = progress.questUuid();
            if (data.hasNonTerminalActiveMission(missionUuid) || data.buriedSearch(missionUuid) != null) return;
            if (!progress.phase().terminal() && !lifecycle.abandon(level, missionUuid)) return;
            if (index.blockSnapshot(RallySignMissionService.leaseId(missionUuid)).isPresent()) return;
            LootNodeSavedData.get(level.m_7654_()).endMissionContext(poiUuid, missionUuid);
            WildernessBuriedWaves.retire(level, missionUuid, poiUuid);
        }
        index.retireWildernessPoi(poiUuid);
    }

    /**
     * variant separates missions of the same type at one POI and is part of both the hash and the
     * mission id.
     */
    record Candidate(PoiRecord poi, MissionRewardService.MissionType type, int variant) {}
    record SelectedCandidate(Candidate candidate, UUID missionUuid) {}
    private record ScoredCandidate(Candidate candidate, long score) {}
    public enum ActionResult { ACCEPTED, REWARDED, ABANDONED, ACTIVE_MISSION, UNAVAILABLE }

    /**
     * Server identity is stored so an offer cached before a server change cannot be accepted
     * afterwards.
     */
    private record WildernessOffer(MinecraftServer server, UUID trader, UUID settlement,
                                   TraderMenuData.MissionOfferView offer, WildernessBuriedSites.Site site) {}

    enum GeneratorCompletionDisposition {
        RETRY,
        DESTROYED,
        READY
    }

    /**
     * Reports a reset the first time, when the server object changes, or when the tick counter
     * goes backwards, and lets one tick in every 10 through. For example, starting at tick 100
     * processes 100 and then 110; tick 105 is skipped; a later tick 50 resets and is processed at
     * once.
     */
    static final class MissionTickGate {
        private Object serverIdentity;
        private int lastTick;
        private long nextTick;
        private boolean initialized;

        Decision update(Object currentServerIdentity, int currentTick) {
            boolean reset = !initialized || serverIdentity != currentServerIdentity || currentTick < lastTick;
            if (reset) {
                serverIdentity = currentServerIdentity;
                nextTick = currentTick;
                initialized = true;
            }
            lastTick = currentTick;
            boolean processTick = currentTick >= nextTick;
            if (processTick) nextTick = currentTick + 10L;
            return new Decision(reset, processTick);
        }

        /**
         * Returns the gate to its uninitialised state, so the next update() reports a reset.
         */
        void clear() {
            serverIdentity = null;
            lastTick = 0;
            nextTick = 0L;
            initialized = false;
        }

        record Decision(boolean runtimeReset, boolean processTick) {}
    }
}
