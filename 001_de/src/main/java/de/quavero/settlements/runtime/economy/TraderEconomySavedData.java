/*
 * Persists trader economy state for a server: tier, tier progress and pending money per player,
 * plus bought, sold and daily-basic counters keyed by player, trader, period and variant, along
 * with stock periods and a journal of pending money deliveries. Every public operation is
 * synchronized and starts with requireUsable, and operations that change state call m_77762_
 * afterwards. The codec turns the state into JSON through encode and back through decode. Decode
 * tries the current journal format and then two older formats, and if none parses it keeps the raw
 * text in a quarantined instance.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public final class TraderEconomySavedData
        extends GuardedTraderSavedData {
    @Override
    protected Codec<?> codec() {
        return CODEC;
    }
    /**
     * Layered on the payload codec: the stored value is a JSON string, possibly chunked, and this
     * maps it to and from an instance through decode and encode.
     */
    private static final Codec<TraderEconomySavedData> CODEC = TraderEconomyPayloadCodec
            .JSON
            .xmap(TraderEconomySavedData::decode, TraderEconomySavedData::encode);

    public static final Port211.SavedType<TraderEconomySavedData> TYPE =
            new Port211.SavedType<>(
                    DtcSettlements.id("trader_economy"),
                    TraderSavedDataAccess::rejectDefaultFactory,
                    CODEC
            );

    /**
     * Holds only players whose state has been written; readers fall back to PlayerState.initial
     * for absent ones.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();
    /**
     * Purchase counts per stock epoch and variant. A key is removed rather than set to zero when a
     * rollback empties it, and keys more than two epochs old are pruned on each recorded purchase.
     */
    private final Map<LedgerKey, Integer> bought = new HashMap<>();
    private final Map<LedgerKey, Integer> sold = new HashMap<>();
    /**
     * Daily-basic counts per world day, capped at 8 per key by recordPurchase and dailyRemaining.
     */
    private final Map<DailyKey, Integer> dailyBasics = new HashMap<>();
    private final TraderStockPeriods stockPeriods;
    private final LegacyPendingDeliveries pendingDeliveries;

    /**
     * The no-argument, permit and quarantine constructors start with empty stock periods and an
     * empty money delivery journal; only the persistence constructors load stored content.
     */
    public TraderEconomySavedData() {
        stockPeriods = new TraderStockPeriods(List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY, List.of());
    }

    private TraderEconomySavedData(TraderSavedDataAccess.NewDataPermit permit) {
        super(permit);
        stockPeriods = new TraderStockPeriods(List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY, List.of());
    }

    /**
     * Passes the raw payload and the cause to the base class; encode returns preservedQuarantine()
     * for a quarantined origin, so the text is written back unchanged.
     */
    private TraderEconomySavedData(String preservedPayload, RuntimeException cause) {
        super(preservedPayload, cause);
        stockPeriods = new TraderStockPeriods(List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY, List.of());
    }

    private TraderEconomySavedData(Persistence persistence) {
        this(persistence, List.of());
    }

    /**
     * Any IllegalArgumentException thrown here, whether from a duplicate player, an invalid ledger
     * entry or a PlayerState out of range, propagates into decode, which then tries the next older
     * format.
     */
    private TraderEconomySavedData(Persistence persistence,
                                   List<LegacyPendingDeliveries.Receipt> pending) {
        super(Origin.DECODED_VALID);
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY, pending);
        stockPeriods = new TraderStockPeriods(persistence.stockPeriods());
        safe(persistence.players()).forEach(state -> {
            if (players.putIfAbsent(state.playerUuid(), state) != null) {
                throw new IllegalArgumentException("duplicate player ledger");
            }
        });
        safe(persistence.bought()).forEach(value -> putUnique(bought, value.key(), value.quantity()));
        safe(persistence.sold()).forEach(value -> putUnique(sold, value.key(), value.quantity()));
        safe(persistence.dailyBasics()).forEach(value -> putUnique(dailyBasics, value.key(), value.quantity()));
    }

    public static TraderEconomySavedData get(MinecraftServer server) {
        return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderEconomySavedData::new);
    }

    /**
     * Delegates the choice to stockPeriods and compares the period before and after by reference,
     * so m_77762_ is called only when select returns a different object than current.
     */
    synchronized TraderStockPeriods.Period stockPeriod(UUID player,
                                                       UUID trader,
                                                       UUID session,
                                                       long epoch,
                                                       BooleanSupplier survivalMode,
                                                       Supplier<Optional<CharacterSkillRanks.Snapshot>> skills,
                                                       IntFunction<List<TraderStockPeriods.Tier>> trust) {
        requireUsable();
        TraderStockPeriods.Key key = new TraderStockPeriods.Key(player, trader);
        TraderStockPeriods.Period before = stockPeriods.current(key);
        TraderStockPeriods.Period after = stockPeriods.select(
                key,
                session,
                epoch,
                survivalMode,
                skills,
                trust
        );
        if (before != after) {
            m_77762_();
        }
        return after;
    }

    /**
     * The initial state returned for an unknown player is not stored, so reading never adds
     * entries.
     */
    public synchronized PlayerState player(UUID player) {
        requireUsable();
        return players.getOrDefault(player, PlayerState.initial(player));
    }

    public synchronized int tier(UUID player) {
        requireUsable();
        return player(player).tier();
    }

    /**
     * A missing key counts as zero bought units, which are checked against the quota the caller
     * supplies.
     */
    public synchronized int remaining(UUID player, UUID trader, long epoch,
                                      String variantId, int committedQuota) {
        requireUsable();
        LedgerKey key = new LedgerKey(player, trader, epoch, variantId);
        return TraderLedgerRules.remaining(
                bought.getOrDefault(key, 0), committedQuota);
    }

    public synchronized int dailyRemaining(UUID player, UUID trader, long day, String variantId) {
        requireUsable();
        DailyKey key = new DailyKey(player, trader, day, variantId);
        // Daily basics use a fixed quota of 8 per player, trader, day and variant.
        return TraderLedgerRules.remaining(dailyBasics.getOrDefault(key, 0), 8);
    }

    public synchronized boolean recordPurchase(UUID player,
                                               UUID trader,
                                               long epoch,
                                               long day,
                                               String variantId,
                                               int count,
                                               int committedQuota,
                                               boolean dailyBasic) {
        requireUsable();
        LedgerKey tradeKey = new LedgerKey(player, trader, epoch, variantId);
        // A negative result from nextWithinQuota is treated as passing the quota, and the purchase
        // is refused before anything is written.
        int tradeCount = TraderLedgerRules.nextWithinQuota(
                bought.getOrDefault(tradeKey, 0), count, committedQuota);
        if (tradeCount < 0) {
            return false;
        }

        DailyKey dailyKey = new DailyKey(player, trader, day, variantId);
        int currentDaily = dailyBasics.getOrDefault(dailyKey, 0);
        // Both new counts are worked out before either map is written, so a refusal on the daily
        // quota also leaves the trade counter unchanged.
        int dailyCount = dailyBasic
                ? TraderLedgerRules.nextWithinQuota(currentDaily, count, 8)
                : 0;
        if (dailyCount < 0) {
            return false;
        }

        if (dailyBasic) {
            dailyBasics.put(dailyKey, dailyCount);
        }
        bought.put(tradeKey, tradeCount);
        // Pruning keeps a window around the current purchase. For example, with epoch 10 and day
        // 5, bought and sold keys with epoch 8 or later survive, and daily keys with day 3 or
        // later survive.
        prune(epoch, day);
        m_77762_();
        return true;
    }

    public synchronized void rollbackPurchase(UUID player,
                                              UUID trader,
                                              long epoch,
                                              long day,
                                              String variantId,
                                              int count,
                                              boolean dailyBasic) {
        requireUsable();
        if (count <= 0) {
            throw new IllegalArgumentException("rollback quantity must be positive");
        }

        // Both subtractions are computed before either map changes, and putOrRemove then drops any
        // counter that reaches zero.
        LedgerKey tradeKey = new LedgerKey(player, trader, epoch, variantId);
        DailyKey dailyKey = new DailyKey(player, trader, day, variantId);
        int nextTradeCount = TraderLedgerRules.subtractKnown(
                bought.getOrDefault(tradeKey, 0), count);
        int nextDailyCount = dailyBasic
                ? TraderLedgerRules.subtractKnown(
                        dailyBasics.getOrDefault(dailyKey, 0), count)
                : 0;

        putOrRemove(bought, tradeKey, nextTradeCount);
        if (dailyBasic) {
            putOrRemove(dailyBasics, dailyKey, nextDailyCount);
        }
        m_77762_();
    }

    /**
     * Sales use their own counter under the same quota rule as purchases, but they neither prune
     * nor touch daily basics.
     */
    public synchronized boolean recordSale(UUID player, UUID trader, long epoch, String variantId,
                                           int count, int committedQuota) {
        requireUsable();
        LedgerKey key = new LedgerKey(player, trader, epoch, variantId);
        int next = TraderLedgerRules.nextWithinQuota(
                sold.getOrDefault(key, 0), count, committedQuota);
        if (next < 0) {
            return false;
        }
        sold.put(key, next);
        m_77762_();
        return true;
    }

    public synchronized void rollbackSale(UUID player,
                                          UUID trader,
                                          long epoch,
                                          String variantId,
                                          int count) {
        requireUsable();
        if (count <= 0) {
            throw new IllegalArgumentException("rollback quantity must be positive");
        }
        LedgerKey key = new LedgerKey(player, trader, epoch, variantId);
        putOrRemove(sold, key, TraderLedgerRules.subtractKnown(
                sold.getOrDefault(key, 0), count));
        m_77762_();
    }

    /**
     * An amount of zero returns without calling m_77762_. Otherwise the player entry is created or
     * replaced with the summed pending amount.
     */
    public synchronized void addPendingMoney(UUID player, int amount) {
        requireUsable();
        if (amount < 0) {
            throw new IllegalArgumentException("negative pending amount");
        }
        if (amount == 0) {
            return;
        }
        PlayerState state = player(player);
        players.put(player, state.withPendingMoney(
                TraderLedgerRules.addPending(state.pendingMoney(), amount)));
        m_77762_();
    }

    public synchronized int pendingMoney(UUID player) {
        requireUsable();
        return player(player).pendingMoney();
    }

    /**
     * Direct clearing is blocked while the journal tracks the player, so tracked money can only be
     * settled through beginPendingMoney and completePendingMoney.
     */
    public synchronized void clearPendingMoney(UUID player, int delivered) {
        requireUsable();
        if (delivered < 0) {
            throw new IllegalArgumentException("negative delivered amount");
        }
        if (delivered == 0) {
            return;
        }
        if (pendingDeliveries.tracked(player)) {
            throw new IllegalStateException("Tracked pending money requires measured journal completion");
        }
        PlayerState state = player(player);
        players.put(player, state.withPendingMoney(
                TraderLedgerRules.subtractKnown(state.pendingMoney(), delivered)));
        m_77762_();
    }

    /**
     * Returns null when nothing is pending, and also passes on a null from the journal. The digest
     * of player and amount ties the attempt to the exact pending sum at this moment.
     */
    public synchronized LegacyPendingDeliveries.Attempt beginPendingMoney(UUID player,
                                                                          LegacyRewardCutover.Descriptor descriptor) {
        requireUsable();
        int pending = pendingMoney(player);
        if (pending == 0) {
            return null;
        }
        var attempt = pendingDeliveries.begin(player, descriptor,
                LegacyPendingDeliveries.moneyDigest(player, pending), "b7_core:dollars", 0, pending);
        if (attempt != null) {
            m_77762_();
        }
        return attempt;
    }

    /**
     * True only while the journal still owns the attempt and the player's pending money still
     * matches, by amount and by digest, what the attempt was started with.
     */
    public synchronized boolean currentPendingMoney(LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        return pendingDeliveries.owns(attempt)
                && pendingMoney(attempt.receipt().player()) == attempt.receipt().requested()
                && LegacyPendingDeliveries.moneyDigest(attempt.receipt().player(),
                pendingMoney(attempt.receipt().player())).equals(attempt.receipt().currentDigest());
    }

    /**
     * Checks run in order: ownership, then whether pending money is unchanged since begin, then
     * the quantities, then the journal, and only then is the stored state replaced.
     */
    public synchronized boolean completePendingMoney(LegacyPendingDeliveries.Attempt attempt,
                                                     int granted,
                                                     int remaining) {
        requireUsable();
        if (!pendingDeliveries.owns(attempt)) {
            return false;
        }
        UUID player = attempt.receipt().player();
        PlayerState state = player(player);
        String before = LegacyPendingDeliveries.moneyDigest(player, state.pendingMoney());
        if (!before.equals(attempt.receipt().currentDigest())
                || state.pendingMoney() != attempt.receipt().requested()) {
            // Pending money has moved since the attempt began, so the attempt is put on hold
            // instead of being completed.
            holdPendingMoney(attempt);
            return false;
        }
        // The sum is taken in long so large values cannot wrap; granted = remaining =
        // Integer.MAX_VALUE would give -2 in int. With 100 pending, granted 60 and remaining 40
        // pass this check and leave 40 pending.
        if (granted < 0 || remaining < 0 || (long) granted + remaining != state.pendingMoney()) {
            throw new IllegalArgumentException("Unconfirmed pending money quantity");
        }
        // Built before the journal call, but the map is written only if the journal accepts the
        // completion, so a refused completion leaves the pending sum as it was.
        PlayerState replacement = state.withPendingMoney(remaining);
        if (!pendingDeliveries.complete(attempt, before,
                LegacyPendingDeliveries.moneyDigest(player, remaining), granted, remaining)) {
            return false;
        }
        players.put(player, replacement);
        m_77762_();
        return true;
    }

    public synchronized void holdPendingMoney(LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (pendingDeliveries.hold(attempt)) {
            m_77762_();
        }
    }

    /**
     * Always stores the new tier and progress, and reports the progress required for the resulting
     * tier.
     */
    public synchronized TierResult addTierProgress(UUID player, int amount) {
        requireUsable();
        PlayerState before = player(player);
        TraderLedgerRules.TierProgress after = TraderLedgerRules
                .addTierProgress(before.tier(), before.tierProgress(), amount);
        players.put(player, before.withTier(after.tier(), after.progress()));
        m_77762_();
        return new TierResult(
                after.tier(),
                after.progress(),
                requiredProgress(after.tier())
        );
    }

    public static int requiredProgress(int currentTier) {
        return TraderLedgerRules.requiredProgress(currentTier);
    }

    /**
     * Removes keys more than two periods behind the given epoch or day, with the subtraction done
     * in long.
     */
    private void prune(long epoch, long day) {
        bought.keySet().removeIf(key -> key.stockEpoch() < epoch - 2L);
        sold.keySet().removeIf(key -> key.stockEpoch() < epoch - 2L);
        dailyBasics.keySet().removeIf(key -> key.worldDay() < day - 2L);
    }

    /**
     * Keeps absent and zero counters equivalent: a count of zero or less removes the key, which
     * matches the getOrDefault(..., 0) reads.
     */
    private static <K> void putOrRemove(Map<K, Integer> values,
                                        K key,
                                        int count) {
        if (count > 0) values.put(key, count);
        else values.remove(key);
    }

    /**
     * A quarantined instance returns its preserved payload before requireUsable runs, so data that
     * never parsed is written back exactly as it was read.
     */
    String encode() {
        if (persistenceOrigin() == Origin.QUARANTINED) {
            return preservedQuarantine();
        }
        requireUsable();
        // Players are sorted by UUID and ledger entries by key text, so the same state always
        // gives the same JSON.
        Persistence base = new Persistence(
                players.values().stream()
                        .sorted(Comparator.comparing(PlayerState::playerUuid))
                        .toList(),
                entries(bought),
                entries(sold),
                dailyEntries(dailyBasics),
                stockPeriods.entries()
        );
        List<LegacyPendingDeliveries.Receipt> pending = pendingDeliveries.entries();
        // The journal shape is written only while deliveries are pending; otherwise the shape
        // without that field is written.
        return DtcJson.toJson(pending.isEmpty() ? base : new JournalPersistence(
                base.players(), base.bought(), base.sold(), base.dailyBasics(),
                base.stockPeriods(), pending));
    }

    /**
     * Tries formats from newest to oldest: first with the journal, then with stock periods, then
     * the legacy shape, which loads with no stock periods.
     */
    static TraderEconomySavedData decode(String json) {
        try {
            JournalPersistence saved = TraderSavedDataJson.decode(json, JournalPersistence.class, false);
            return new TraderEconomySavedData(new Persistence(saved.players(), saved.bought(),
                    saved.sold(), saved.dailyBasics(), saved.stockPeriods()), saved.pendingDeliveries());
        } catch (RuntimeException current) {
            try {
                return new TraderEconomySavedData(TraderSavedDataJson.decode(
                        json, Persistence.class, false));
            } catch (RuntimeException previous) {
                try {
                    LegacyPersistence saved = TraderSavedDataJson.decode(
                            json, LegacyPersistence.class, false);
                    return new TraderEconomySavedData(new Persistence(saved.players(),
                            saved.bought(), saved.sold(), saved.dailyBasics(), List.of()));
                } catch (RuntimeException ancestor) {
                    // When every format fails, the last exception carries the other two as
                    // suppressed, and the text is kept in a quarantined instance instead of being
                    // thrown.
                    ancestor.addSuppressed(previous);
                    ancestor.addSuppressed(current);
                    return new TraderEconomySavedData(json, ancestor);
                }
            }
        }
    }

    /**
     * Rejects a null key, a negative count, or a key that has already been loaded.
     */
    private static <K> void putUnique(Map<K, Integer> values, K key, int count) {
        if (key == null || count < 0 || values.putIfAbsent(key, count) != null) {
            throw new IllegalArgumentException(
                    "invalid or duplicate persisted ledger entry");
        }
    }

    /**
     * A record's toString covers every key component, so sorting on it gives a full and repeatable
     * order.
     */
    private static List<LedgerValue> entries(Map<LedgerKey, Integer> values) {
        List<LedgerValue> result = new ArrayList<>();
        values.forEach((key, count) ->
                result.add(new LedgerValue(key, count)));
        result.sort(Comparator.comparing(value -> value.key().toString()));
        return List.copyOf(result);
    }

    private static List<DailyValue> dailyEntries(Map<DailyKey, Integer> values) {
        List<DailyValue> result = new ArrayList<>();
        values.forEach((key, count) ->
                result.add(new DailyValue(key, count)));
        result.sort(Comparator.comparing(value -> value.key().toString()));
        return List.copyOf(result);
    }

    /**
     * Treats a missing (null) list as empty when loading.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    public record PlayerState(
            UUID playerUuid,
            int tier,
            int tierProgress,
            int pendingMoney
    ) {
        /**
         * Tier must be 1 to 6, and progress and pending money must not be negative. Because the
         * with methods build new records, an out-of-range update throws here.
         */
        public PlayerState {
            if (tier < 1 || tier > 6 || tierProgress < 0 || pendingMoney < 0) {
                throw new IllegalArgumentException("invalid player economy state");
            }
        }

        static PlayerState initial(UUID player) {
            return new PlayerState(player, 1, 0, 0);
        }

        PlayerState withPendingMoney(int amount) {
            return new PlayerState(
                    playerUuid,
                    tier,
                    tierProgress,
                    amount
            );
        }

        PlayerState withTier(int nextTier, int progress) {
            return new PlayerState(
                    playerUuid,
                    nextTier,
                    progress,
                    pendingMoney
            );
        }
    }

    public record TierResult(
            int tier,
            int progress,
            int required
    ) {
    }

    /**
     * itemId holds the variant id that callers pass in.
     */
    private record LedgerKey(UUID playerUuid, UUID traderUuid,
                             long stockEpoch, String itemId) {
    }

    private record DailyKey(UUID playerUuid, UUID traderUuid,
                            long worldDay, String itemId) {
    }

    private record Persistence(
            List<PlayerState> players,
            List<LedgerValue> bought,
            List<LedgerValue> sold,
            List<DailyValue> dailyBasics,
            List<TraderStockPeriods.Entry> stockPeriods
    ) {
    }

    /**
     * The oldest saved shape, with no stock periods.
     */
    private record LegacyPersistence(
            List<PlayerState> players,
            List<LedgerValue> bought,
            List<LedgerValue> sold,
            List<DailyValue> dailyBasics
    ) {
    }

    /**
     * The newest saved shape: the fields of Persistence plus the pending delivery journal.
     */
    private record JournalPersistence(
            List<PlayerState> players, List<LedgerValue> bought,
            List<LedgerValue> sold, List<DailyValue> dailyBasics,
            List<TraderStockPeriods.Entry> stockPeriods,
            List<LegacyPendingDeliveries.Receipt> pendingDeliveries
    ) {
    }

    private record LedgerValue(LedgerKey key, int quantity) {
    }

    private record DailyValue(DailyKey key, int quantity) {
    }
}
