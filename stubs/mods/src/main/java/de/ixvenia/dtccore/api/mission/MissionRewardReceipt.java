// Stand-in for de.ixvenia.dtccore.api.mission.MissionRewardReceipt (outside code that cannot be had here); members as the pack calls them.
// Written from the pack's own copy in de.quavero.settlements.runtime.mission.reward, extended to what the callers use.
package de.ixvenia.dtccore.api.mission;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Immutable mission-reward receipt. */
public final class MissionRewardReceipt {
    public enum Stage { ACCEPTED, REWARD_READY, SELECTED, ABORTED, PROJECTED_CLOSED, LOCKED_UNCERTAIN }
    public enum Eligibility { ELIGIBLE, INELIGIBLE }
    public enum MissionKind {
        FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, CLEAR, CLEAR_AND_FETCH,
        GENERATOR_AND_CLEAR, OPEN_TRADE_ROUTE, BURIED_SUPPLIES
    }
    public enum PhysicalState { NOT_ATTEMPTED, PENDING_CAPACITY, APPLYING, DELIVERED, LOCKED_UNCERTAIN }
    public enum XpState { NOT_RESERVED, RESERVED, APPLIED, AT_CAP, LOCKED_UNCERTAIN }
    public enum Projection { MISSION_HISTORY, LOOT_SEAL, TIER_PROGRESS }

    public record Key(UUID player, UUID epoch, long sequence, UUID mission) {
        public Key {
            Objects.requireNonNull(player);
            Objects.requireNonNull(epoch);
            Objects.requireNonNull(mission);
            // Sequence numbers start at 1.
            if (sequence < 1) throw new IllegalArgumentException("Sequence must be positive");
        }
    }

    public record Binding(
            UUID trader, UUID settlement, UUID poi, MissionKind kind, int tier, int contract,
            long missionRevision, MissionRewardLimits.Bytes sourceMissionDigest
    ) {
        public Binding {
            Objects.requireNonNull(trader);
            Objects.requireNonNull(settlement);
            Objects.requireNonNull(poi);
            Objects.requireNonNull(kind);
            MissionRewardLimits.digest(sourceMissionDigest);
            // Tier must be 1 to 6, the contract must equal 3, and the mission revision must be
            // positive.
            if (tier < 1 || tier > 6 || contract != 3 || missionRevision < 1) {
                throw new IllegalArgumentException("Invalid mission binding");
            }
        }
    }

    public record TierIntent(Eligibility eligibility, int tier, int threshold, long beforeRevision) {
        public TierIntent {
            Objects.requireNonNull(eligibility);
            if (tier < 1 || tier > 6 || threshold < 1 || beforeRevision < 0) {
                throw new IllegalArgumentException("Invalid frozen tier intent");
            }
        }
    }

    public record XpTerms(String profileId, long profileRevision, long baseXp, int bonusPercent) {
        public XpTerms {
            MissionRewardLimits.resourceId(profileId);
            if (profileRevision < 1 || baseXp <= 0 || baseXp > 1_000_000_000L || bonusPercent < 0 || bonusPercent > 50) {
                throw new IllegalArgumentException("Invalid frozen character XP terms");
            }
        }

        public long totalXp() {
            // Integer division truncates the bonus. For example, 1000 base at 25% gives 1250, and
            // 999 at 33% gives 999 + 329 = 1328. The bounds cap the product at 5e10, which fits in
            // a long.
            return baseXp + baseXp * bonusPercent / 100;
        }
    }

