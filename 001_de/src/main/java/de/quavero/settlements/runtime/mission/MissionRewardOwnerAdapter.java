/*
 * Connects a player's trader mission to the reward book kept by CharacterProgressionApi and moves
 * a receipt for that mission through its stages. The stages are enrollment, acceptance, freezing
 * the reward offer, selecting a payload, completing XP, physical delivery channel by channel,
 * projections, abort and an uncertain lock. Most methods first read a State (a snapshot plus its
 * restored book), locate the mission's single receipt, and check it against the mission with
 * matches. Each mutation sends the revisions read from that state and rebuilds the State from the
 * returned result through confirmed. Most public entry points catch RuntimeException and answer
 * false, null or an empty list rather than throwing.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ConfirmedItemReceipt;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionPreEnrollment;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.economy.InventoryDelivery;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.SurvivalInstinctContentPolicy;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;

import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class MissionRewardOwnerAdapter {
    /**
     * Offer profile id stamped into every offer newBaseOffer builds, always with profile revision
     * 1L.
     */
    private static final String REWARD_PROFILE = "b7_settlements:mission_rewards_v1";
    /**
     * Profile id for the XP terms of an offer, also paired with revision 1L.
     */
    private static final String XP_PROFILE = "b7_settlements:mission_character_xp_v1";
    /**
     * Used here only to compute the character XP amount that newBaseOffer quotes.
     */
    private final MissionRewardService rewards = new MissionRewardService();

    /**
     * Records a newly accepted mission in the book; the player must pass managed and own the
     * mission, and enroll must succeed (it returns true at once for an already READY book).
     * Succeeds only when the committed snapshot holds exactly one receipt for the mission in stage
     * ACCEPTED, with the binding this call created.
     */
    boolean accept(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            if (!managed(player) || !player.m_20148_().equals(mission.playerUuid())) return false;
            if (!enroll(player)) return false;
            // find returns null both for no receipt and for several, so any existing receipt for
            // this mission makes a second accept fail.
            State state = state(player); if (state == null || find(state, mission.missionUuid()) != null) return false;
            MissionRewardReceipt.Binding binding = MissionRewardSourceBinding.newMission(mission);
            // revisions(state, null) sends -1 as the receipt revision because no receipt exists
            // yet.
            CharacterProgressionApi.MissionResult result = CharacterProgressionApi.mission(player.m_20148_(), new CharacterProgressionApi.AcceptMission(revisions(state, null), mission.missionUuid(), binding));
            if (result.code() != CharacterProgressionApi.MissionResultCode.COMMITTED) return false;
            // confirmed yields null for a non-committed result, and find then yields null, so the
            // check below fails.
            MissionRewardReceipt receipt = find(confirmed(result, player), mission.missionUuid());
            return receipt != null && receipt.stage() == MissionRewardReceipt.Stage.ACCEPTED && receipt.binding().equals(binding);
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Returns the frozen item choices for a live receipt; on a mismatch, terminal receipt, missing
     * offer or exception it returns an empty list.
     */
    List<String> frozenChoices(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal()
                    ? receipt.offer().map(MissionRewardReceipt.Offer::choices).orElseGet(List::of) : List.of();
        } catch (RuntimeException ignored) { return List.of(); }
    }

    /**
     * Freezes the reward offer once; if an offer is already stored it writes nothing and returns
     * true only when the stored choices and base money equal the requested ones and the receipt is
     * neither locked nor terminal. A new offer may be frozen only while the mission is in
     * RETURN_TO_TRADER.
     */
    boolean freezeOffer(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, List<String> choices) {
        try {
            State state = state(player); MissionRewardReceipt receipt = find(state, mission.missionUuid());
            if (!matches(player, receipt, mission)) return false;
            if (receipt.offer().isPresent()) {
                return receipt.offer().orElseThrow().choices().equals(choices)
                        && receipt.offer().orElseThrow().baseMoney() == mission.moneyReward()
                        && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                        && !receipt.terminal();
            }
            if (mission.phase() != TraderMissionSavedData.Phase.RETURN_TO_TRADER) return false;
            // newBaseOffer throws for an unknown or superseded choice id or an unknown mission
            // type; the catch below turns that into false.
            MissionRewardReceipt.Offer offer = newBaseOffer(player, mission, choices);
            CharacterProgressionApi.MissionResult result = CharacterProgressionApi.mission(player.m_20148_(), new CharacterProgressionApi.ReadyMission(revisions(state, receipt), receipt.key(), offer));
            MissionRewardReceipt frozen = find(confirmed(result, player), mission.missionUuid());
            // The stored offer is rebuilt from its six constructor fields before comparing, so the
            // check covers exactly the fields newBaseOffer set.
            return frozen != null && frozen.offer().filter(value -> baseOffer(value).equals(offer)).isPresent();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Builds the base offer: every choice is checked with prototype first, then progression is
     * read to decide tier eligibility and to record the current progress revision in the tier
     * intent.
     */
    private MissionRewardReceipt.Offer newBaseOffer(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, List<String> choices) {
        for (String choice : choices) prototype(choice);
        TraderProgressionService.PlayerView view = DtcSettlements.progression().view(player, mission.settlementUuid());
        TraderProgressionSavedData.PlayerProgress progress = TraderProgressionSavedData.get(player.m_284548_().m_7654_()).player(player.m_20148_());
        // Eligibility example: highest unlocked tier 3, mission tier 2, responsible trader tier 3,
        // no active route, non-route type gives ELIGIBLE; mission tier 4, trader tier 2, or
        // highest tier 6 gives INELIGIBLE.
        boolean eligible = view.progressionActive() && !mission.type().equals("OPEN_TRADE_ROUTE")
                && view.highestUnlockedTier() < 6
                && mission.tier() <= view.highestUnlockedTier()
                && view.activeRoute() == null
                && view.responsibleTraderTier() == view.highestUnlockedTier();
        // MissionType.valueOf throws IllegalArgumentException for a type name it lacks, which
        // aborts the offer.
        return new MissionRewardReceipt.Offer(choices, mission.moneyReward(), REWARD_PROFILE, 1L,
                new MissionRewardReceipt.XpTerms(XP_PROFILE, 1L,
                        MissionWorldXp.quote(rewards.characterExperienceReward(MissionRewardService.MissionType.valueOf(mission.type()), mission.tier()), player), 0),
                new MissionRewardReceipt.TierIntent(eligible ? MissionRewardReceipt.Eligibility.ELIGIBLE : MissionRewardReceipt.Eligibility.INELIGIBLE,
                        mission.tier(), view.threshold(), progress.revision()));
    }

    /**
     * Returns the stored offer for a live, unlocked, non-terminal receipt, or null on any mismatch
     * or exception.
     */
    MissionRewardReceipt.Offer frozenOffer(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try { MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal() && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                    ? receipt.offer().orElse(null) : null;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Copies only the six base fields, dropping anything else the stored offer carries, so it
     * compares equal to a fresh newBaseOffer result.
     */
    private static MissionRewardReceipt.Offer baseOffer(MissionRewardReceipt.Offer offer) {
        return new MissionRewardReceipt.Offer(offer.choices(), offer.baseMoney(), offer.profileId(), offer.profileRevision(), offer.xp(), offer.tierIntent());
    }

    /**
     * With choiceCount 1, extra must be -1; otherwise extra must be a different valid index.
     * Example with 3 choices and choiceCount 2: (0,2) passes, (1,1) and (0,-1) fail; with
     * choiceCount 1, (2,-1) passes and (2,0) fails.
     */
    static boolean validChoices(MissionRewardReceipt.Offer offer, int selected, int extra) {
        return offer != null && selected >= 0 && selected < offer.choices().size()
                && (offer.choiceCount() == 1
                ? extra == -1
                : extra >= 0 && extra < offer.choices().size() && extra != selected);
    }

    /**
     * Single-choice form; -1 marks "no extra choice".
     */
    boolean canClaim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, int index) {
        return canClaim(player, mission, index, -1);
    }

    /**
     * Read-only mirror of claim's checks. If a payload was already selected, only the same index
     * and extra are accepted, so an interrupted claim can be retried with its original selection
     * but not changed. A receipt mid-delivery (APPLYING) or physically locked is refused.
     */
    boolean canClaim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                     int index, int extra) {
        try {
            MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal()
                    && receipt.offer().isPresent()
                    && receipt.offer().orElseThrow().choices().equals(mission.itemChoices())
                    && receipt.offer().orElseThrow().baseMoney() == mission.moneyReward()
                    && validChoices(receipt.offer().orElseThrow(), index, extra)
                    && (receipt.payload().isEmpty()
                    || (receipt.payload().orElseThrow().choice() == index
                    && receipt.payload().orElseThrow().extraChoice() == extra))
                    && receipt.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING
                    && receipt.physicalState() != MissionRewardReceipt.PhysicalState.LOCKED_UNCERTAIN;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Abandoning is allowed only before a payload is selected, the same rule abort applies.
     */
    boolean canAbandon(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try { MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal() && receipt.payload().isEmpty();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Single-choice form of claim, passing -1 as extra.
     */
    boolean claim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, int index) {
        return claim(player, mission, index, -1);
    }

    /**
     * Runs the claim as three resumable steps: select and freeze the payload, complete XP, then
     * deliver. Each step is skipped when the receipt shows it done, so a repeated call continues
     * where an earlier one stopped.
     */
    boolean claim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                  int index, int extra) {
        try { State state = state(player); MissionRewardReceipt receipt = find(state, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.offer().isEmpty()
                    || !receipt.offer().orElseThrow().choices().equals(mission.itemChoices())
                    || receipt.offer().orElseThrow().baseMoney() != mission.moneyReward()
                    || !validChoices(receipt.offer().orElseThrow(), index, extra)) return false;
            // Item stacks are frozen against the current player; the currency stack always uses
            // the prototype for "b7_core:dollars".
            if (receipt.payload().isEmpty()) {
                String itemId = mission.itemChoices().get(index);
                MissionRewardReceipt.FrozenStack item = MissionRewardAlias.freezeOffered(player, itemId, prototype(itemId));
                MissionRewardReceipt.FrozenStack extraItem = extra == -1 ? null
                        : MissionRewardAlias.freezeOffered(
                        player, mission.itemChoices().get(extra),
                        prototype(mission.itemChoices().get(extra)));
                MissionRewardReceipt.FrozenStack currency = MissionRewardStackCodec.freeze(
                        player, prototype("b7_core:dollars"));
                CharacterProgressionApi.MissionResult result = CharacterProgressionApi.mission(player.m_20148_(),
                        new CharacterProgressionApi.SelectMission(revisions(state, receipt), receipt.key(),
                                index, item, currency, extra, extraItem));
                // A result other than COMMITTED or UNCHANGED leaves state null, so find returns
                // null and the claim stops.
                state = confirmed(result, player); receipt = find(state, mission.missionUuid()); if (receipt == null) return false;
            }
            // Also guards the case where a payload stored earlier has different indices than this
            // call asks for.
            if (receipt.stage() != MissionRewardReceipt.Stage.SELECTED
                    || receipt.payload().orElseThrow().choice() != index
                    || receipt.payload().orElseThrow().extraChoice() != extra) return false;
            // XP completion is tied to the payload digest, so it refers to the exact payload
            // selected above.
            if (receipt.xpCompletion().isEmpty()) {
                CharacterProgressionApi.MissionResult result = CharacterProgressionApi.mission(player.m_20148_(),
                        new CharacterProgressionApi.CompleteMissionXp(revisions(state, receipt), receipt.key(),
                                receipt.payload().orElseThrow().digest()));
                state = confirmed(result, player); receipt = find(state, mission.missionUuid()); if (receipt == null || receipt.xpCompletion().isEmpty()) return false;
            }
            return deliverSelected(player, mission);
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Continues only an interrupted delivery: the receipt must already be SELECTED with XP
     * completed; unlike claim, it never selects a payload or grants XP.
     */
    boolean resume(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        if (!managed(player) || mission == null) return false;
        try { MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && receipt.stage() == MissionRewardReceipt.Stage.SELECTED && receipt.xpCompletion().isPresent() && deliverSelected(player, mission);
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Delivers each channel in enum order. Every iteration re-reads the receipt, skips channels
     * with nothing left, and calls BeginMissionPhysical to mark the receipt APPLYING. It rechecks
     * the attempt and the player's session, inserts into the inventory, and records the inserted
     * count and remainder. Returns true only when the final receipt reads DELIVERED.
     */
    private boolean deliverSelected(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        // Inventory availability is checked once, before any channel begins.
        if (!InventoryDelivery.available(player.m_150109_())) return false;
        for (MissionPhysicalProgress.Channel channel : MissionPhysicalProgress.Channel.values()) {
            State state = state(player); MissionRewardReceipt receipt = find(state, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.stage() != MissionRewardReceipt.Stage.SELECTED || receipt.xpCompletion().isEmpty()) return false;
            // An APPLYING receipt here means an earlier attempt was never recorded; delivery stops
            // rather than insert a second time.
            if (receipt.physicalState() == MissionRewardReceipt.PhysicalState.APPLYING
                    || receipt.physicalState() == MissionRewardReceipt.PhysicalState.LOCKED_UNCERTAIN) return false;
            // Example: if currency was fully delivered on an earlier call, its remaining count is
            // 0 and only the item channels run.
            MissionPhysicalProgress progress = receipt.physicalProgress().orElseThrow(); if (progress.remaining(channel) == 0) continue;
            MissionRewardReceipt.Payload payload = receipt.payload().orElseThrow();
            MissionRewardReceipt.FrozenStack frozen = switch (channel) {
                case CURRENCY -> payload.currency();
                case SELECTED_ITEM -> payload.item();
                case EXTRA_SELECTED_ITEM -> payload.extraItem();
            };
            ItemStack prototype = MissionRewardStackCodec.thaw(player, frozen);
            // Checked before BeginMissionPhysical, so a superseded item returns false without
            // marking the receipt APPLYING.
            if (SurvivalInstinctContentPolicy.isSuperseded(frozen.itemId())) return false;
            CharacterProgressionApi.MissionResult begin = CharacterProgressionApi.mission(player.m_20148_(),
                    new CharacterProgressionApi.BeginMissionPhysical(revisions(state, receipt), receipt.key(),
                            payload.digest(), channel));
            if (begin.code() != CharacterProgressionApi.MissionResultCode.COMMITTED) return false;
            State begunState = confirmed(begin, player); MissionRewardReceipt begun = find(begunState, mission.missionUuid());
            if (begun == null || begun.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING) return false;
            // begun was just checked to be APPLYING, and its in-flight attempt is the one the
            // insert below must match.
            MissionPhysicalProgress.Attempt attempt = begun.physicalProgress().orElseThrow().inFlight().orElseThrow();
            // The attempt must carry this key, digest, the begun revision, this channel, and
            // deliveredBefore and requested equal to the progress read before begin.
            if (!permitsPhysicalInsert(begin.code(), receipt.key(), payload.digest(), begun.revision(),
                    channel, progress.delivered(channel), progress.remaining(channel), attempt)) return false;
            try {
                // Re-read right before touching the inventory; the revisions and in-flight attempt
                // must equal those from begin, or nothing is inserted.
                State applyingState = state(player); MissionRewardReceipt applying = find(applyingState, mission.missionUuid());
                if (applying == null || applying.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING) return false;
                MissionPhysicalProgress.Attempt inFlight = applying.physicalProgress().orElseThrow().inFlight().orElse(null);
                MinecraftServer server = player.m_9236_().m_7654_();
                // The server must exist and pass m_18695_; sameDeliveryBoundary also requires the
                // lookup by this player's id to return this same object and the m_213877_ flag to
                // be false.
                if (server == null || !server.m_18695_()
                        || !sameDeliveryBoundary(player, server.m_6846_().m_11259_(player.m_20148_()), player.m_213877_(),
                        revisions(begunState, begun), revisions(applyingState, applying), attempt, inFlight)) return false;
                // Partial inserts are possible; inserted and remainder are both recorded, so the
                // channel's remaining count reflects what actually landed.
                InventoryDelivery.Result insert = InventoryDelivery.insert(player.m_150109_(), prototype, attempt.requested());
                MissionPhysicalProgress.Completion completion = new MissionPhysicalProgress.Completion(attempt, insert.inserted(), insert.remainder());
                CharacterProgressionApi.MissionResult completed = CharacterProgressionApi.mission(player.m_20148_(),
                        new CharacterProgressionApi.RecordMissionPhysical(revisions(applyingState, applying),
                                applying.key(), completion));
                // A false return from here on leaves the receipt APPLYING, which the check at the
                // top of the loop then refuses on later calls.
                if (confirmed(completed, player) == null) return false;
                // The confirmed item receipt is shown only for a committed record with something
                // inserted; its failure is swallowed because delivery is already recorded.
                if (completed.code() == CharacterProgressionApi.MissionResultCode.COMMITTED && insert.inserted() > 0) {
                    try { ConfirmedItemReceipt.confirmedInventoryInsert(player, prototype, insert.inserted()); }
                    catch (RuntimeException | LinkageError ignoredNarrative) { /* the completion is already recorded */ }
                }
            } catch (RuntimeException fault) { lock(player, mission.missionUuid()); return false; }
        }
        MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
        return receipt != null && receipt.physicalState() == MissionRewardReceipt.PhysicalState.DELIVERED;
    }

    /**
     * Pure check that the attempt created by begin is exactly the one requested. Example:
     * delivered 2 and remaining 3 require deliveredBefore 2 and requested 3; remaining 0 always
     * fails.
     */
    static boolean permitsPhysicalInsert(CharacterProgressionApi.MissionResultCode code,
                                         MissionRewardReceipt.Key key, MissionRewardLimits.Bytes digest, long revision,
                                         MissionPhysicalProgress.Channel channel, int before,
                                         int remaining, MissionPhysicalProgress.Attempt requestedAttempt) {
        return code == CharacterProgressionApi.MissionResultCode.COMMITTED
                && requestedAttempt != null && remaining > 0
                && requestedAttempt.key().equals(key)
                && requestedAttempt.payloadDigest().equals(digest)
                && requestedAttempt.startedRevision() == revision
                && requestedAttempt.channel() == channel
                && requestedAttempt.deliveredBefore() == before
                && requestedAttempt.requested() == remaining;
    }

    /**
     * Player objects are compared by reference, not equality; a null expected player, null
     * requested revisions or a null requested attempt fails the check.
     */
    static boolean sameDeliveryBoundary(Object expectedPlayer, Object actualPlayer,
                                        boolean disconnecting,
                                        CharacterProgressionApi.MissionRevisions requestedRevisions,
                                        CharacterProgressionApi.MissionRevisions currentRevisions,
                                        MissionPhysicalProgress.Attempt requestedAttempt,
                                        MissionPhysicalProgress.Attempt currentAttempt) {
        return expectedPlayer != null && expectedPlayer == actualPlayer && !disconnecting
                && requestedRevisions != null && requestedRevisions.equals(currentRevisions)
                && requestedAttempt != null && requestedAttempt.equals(currentAttempt);
    }

    /**
     * Aborts only before a payload is selected; true when the result is COMMITTED or UNCHANGED
     * with a readable book.
     */
    boolean abort(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try { State state = state(player); MissionRewardReceipt receipt = find(state, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.payload().isPresent()) return false;
            return confirmed(CharacterProgressionApi.mission(player.m_20148_(), new CharacterProgressionApi.AbortMission(revisions(state, receipt), receipt.key())), player) != null;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Records a projection only after full delivery. Returns true at once when the target is
     * already present, so repeated calls send nothing.
     */
    boolean project(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
                    MissionRewardReceipt.Projection target, long occurredAt) {
        try { State state = state(player); MissionRewardReceipt receipt = find(state, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.payload().isEmpty()
                    || receipt.physicalState() != MissionRewardReceipt.PhysicalState.DELIVERED) return false;
            if (receipt.projections().containsKey(target)) return true;
            return confirmed(CharacterProgressionApi.mission(player.m_20148_(), new CharacterProgressionApi.ProjectMission(revisions(state, receipt), receipt.key(), new MissionRewardReceipt.ProjectionCompletion(receipt.key(), receipt.payload().orElseThrow().digest(), target, occurredAt))), player) != null;
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Has no catch, so a RuntimeException while reading or restoring the book reaches the caller;
     * returns null when the receipt does not match or has no offer.
     */
    MissionRewardReceipt.TierIntent tierIntent(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
        return matches(player, receipt, mission) && !receipt.offer().isEmpty() ? receipt.offer().orElseThrow().tierIntent() : null;
    }

    /**
     * Checks only that exactly one receipt exists and holds the target; it skips matches, so a
     * locked receipt with the target still returns true.
     */
    boolean projected(ServerPlayer player, UUID mission, MissionRewardReceipt.Projection target) {
        MissionRewardReceipt receipt = find(state(player), mission);
        return receipt != null && receipt.projections().containsKey(target);
    }

    /**
     * Moves a live receipt to LOCKED_UNCERTAIN; missing, terminal or already locked receipts are
     * left alone, and the result of the call is not checked.
     */
    void lock(ServerPlayer player, UUID mission) {
        try { State state = state(player); MissionRewardReceipt receipt = find(state, mission);
            if (receipt == null || receipt.terminal() || receipt.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN) return;
            CharacterProgressionApi.mission(player.m_20148_(), new CharacterProgressionApi.LockMissionUncertain(revisions(state, receipt), receipt.key()));
        } catch (RuntimeException ignored) { /* locking is best effort */ }
    }

    /**
     * Brings an UNENROLLED player into the reward book, carrying over any unresolved mission as a
     * pre-enrollment. Two suppliers gate every step: stable needs the same level, connection,
     * m_129921_ value and creative flag as at entry, and observed also needs every source read
     * here unchanged. Verification runs before enrollment, after it, before confirmation and after
     * confirmation.
     */
    boolean enroll(ServerPlayer player) {
        if (!managed(player)) return false;
        Level level = player.m_9236_(); MinecraftServer server = level.m_7654_();
        ServerGamePacketListenerImpl connection = player.f_8906_;
        // Because stable compares against this captured value, every verify must pass while
        // m_129921_ still returns it.
        int tickCount = server.m_129921_();
        boolean creative = SrvPort.hasInfiniteMaterials(player);
        // try-with-resources closes the snapshot attempt on every return and exception path.
        try (MissionPreEnrollmentSource.Attempt snapshotAttempt = MissionPreEnrollmentSource.open()) {
            BooleanSupplier stable = () -> managed(player) && player.m_9236_() == level
                    && player.f_8906_ == connection && server.m_129921_() == tickCount
                    && SrvPort.hasInfiniteMaterials(player) == creative;
            CharacterProgressionApi.MissionSnapshot start = CharacterProgressionApi.missionSnapshot(player.m_20148_());
            if (!snapshotAttempt.verify(stable)) return false;
            // An already READY book needs no enrollment; any status other than READY or UNENROLLED
            // fails.
            if (start.status() == CharacterProgressionApi.MissionReadStatus.READY) return true;
            if (start.status() != CharacterProgressionApi.MissionReadStatus.UNENROLLED) return false;
            TraderMissionSavedData traderMissions = TraderMissionSavedData.get(server);
            TraderEconomySavedData economy = TraderEconomySavedData.get(server);
            // requireUsable on either saved data may throw, which the outer catch turns into
            // false.
            traderMissions.requireUsable();
            economy.requireUsable();
            SettlementIndexSavedData settlements = SettlementIndexSavedData.get(server);
            TraderMissionSavedData.ActiveMission mission = traderMissions.active(player.m_20148_());
            MissionProgress progress = mission == null ? null : settlements.missionProgress(mission.missionUuid()).orElse(null);
            if (mission != null && !mission.playerUuid().equals(player.m_20148_())) return false;
            // When no mission is unresolved, progression and loot are never read and stay null;
            // the observed supplier and later steps check completedOrEmpty before touching them.
            boolean completedOrEmpty = MissionRewardSourceBinding.noUnresolvedMission(mission, progress);
            TraderProgressionSavedData progression = completedOrEmpty ? null
                    : TraderProgressionSavedData.get(server);
            TraderProgressionSavedData.PlayerProgress playerProgress = completedOrEmpty ? null
                    : progression.player(player.m_20148_());
            LootNodeSavedData lootNodes = completedOrEmpty ? null : LootNodeSavedData.get(server);
            LootNodeSavedData.MissionLootContext loot = completedOrEmpty ? null
                    : lootNodes.missionContext(mission.poiUuid()).orElse(null);
            // An unresolved mission must pass both eligibility, given its completed and counted
            // flags, and the loot check, or enrollment stops.
            if (!completedOrEmpty && (!MissionPreEnrollmentSource.eligible(player.m_20148_(), mission, progress,
                    traderMissions.completedMissionIds(player.m_20148_()).contains(mission.missionUuid()),
                    playerProgress.countedMissionIds().contains(mission.missionUuid()))
                    || !MissionPreEnrollmentSource.acceptsLoot(mission, progress, loot))) return false;
            // The acceptance snapshot hash is kept as a string for the observed comparison and
            // parsed as hex into the snapshot bytes below; a non-hex value throws and is caught.
            String guard = traderMissions.acceptanceSnapshot().canonicalSha256();
            int preMoney = economy.pendingMoney(player.m_20148_());
            List<TraderMissionSavedData.PendingMissionItem> preItems = traderMissions.pendingItems(player.m_20148_());
            // mission, progress and loot are compared by reference, so a replaced instance counts
            // as a change even if equal; player progress and pending items use equals.
            BooleanSupplier observed = () -> stable.getAsBoolean()
                    && traderMissions.active(player.m_20148_()) == mission
                    && (mission == null || settlements.missionProgress(mission.missionUuid()).orElse(null) == progress)
                    && (completedOrEmpty || progression.player(player.m_20148_()).equals(playerProgress))
                    && (completedOrEmpty || lootNodes.missionContext(mission.poiUuid()).orElse(null) == loot)
                    && economy.pendingMoney(player.m_20148_()) == preMoney
                    && traderMissions.pendingItems(player.m_20148_()).equals(preItems)
                    && traderMissions.acceptanceSnapshot().canonicalSha256().equals(guard);
            // Legacy money and pending items are observed with each saved data's origin and
            // revision 1L, and their digests go into the observation.
            LegacyRewardCutover.View cutover = LegacyRewardCutover.unobserved(player.m_20148_());
            LegacyRewardCutover.Descriptor money = LegacyRewardCutover.observeMoney(
                    cutover.money(), origin(economy), 1L, preMoney);
            LegacyRewardCutover.Descriptor items = LegacyRewardCutover.observeItems(
                    cutover.items(), origin(traderMissions), 1L,
                    preItems.stream()
                            .map(item -> new LegacyRewardCutover.ItemClaim(item.itemId(), item.quantity()))
                            .toList());
            MissionRewardLimits.Bytes snapshot = new MissionRewardLimits.Bytes(
                    HexFormat.of().parseHex(guard));
            // With no unresolved mission the observation digest is just the snapshot bytes.
            MissionRewardLimits.Bytes observationDigest = completedOrEmpty ? snapshot
                    : MissionPreEnrollmentSource.observation(mission, progress, snapshot,
                    playerProgress.revision(), loot, money.observedDigest(), items.observedDigest());
            Optional<MissionPreEnrollment> values = Optional.empty();
            if (!completedOrEmpty) {
                // A mission without item choices is pre-enrolled with no offer.
                Optional<MissionRewardReceipt.Offer> offer = mission.itemChoices().isEmpty()
                        ? Optional.empty()
                        : Optional.of(newBaseOffer(player, mission, mission.itemChoices()));
                values = Optional.of(new MissionPreEnrollment(mission.missionUuid(),
                        MissionRewardSourceBinding.preEnrollment(mission),
                        observationDigest, offer, false));
            }
            CharacterProgressionApi.MissionEnrollmentProof proof =
                    new CharacterProgressionApi.MissionEnrollmentProof(
                            origin(traderMissions), snapshot, completedOrEmpty,
                            new LegacyRewardCutover.View(money, items), values);
            if (!snapshotAttempt.verify(observed)) return false;
            CharacterProgressionApi.MissionResult enrolled = CharacterProgressionApi.mission(
                    player.m_20148_(), new CharacterProgressionApi.EnrollMission(
                            new CharacterProgressionApi.MissionRevisions(
                                    start.ownerRevision(), -1L, -1L), proof));
            if (enrolled.code() != CharacterProgressionApi.MissionResultCode.COMMITTED
                    || !snapshotAttempt.verify(observed)) return false;
            // Nothing else is carried over, so a readable book after commit completes the
            // enrollment.
            if (completedOrEmpty) return confirmed(enrolled, player) != null;
            CharacterProgressionApi.MissionSnapshot committed = enrolled.snapshot();
            // With a carried mission the committed book must be in RECOVERY_REQUIRED and hold an
            // enrollment equal to the proof sent.
            if (committed.status() != CharacterProgressionApi.MissionReadStatus.RECOVERY_REQUIRED
                    || committed.enrollment().filter(proof::equals).isEmpty()) return false;
            PlayerMissionRewardBook book = PlayerMissionRewardBook.restore(
                    committed.book().orElseThrow());
            // The first slot is taken as the reservation; an empty book throws here and the outer
            // catch returns false.
            MissionRewardReceipt reservation = book.slots().get(0);
            values.orElseThrow().validate(book);
            // The live snapshot must still equal the committed one exactly before confirmation is
            // attempted.
            if (!committed.equals(CharacterProgressionApi.missionSnapshot(player.m_20148_()))
                    || !snapshotAttempt.verify(observed)) return false;
            CharacterProgressionApi.MissionResult confirmed = CharacterProgressionApi.mission(
                    player.m_20148_(), new CharacterProgressionApi.ConfirmPreEnrollment(
                            new CharacterProgressionApi.MissionRevisions(committed.ownerRevision(),
                                    book.revision(), reservation.revision()), reservation.key(),
                            observationDigest));
            State recovered = confirmed(confirmed, player);
            MissionRewardReceipt binding = find(recovered, mission.missionUuid());
            // Confirmation may already have committed, so a changed observation locks the receipt
            // instead of only returning false.
            if (!snapshotAttempt.verify(observed)) {
                lock(player, mission.missionUuid());
                return false;
            }
            // Success needs a committed confirmation whose receipt keeps the reserved key, binding
            // and offer, and a pre-enrollment that reports complete.
            return confirmed.code() == CharacterProgressionApi.MissionResultCode.COMMITTED
                    && binding != null && binding.key().equals(reservation.key())
                    && binding.binding().equals(reservation.binding())
                    && binding.offer().equals(reservation.offer())
                    && recovered.snapshot().enrollment().orElseThrow().preEnrollment()
                    .filter(MissionPreEnrollment::complete).isPresent();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Maps each persistence origin to the cutover origin of the same name; the switch expression
     * must cover all four constants.
     */
    private static LegacyRewardCutover.Origin origin(GuardedTraderSavedData owner) {
        return switch (owner.persistenceOrigin()) {
            case GUARDED_NEW -> LegacyRewardCutover.Origin.GUARDED_NEW;
            case DECODED_VALID -> LegacyRewardCutover.Origin.DECODED_VALID;
            case QUARANTINED -> LegacyRewardCutover.Origin.QUARANTINED;
            case UNVERIFIED -> LegacyRewardCutover.Origin.UNVERIFIED;
        };
    }

    /**
     * Builds a one-item stack for a reward id and throws IllegalArgumentException for superseded
     * ids, ids m_135820_ cannot parse, ids the registry lacks, or an empty stack; callers rely on
     * their catch blocks.
     */
    private static ItemStack prototype(String id) {
        if (SurvivalInstinctContentPolicy.isSuperseded(id)) {
            throw new IllegalArgumentException("Unavailable reward item");
        }
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Item item = key == null ? null : BuiltInRegistries.f_257033_.m_6612_(key).orElse(null);
        if (item == null) throw new IllegalArgumentException("Missing reward registry ID");
        ItemStack stack = new ItemStack(item, 1); if (stack.m_41619_()) throw new IllegalArgumentException("Empty reward item");
        return stack;
    }

    /**
     * Returns the snapshot only when the player passes managed both before and after the read and
     * the status is UNENROLLED; otherwise null.
     */
    CharacterProgressionApi.MissionSnapshot unenrolledSnapshot(ServerPlayer player) {
        try {
            if (!managed(player)) return null;
            CharacterProgressionApi.MissionSnapshot value = CharacterProgressionApi.missionSnapshot(player.m_20148_());
            return managed(player) && value.status() == CharacterProgressionApi.MissionReadStatus.UNENROLLED ? value : null;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Rejects a null player or one failing any of the four m_ flag checks, then requires a server
     * that passes m_18695_ and whose m_6846_().m_11259_ lookup by this id returns this exact
     * object.
     */
    private static boolean managed(ServerPlayer player) {
        if (player == null || player.m_213877_() || player.m_9232_() || !player.m_6084_() || player.m_5833_())
            return false;
        MinecraftServer server = player.m_9236_().m_7654_();
        return server != null && server.m_18695_() && server.m_6846_().m_11259_(player.m_20148_()) == player;
    }

    /**
     * Central receipt check used by most operations: the key must name this player and mission,
     * the binding must match the mission, and a LOCKED_UNCERTAIN receipt never matches.
     */
    private static boolean matches(ServerPlayer player, MissionRewardReceipt receipt, TraderMissionSavedData.ActiveMission mission) {
        return managed(player) && receipt != null && player.m_20148_().equals(mission.playerUuid())
                && receipt.key().player().equals(player.m_20148_())
                && receipt.key().mission().equals(mission.missionUuid())
                && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                && MissionRewardSourceBinding.matches(receipt.binding(), mission);
    }

    private static State state(ServerPlayer player) {
        if (!managed(player)) return null;
        return state(CharacterProgressionApi.missionSnapshot(player.m_20148_()), player);
    }

    /**
     * Null unless the player passes managed, the snapshot is READY with a book, and the restored
     * book belongs to this player.
     */
    private static State state(CharacterProgressionApi.MissionSnapshot snapshot, ServerPlayer player) {
        if (!managed(player) || snapshot.status() != CharacterProgressionApi.MissionReadStatus.READY
                || snapshot.book().isEmpty()) return null;
        PlayerMissionRewardBook book = PlayerMissionRewardBook.restore(snapshot.book().orElseThrow());
        return book.player().equals(player.m_20148_()) ? new State(snapshot, book) : null;
    }

    /**
     * UNCHANGED counts like COMMITTED, so repeating an already applied command still yields a
     * usable state; any other code yields null.
     */
    private static State confirmed(CharacterProgressionApi.MissionResult result, ServerPlayer player) {
        return result.code() == CharacterProgressionApi.MissionResultCode.COMMITTED
                || result.code() == CharacterProgressionApi.MissionResultCode.UNCHANGED
                ? state(result.snapshot(), player) : null;
    }

    /**
     * Exactly one receipt must match; zero or duplicates give null, so callers treat both as
     * absent.
     */
    private static MissionRewardReceipt find(State state, UUID mission) {
        if (state == null) return null;
        List<MissionRewardReceipt> matches = state.book().slots().stream()
                .filter(receipt -> receipt.key().mission().equals(mission)).toList();
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /**
     * Sends the owner, book and receipt revisions from one read, with -1 when no receipt is given.
     */
    private static CharacterProgressionApi.MissionRevisions revisions(
            State state, MissionRewardReceipt receipt) {
        return new CharacterProgressionApi.MissionRevisions(
                state.snapshot().ownerRevision(), state.book().revision(),
                receipt == null ? -1L : receipt.revision());
    }

    /**
     * Holds the snapshot and the book restored from it together, so revisions built from one State
     * describe a single read.
     */
    private record State(CharacterProgressionApi.MissionSnapshot snapshot, PlayerMissionRewardBook book) {}
}
