/*
 * Keeps a persisted ledger of how many units of each item each vending node has sold in each stock
 * epoch, and reports the remaining stock against a cycle limit that the caller passes in. The
 * ledger is stored as one JSON string through a codec. Decoding checks every row, and any invalid
 * or unreadable data gives an unhealthy instance that reports zero stock and refuses reservations,
 * instead of starting over with an empty ledger. get loads the instance and, on its first call for
 * that instance, drops rows whose items are missing from the item registry. reserveOne and
 * rollbackOne work as a pair: a reservation adds one unit and a rollback takes one away.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class VendingStockSavedData extends Port211.CodecSavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String INVALID_LEDGER_SENTINEL = "!DTC_VENDING_LEDGER_INVALID!";
    /**
     * The whole ledger round-trips as a single string: decode turns the stored string into an
     * instance, and encode turns an instance back into a string.
     */
    private static final Codec<VendingStockSavedData> CODEC = Codec.STRING
            .xmap(VendingStockSavedData::decode, VendingStockSavedData::encode);
    public static final Port211.SavedType<VendingStockSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("vending_stock"), VendingStockSavedData::new, CODEC);

    /**
     * Holds the units sold per node, epoch and item. An entry exists only while its count is at
     * least 1, because rollback removes a key instead of storing 0, and loading rejects counts
     * outside 1..MAXIMUM_CYCLE_QUANTITY.
     */
    private final Map<StockKey, Integer> purchased = new HashMap<>();
    /**
     * Fixed at construction. When false, reads report no stock and writes are refused for the
     * whole life of this instance.
     */
    private final boolean healthy;
    /**
     * Set on the first reconcile pass, so later get calls skip the registry scan.
     */
    private boolean registryReconciled;
    /**
     * Starts below every valid epoch, so the first reservation always runs a maintenance pass.
     */
    private long lastMaintenanceEpoch = Long.MIN_VALUE;
    private int maintenanceRuns;

    public VendingStockSavedData() {
        this.healthy = true;
    }

    /**
     * Fills the ledger only when every row passes validatePersistence; otherwise the ledger stays
     * empty and the instance is unhealthy.
     */
    private VendingStockSavedData(final Persistence persistence) {
        final String invalid = validatePersistence(persistence);
        this.healthy = invalid == null;
        if (!this.healthy) {
            LOGGER.error("DTC vending stock persistence is invalid ({}); all paid vending purchases fail closed until a valid backup is restored", invalid);
            return;
        }
        for (final Purchase purchase : persistence.purchases()) {
            this.purchased.put(purchase.key(), purchase.quantity());
        }
    }

    private VendingStockSavedData(final boolean healthy) {
        this.healthy = healthy;
    }

    /**
     * Every call reconciles, but only the first call on a given instance does any work, because
     * registryReconciled guards the scan.
     */
    public static VendingStockSavedData get(final MinecraftServer server) {
        final VendingStockSavedData data = TYPE.get(SrvPort.storage(server));
        data.reconcileRegistry();
        return data;
    }

    /**
     * Remaining stock is cycleLimit minus the units already sold, floored at 0. With limit 8 and 3
     * sold it returns 5; if the limit drops to 4 after 6 sales it returns 0. Invalid arguments
     * throw even when the ledger is unhealthy.
     */
    public synchronized int remaining(
            final String stableNodeKey,
            final long epoch,
            final String itemId,
            final int cycleLimit) {
        validate(stableNodeKey, epoch, itemId, cycleLimit);
        if (!this.healthy) {
            return 0;
        }
        return Math.max(0, cycleLimit - this.purchased.getOrDefault(new StockKey(stableNodeKey, epoch, itemId), 0));
    }

    synchronized boolean reserveOne(
            final String stableNodeKey,
            final long epoch,
            final String itemId,
            final int cycleLimit) {
        validate(stableNodeKey, epoch, itemId, cycleLimit);
        if (!this.healthy) {
            return false;
        }
        // Pruning runs before the lookup and only for an epoch newer than any seen before. For
        // example, epoch 5 keeps epochs 3, 4 and 5.
        this.maintainEpoch(epoch);
        final StockKey key = new StockKey(stableNodeKey, epoch, itemId);
        final int consumed = this.purchased.getOrDefault(key, 0);
        // The method is synchronized and increments only while consumed < cycleLimit, so
        // concurrent callers cannot push a key past its limit.
        if (consumed >= cycleLimit) {
            return false;
        }
        this.purchased.put(key, consumed + 1);
        this.m_77762_();
        return true;
    }

    /**
     * Undoes one earlier reserveOne for the same key. It takes no limit, so only the identity is
     * validated.
     */
    synchronized void rollbackOne(final String stableNodeKey, final long epoch, final String itemId) {
        validateIdentity(stableNodeKey, epoch, itemId);
        if (!this.healthy) {
            return;
        }
        final StockKey key = new StockKey(stableNodeKey, epoch, itemId);
        final int consumed = this.purchased.getOrDefault(key, 0);
        // A rollback with no matching count is logged and ignored, which keeps counts from going
        // negative.
        if (consumed <= 0) {
            LOGGER.error("DTC rejected an unmatched vending reservation rollback for {} / {} / {}",
                    stableNodeKey, epoch, itemId);
            return;
        }
        // Removing the key at count 1 keeps every stored count positive, which validatePersistence
        // requires on load.
        if (consumed == 1) {
            this.purchased.remove(key);
        } else {
            this.purchased.put(key, consumed - 1);
        }
        this.m_77762_();
    }

    private static void validate(
            final String stableNodeKey,
            final long epoch,
            final String itemId,
            final int cycleQuantity) {
        validateIdentity(stableNodeKey, epoch, itemId);
        if (cycleQuantity <= 0 || cycleQuantity > VendingStockService.MAXIMUM_CYCLE_QUANTITY) {
            throw new IllegalArgumentException("invalid vending cycle quantity");
        }
    }

    /**
     * Used by runtime calls and by persistence loading alike, so a stored row is accepted only if
     * a live call with the same identity would be. The item ID must be lowercase namespace:path
     * and must not be the currency item.
     */
    private static void validateIdentity(final String stableNodeKey, final long epoch, final String itemId) {
        if (stableNodeKey == null || stableNodeKey.isBlank() || stableNodeKey.length() > 256) {
            throw new IllegalArgumentException("invalid stable vending node key");
        }
        if (itemId == null || itemId.length() > 256 || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                || "b7_core:dollars".equals(itemId)) {
            throw new IllegalArgumentException("invalid vending item ID");
        }
        if (epoch < 0L) {
            throw new IllegalArgumentException("invalid vending epoch");
        }
    }

    // On each newer epoch, drops ledger entries older than two epochs back.
    private void maintainEpoch(final long epoch) {
        if (epoch <= this.lastMaintenanceEpoch) {
            return;
        }
        this.lastMaintenanceEpoch = epoch;
        this.maintenanceRuns++;
        if (this.purchased.keySet().removeIf(key -> key.epoch() < epoch - 2L)) this.m_77762_();
    }

    /**
     * An item counts as available when its ID parses and the BuiltInRegistries.f_257033_.m_6612_
     * lookup returns a present value. A parse failure counts as unavailable, so malformed IDs are
     * dropped as well.
     */
    private synchronized void reconcileRegistry() {
        this.reconcileRegistry(itemId -> {
            try {
                return BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(itemId)).isPresent();
            } catch (final RuntimeException ignored) {
                return false;
            }
        });
    }

    /**
     * Returns the number of rows removed. An unhealthy ledger returns 0 without setting the flag,
     * and the availability test is a parameter so any predicate can drive the removal.
     */
    synchronized int reconcileRegistry(final Predicate<String> itemAvailable) {
        if (this.registryReconciled || !this.healthy) {
            return 0;
        }
        this.registryReconciled = true;
        final Set<String> droppedItemIds = new HashSet<>();
        final int before = this.purchased.size();
        this.purchased.keySet().removeIf(key -> {
            final boolean available = itemAvailable.test(key.itemId());
            if (!available) {
                droppedItemIds.add(key.itemId());
            }
            return !available;
        });
        final int dropped = before - this.purchased.size();
        if (dropped > 0) {
            this.m_77762_();
            // The log lists at most 20 distinct IDs, sorted, so the message stays bounded.
            final List<String> sample = droppedItemIds.stream().sorted().limit(20).toList();
            LOGGER.warn(
                    "DTC cleaned {} persisted vending stock entries for unavailable registry items ({} distinct; first IDs: {})",
                    dropped,
                    droppedItemIds.size(),
                    sample);
        }
        return dropped;
    }

    /**
     * An unhealthy instance writes the sentinel rather than an empty purchases list, because
     * decode would load an empty list as a healthy ledger with full stock.
     */
    synchronized String encode() {
        if (!this.healthy) {
            return INVALID_LEDGER_SENTINEL;
        }
        final List<Purchase> rows = new ArrayList<>();
        this.purchased.forEach((key, quantity) -> rows.add(new Purchase(key, quantity)));
        // Sorting by node, then epoch, then item makes the same ledger always encode to the same
        // string, whatever the HashMap iteration order.
        rows.sort(Comparator
                .comparing((Purchase purchase) -> purchase.key().stableNodeKey())
                .thenComparingLong(purchase -> purchase.key().epoch())
                .thenComparing(purchase -> purchase.key().itemId()));
        return DtcJson.toJson(new Persistence(List.copyOf(rows)));
    }

    /**
     * A null parse result or any RuntimeException gives an unhealthy instance instead of
     * propagating, so loading does not throw from here.
     */
    static VendingStockSavedData decode(final String json) {
        try {
            final Persistence persistence = DtcJson.fromJson(json, Persistence.class);
            return persistence == null ? new VendingStockSavedData(false) : new VendingStockSavedData(persistence);
        } catch (final RuntimeException error) {
            LOGGER.error("DTC vending stock persistence could not be decoded; paid vending fails closed", error);
            return new VendingStockSavedData(false);
        }
    }

    /**
     * Returns null when every row is valid, otherwise a message for the first bad row. Each row is
     * checked for null, for a valid identity, for a quantity in 1..MAXIMUM_CYCLE_QUANTITY and for
     * a key not seen earlier.
     */
    private static String validatePersistence(final Persistence persistence) {
        if (persistence == null || persistence.purchases() == null) return "missing purchases list";
        final Set<StockKey> keys = new HashSet<>();
        for (int index = 0; index < persistence.purchases().size(); index++) {
            final Purchase purchase = persistence.purchases().get(index);
            if (purchase == null || purchase.key() == null) return "null purchase at index " + index;
            try {
                validateIdentity(
                        purchase.key().stableNodeKey(),
                        purchase.key().epoch(),
                        purchase.key().itemId());
            } catch (final IllegalArgumentException error) {
                return "invalid purchase key at index " + index + ": " + error.getMessage();
            }
            if (purchase.quantity() <= 0
                    || purchase.quantity() > VendingStockService.MAXIMUM_CYCLE_QUANTITY) {
                return "invalid consumed quantity at index " + index;
            }
            if (!keys.add(purchase.key())) return "duplicate purchase key at index " + index;
        }
        return null;
    }

    boolean healthy() {
        return this.healthy;
    }

    /**
     * Counts the epoch advances seen by maintainEpoch, not the rows it removed.
     */
    int maintenanceRuns() {
        return this.maintenanceRuns;
    }

    private record Persistence(List<Purchase> purchases) {}

    private record Purchase(StockKey key, int quantity) {}

    private record StockKey(String stableNodeKey, long epoch, String itemId) {}
}