    /**
     * A frozen reward offer. baseMoney is the mission's own money reward; money and choiceCount are
     * what the player is finally offered (equal to the base and one choice unless the owner raised
     * them when freezing).
     */
    public record Offer(
            List<String> choices, int baseMoney, String profileId, long profileRevision,
            XpTerms xp, TierIntent tierIntent, int money, int choiceCount
    ) {
        public Offer {
            choices = List.copyOf(choices);
            // An offer requires exactly five distinct choices, so duplicates are rejected.
            if (choices.size() != 5 || new HashSet<>(choices).size() != choices.size()) {
                throw new IllegalArgumentException("Exactly five distinct reward choices required");
            }
            choices.forEach(MissionRewardLimits::resourceId);
            MissionRewardLimits.resourceId(profileId);
            Objects.requireNonNull(xp);
            Objects.requireNonNull(tierIntent);
            if (baseMoney <= 0 || baseMoney > 500 || money < baseMoney || money > 500 || profileRevision < 1
                    || choiceCount < 1 || choiceCount > 2) throw new IllegalArgumentException("Invalid new reward offer");
        }

        public Offer(List<String> choices, int baseMoney, String profileId, long profileRevision,
                     XpTerms xp, TierIntent tierIntent) {
            this(choices, baseMoney, profileId, profileRevision, xp, tierIntent, baseMoney, 1);
        }
    }

    public record FrozenStack(String itemId, MissionRewardLimits.Bytes components) {
        public FrozenStack {
            MissionRewardLimits.resourceId(itemId);
            Objects.requireNonNull(components);
            // A components payload may be at most 65536 bytes.
            if (components.size() > 65536) {
                throw new IllegalArgumentException("Reward components exceed new receipt bound");
            }
        }
    }

    public record Payload(Key key, Binding binding, Offer offer, int choice, FrozenStack item, FrozenStack currency,
                          int extraChoice, FrozenStack extraItem) {
        public Payload {
            Objects.requireNonNull(key);
            Objects.requireNonNull(binding);
            Objects.requireNonNull(offer);
            Objects.requireNonNull(item);
            Objects.requireNonNull(currency);
            // The choice index must point at the item actually frozen, the currency stack must be
            // the dollars item, and the binding tier must equal the offer's tier intent.
            if (choice < 0 || choice >= offer.choices().size() || !offer.choices().get(choice).equals(item.itemId())
                    || !"b7_core:dollars".equals(currency.itemId())
                    || binding.tier() != offer.tierIntent().tier()) {
                throw new IllegalArgumentException("Selected payload differs from frozen offer");
            }
            // One choice: no extra. Two choices: a second, different index with its own frozen item.
            boolean extraValid = offer.choiceCount() == 1
                    ? extraChoice == -1 && extraItem == null
                    : extraChoice >= 0 && extraChoice < offer.choices().size() && extraChoice != choice
                    && extraItem != null && offer.choices().get(extraChoice).equals(extraItem.itemId());
            if (!extraValid) throw new IllegalArgumentException("Extra reward choice differs from frozen offer");
        }

        public Payload(Key key, Binding binding, Offer offer, int choice, FrozenStack item, FrozenStack currency) {
            this(key, binding, offer, choice, item, currency, -1, null);
        }

        /**
         * The field order, the length prefixes and the V1 tag define the digest. Reordering or
         * adding a field changes every digest and breaks proofs checked against receipts that
         * already exist.
         */
        public MissionRewardLimits.Bytes digest() {
            return MissionRewardLimits.sha256(stream -> {
                MissionRewardLimits.text(stream, "DTC_MISSION_REWARD_PAYLOAD_V1");
                MissionRewardLimits.uuid(stream, key.player());
                MissionRewardLimits.uuid(stream, key.epoch());
                stream.writeLong(key.sequence());
                MissionRewardLimits.uuid(stream, key.mission());
                MissionRewardLimits.uuid(stream, binding.trader());
                MissionRewardLimits.uuid(stream, binding.settlement());
                MissionRewardLimits.uuid(stream, binding.poi());
                MissionRewardLimits.text(stream, binding.kind().name());
                stream.writeInt(binding.tier());
                stream.writeInt(binding.contract());
                stream.writeLong(binding.missionRevision());
                MissionRewardLimits.bytes(stream, binding.sourceMissionDigest());
                // The choice count is written before the choices so the encoding stays
                // unambiguous.
                stream.writeInt(offer.choices().size());
                for (String choice : offer.choices()) MissionRewardLimits.text(stream, choice);
                stream.writeInt(offer.baseMoney());
                stream.writeInt(offer.money());
                stream.writeInt(offer.choiceCount());
                MissionRewardLimits.text(stream, offer.profileId());
                stream.writeLong(offer.profileRevision());
                MissionRewardReceipt.XpTerms xp = offer.xp();
                MissionRewardLimits.text(stream, xp.profileId());
                stream.writeLong(xp.profileRevision());
                stream.writeLong(xp.baseXp());
                stream.writeInt(xp.bonusPercent());
                MissionRewardReceipt.TierIntent intent = offer.tierIntent();
                MissionRewardLimits.text(stream, intent.eligibility().name());
                stream.writeInt(intent.tier());
                stream.writeInt(intent.threshold());
                stream.writeLong(intent.beforeRevision());
                stream.writeInt(choice);
                stream.writeInt(1);
                MissionRewardLimits.text(stream, item.itemId());
                MissionRewardLimits.bytes(stream, item.components());
                MissionRewardLimits.text(stream, currency.itemId());
                MissionRewardLimits.bytes(stream, currency.components());
                stream.writeInt(extraChoice);
                if (extraItem != null) {
                    MissionRewardLimits.text(stream, extraItem.itemId());
                    MissionRewardLimits.bytes(stream, extraItem.components());
                }
            });
        }
    }

    public record XpCompletion(
            Key key, MissionRewardLimits.Bytes payloadDigest, long beforeRevision, long afterRevision,
            XpState outcome, long acceptedXp
    ) {
        public XpCompletion {
            Objects.requireNonNull(key);
            MissionRewardLimits.digest(payloadDigest);
            // afterRevision must be exactly beforeRevision + 1, and Long.MAX_VALUE is rejected so
            // that sum cannot overflow. AT_CAP must carry zero XP and APPLIED a positive amount.
            if (beforeRevision < 0 || beforeRevision == Long.MAX_VALUE || afterRevision != beforeRevision + 1
                    || (outcome != XpState.APPLIED && outcome != XpState.AT_CAP)
                    || (outcome == XpState.AT_CAP && acceptedXp != 0)
                    || (outcome != XpState.AT_CAP && acceptedXp <= 0)) {
                throw new IllegalArgumentException("Invalid explicit mission XP completion");
            }
        }
    }

    public record ProjectionCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, Projection projection, long revision) {
        public ProjectionCompletion {
            Objects.requireNonNull(key);
            MissionRewardLimits.digest(payloadDigest);
            Objects.requireNonNull(projection);
            if (revision < 0) throw new IllegalArgumentException("Negative projection revision");
        }
    }

    private final Key key;
    private final Binding binding;
    private final long revision;
    private final Stage stage;
    private final Offer offer;
    private final Payload payload;
    private final XpState xp;
    private final long reservedOwnerRevision;
    private final XpCompletion xpCompletion;
    private final PhysicalState physical;
    private final MissionPhysicalProgress physicalProgress;
    private final Map<Projection, ProjectionCompletion> projections;

    private MissionRewardReceipt(
            Key key, Binding binding, long revision, Stage stage, Offer offer, Payload payload, XpState xp,
            long reservedOwnerRevision, XpCompletion xpCompletion, PhysicalState physical,
            Map<Projection, ProjectionCompletion> projections, MissionPhysicalProgress physicalProgress
    ) {
        this.key = key; this.binding = binding; this.revision = revision; this.stage = stage;
        this.offer = offer; this.payload = payload; this.xp = xp; this.reservedOwnerRevision = reservedOwnerRevision;
        // Map.copyOf stores an unmodifiable copy and rejects null keys or values.
        this.xpCompletion = xpCompletion; this.physical = physical; this.projections = Map.copyOf(projections);
        this.physicalProgress = physicalProgress;
    }

    static MissionRewardReceipt accepted(Key key, Binding binding) {
        // A new receipt starts at revision 0 with no offer or payload. An owner revision of -1
        // means no XP reservation.
        return new MissionRewardReceipt(Objects.requireNonNull(key), Objects.requireNonNull(binding),
                0, Stage.ACCEPTED, null, null, XpState.NOT_RESERVED, -1, null, PhysicalState.NOT_ATTEMPTED,
                Map.of(), null);
    }

    public Key key() { return key; }
    public Binding binding() { return binding; }
    public long revision() { return revision; }
    public Stage stage() { return stage; }
    public Optional<Offer> offer() { return Optional.ofNullable(offer); }
    public Optional<Payload> payload() { return Optional.ofNullable(payload); }
    public XpState xpState() { return xp; }
    public Optional<XpCompletion> xpCompletion() { return Optional.ofNullable(xpCompletion); }
    public PhysicalState physicalState() { return physical; }
    public Optional<MissionPhysicalProgress> physicalProgress() { return Optional.ofNullable(physicalProgress); }
    public Map<Projection, ProjectionCompletion> projections() { return projections; }
    /**
     * LOCKED_UNCERTAIN is not terminal. It can still be inspected, but most transitions reject it
     * by stage.
     */
    public boolean terminal() { return stage == Stage.ABORTED || stage == Stage.PROJECTED_CLOSED; }

    MissionRewardReceipt ready(long expectedRevision, Offer newOffer) {
        requireRevision(expectedRevision); Objects.requireNonNull(newOffer);
        if (offer != null) {
            // Replaying the identical offer is a no-op. A different offer, or any offer once the
            // receipt is aborted or locked uncertain, is a conflict.
            if (offer.equals(newOffer) && stage != Stage.ABORTED && stage != Stage.LOCKED_UNCERTAIN) return this;
            throw new IllegalStateException("Reward offer conflict");
        }
        requireStage(Stage.ACCEPTED);
        if (newOffer.tierIntent().tier() != binding.tier()) throw new IllegalArgumentException("Tier intent mismatch");
        return next(Stage.REWARD_READY, newOffer, null, xp, -1, null, physical, projections);
    }

    MissionRewardReceipt select(long expectedRevision, int index, FrozenStack item, FrozenStack currency) {
        return select(expectedRevision, index, item, currency, -1, null);
    }

    MissionRewardReceipt select(long expectedRevision, int index, FrozenStack item, FrozenStack currency,
                                int extra, FrozenStack extraItem) {
        requireRevision(expectedRevision); if (offer == null) throw new IllegalStateException("Reward is not ready");
        Payload selected = new Payload(key, binding, offer, index, item, currency, extra, extraItem);
        if (payload != null) {
            // Replaying the identical selection returns this unchanged. Any other selection, or
            // any selection while locked uncertain, is rejected.
            if (payload.equals(selected) && stage != Stage.LOCKED_UNCERTAIN) return this;
            throw new IllegalStateException("Reward selection conflict");
        }
        requireStage(Stage.REWARD_READY);
        // Physical progress is first created at selection, seeded with the offer's money amount.
        return next(Stage.SELECTED, offer, selected, xp, -1, null, physical, projections,
                MissionPhysicalProgress.initial(offer.money(), extraItem != null));
    }

    MissionRewardReceipt abort(long expectedRevision) {
        // Abort is only allowed before a selection exists, and repeating it is a no-op.
        requireRevision(expectedRevision); if (stage == Stage.ABORTED) return this;
        if (stage != Stage.ACCEPTED && stage != Stage.REWARD_READY) throw new IllegalStateException("Selected reward cannot be discarded");
        return next(Stage.ABORTED, offer, null, xp, -1, null, physical, projections);
    }

    MissionRewardReceipt reserveXp(long expectedRevision, long ownerRevision) {
        requireRevision(expectedRevision); requireStage(Stage.SELECTED);
        if (ownerRevision < 0 || ownerRevision == Long.MAX_VALUE) throw new IllegalArgumentException("Owner revision exhausted");
        if (xp == XpState.NOT_RESERVED) return next(stage, offer, payload, XpState.RESERVED, ownerRevision, null, physical, projections);
        // A repeat call with the same owner revision is a no-op, even after XP has been applied. A
        // different owner revision is never accepted once reserved.
        if (reservedOwnerRevision == ownerRevision) return this;
        throw new IllegalStateException("Cannot rebase mission XP reservation");
    }

    MissionRewardReceipt recordXp(long expectedRevision, XpCompletion completion) {
        requireRevision(expectedRevision); requireStage(Stage.SELECTED); Objects.requireNonNull(completion);
        if (xpCompletion != null) {
            if (xpCompletion.equals(completion)) return this;
            throw new IllegalStateException("Mission XP completion conflict");
        }
        // The completion must match the reservation made earlier: same key, same payload digest,
        // same owner revision, and no more XP than the frozen terms allow.
        if (xp != XpState.RESERVED || !completion.key().equals(key) || !completion.payloadDigest().equals(payload.digest())
                || completion.beforeRevision() != reservedOwnerRevision || completion.acceptedXp() > offer.xp().totalXp()) {
            throw new IllegalStateException("Mission XP completion does not match reservation");
        }
        return next(stage, offer, payload, completion.outcome(), reservedOwnerRevision, completion, physical, projections);
    }

    MissionRewardReceipt pendingCapacity(long expectedRevision) {
        requireRevision(expectedRevision); requirePaidXp();
        // Repeating the call while already pending capacity returns this.
        if (physical == PhysicalState.PENDING_CAPACITY) return this;
        if (physical != PhysicalState.NOT_ATTEMPTED) throw new IllegalStateException("Cannot reset physical receipt");
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion, PhysicalState.PENDING_CAPACITY, projections);
    }

    MissionRewardReceipt beginPhysical(long expectedRevision) {
        requireRevision(expectedRevision);
        requirePaidXp();
        // Currency is paid first while any remains, then the selected item.
        return beginPhysical(expectedRevision, physicalProgress.remaining(MissionPhysicalProgress.Channel.CURRENCY) > 0
                ? MissionPhysicalProgress.Channel.CURRENCY : MissionPhysicalProgress.Channel.SELECTED_ITEM);
    }

    MissionRewardReceipt beginPhysical(long expectedRevision, MissionPhysicalProgress.Channel channel) {
        requireRevision(expectedRevision); requirePaidXp();
        // A new attempt may start only from a clean or capacity-pending state. Uncertain or
        // delivered states cannot be retried here.
        if (physical != PhysicalState.NOT_ATTEMPTED && physical != PhysicalState.PENDING_CAPACITY) {
            throw new IllegalStateException("Physical payment already attempted");
        }
        // The attempt is stamped with the revision this receipt will carry once next() returns, so
        // the attempt and the new receipt share one revision number.
        MissionPhysicalProgress attempt = physicalProgress.begin(key, payload.digest(),
                MissionRewardLimits.nextRevision(revision), channel);
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion, PhysicalState.APPLYING,
                projections, attempt);
    }

    MissionRewardReceipt recordPhysical(long expectedRevision, MissionPhysicalProgress.Completion completion) {
        requireRevision(expectedRevision); requirePaidXp();
        MissionPhysicalProgress advanced = physicalProgress.complete(completion);
        // A progress object returned unchanged is treated as a replayed completion, so the receipt
        // comes back as is without checking APPLYING. This test must stay before the in-flight
        // check, or a retry after the state has moved on would throw.
        if (advanced == physicalProgress) return this;
        if (physical != PhysicalState.APPLYING) throw new IllegalStateException("No physical attempt in flight");
        // A partial completion returns to PENDING_CAPACITY so a later beginPhysical can resume
        // with the remaining quantity.
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion,
                advanced.complete() ? PhysicalState.DELIVERED : PhysicalState.PENDING_CAPACITY,
                projections, advanced);
    }

    MissionRewardReceipt delivered(long expectedRevision, Key source, MissionRewardLimits.Bytes digest) {
        requireRevision(expectedRevision); requirePaidXp(); requirePayloadProof(source, digest);
        // Nothing changes here. The call only confirms, against the payload proof, that both
        // channels are fully delivered.
        if (physical == PhysicalState.DELIVERED && physicalProgress.complete()) return this;
        throw new IllegalStateException("Both measured channel quantities are required");
    }

    MissionRewardReceipt lockUncertain(long expectedRevision) {
        requireRevision(expectedRevision);
        if (stage == Stage.LOCKED_UNCERTAIN) return this;
        if (terminal()) throw new IllegalStateException("Cannot reopen terminal receipt");
        // Only outcomes still in flight are marked uncertain: a RESERVED XP state and an APPLYING
        // physical state. Applied, capped, delivered or pending states are kept, since their
        // results are already recorded.
        return next(Stage.LOCKED_UNCERTAIN, offer, payload, xp == XpState.RESERVED ? XpState.LOCKED_UNCERTAIN : xp,
                reservedOwnerRevision, xpCompletion, physical == PhysicalState.APPLYING
                        ? PhysicalState.LOCKED_UNCERTAIN : physical, projections);
    }

    MissionRewardReceipt project(long expectedRevision, ProjectionCompletion completion) {
        requireRevision(expectedRevision); requirePaidXp(); Objects.requireNonNull(completion);
        requirePayloadProof(completion.key(), completion.payloadDigest());
        if (physical != PhysicalState.DELIVERED) throw new IllegalStateException("Physical receipt incomplete");
        ProjectionCompletion prior = projections.get(completion.projection());
        if (prior != null) {
            if (prior.equals(completion)) return this;
            throw new IllegalStateException("Projection receipt conflict");
        }
        EnumMap<Projection, ProjectionCompletion> changed = new EnumMap<>(Projection.class);
        changed.putAll(projections); changed.put(completion.projection(), completion);
        // The receipt closes only once every Projection value has a recorded completion. Until
        // then the stage stays SELECTED.
        return next(changed.size() == Projection.values().length ? Stage.PROJECTED_CLOSED : stage,
                offer, payload, xp, reservedOwnerRevision, xpCompletion, physical, changed);
    }

    /**
     * Every mutation requires the caller to supply the revision it last saw.
     */
    private void requireRevision(long expected) { MissionRewardLimits.expectedRevision(revision, expected); }
    private void requireStage(Stage expected) { if (stage != expected) throw new IllegalStateException("Receipt stage is " + stage); }
    /**
     * XP must be settled, either applied or at cap, before any physical or projection step. All of
     * these steps also require the SELECTED stage.
     */
    private void requirePaidXp() {
        requireStage(Stage.SELECTED);
        if (xpCompletion == null || (xp != XpState.APPLIED && xp != XpState.AT_CAP)) {
            throw new IllegalStateException("Explicit terminal mission XP receipt required");
        }
    }
    private void requirePayloadProof(Key source, MissionRewardLimits.Bytes digest) {
        // The supplied digest is validated first, then compared with the digest recomputed from
        // the frozen payload.
        if (!key.equals(source) || !payload.digest().equals(MissionRewardLimits.digest(digest))) {
            throw new IllegalStateException("Wrong receipt proof");
        }
    }
    private MissionRewardReceipt next(Stage newStage, Offer offer, Payload payload, XpState xp, long reservedRevision,
                                      XpCompletion completion, PhysicalState physical,
                                      Map<Projection, ProjectionCompletion> projections) {
        return next(newStage, offer, payload, xp, reservedRevision, completion, physical, projections, physicalProgress);
    }

    private MissionRewardReceipt next(Stage newStage, Offer offer, Payload payload, XpState xp, long reservedRevision,
                                      XpCompletion completion, PhysicalState physical,
                                      Map<Projection, ProjectionCompletion> projections,
                                      MissionPhysicalProgress physicalProgress) {
        // Every real transition bumps the revision. Idempotent replays return this and leave the
        // revision unchanged.
        return new MissionRewardReceipt(key, binding, MissionRewardLimits.nextRevision(revision), newStage,
                offer, payload, xp, reservedRevision, completion, physical, projections, physicalProgress);
    }
}
