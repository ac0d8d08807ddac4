/*
 * Runs the trader screen as a menu with no item slots: all server state reaches the client through
 * a fixed array of synced int data slots, while the catalog, offers, missions and quotes arrive
 * once as a TraderMenuData snapshot. The client instance is built from a network buffer; the
 * server instance also fills pricing, money, time, tier and stock slots. Client button ids are
 * decoded into tier paging, route claims, mission actions, buys and sells. Each buy or sell checks
 * the snapshot against live catalogs and the stock epoch, reserves the count in saved economy
 * data, runs the transaction and rolls the reservation back on failure. Every reply writes status
 * and amount, refreshes state, bumps the reply revision and broadcasts.
 */
package de.quavero.settlements.runtime.economy;

import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.mission.TraderMissionBoardService;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class TraderMenu extends AbstractContainerMenu {
    /**
     * Only the int code is synced, through DATA_STATUS; the client turns it back into a constant
     * with fromCode.
     */
    public enum Status {
        READY(0), PURCHASED(1), SOLD(2), OUT_OF_STOCK(3), DAILY_LIMIT(4), TIER_LOCKED(5),
        INSUFFICIENT_MONEY(6), INVENTORY_FULL(7), UNSAFE_ITEM(8), SELL_LIMIT(9), STOCK_CHANGED(10),
        NOT_PURCHASED(11), INVALID_QUANTITY(12), INVALID_OFFER(13), CURRENCY_UNAVAILABLE(14), PENDING_DELIVERED(15),
        ERROR(16), MISSION_ACCEPTED(17), MISSION_ACTIVE(18), MISSION_UNAVAILABLE(19), MISSION_REWARDED(20),
        MISSION_ABANDONED(21), ROUTE_CLAIMED(22), ROUTE_ALREADY_CLAIMED(23), ROUTE_UNAVAILABLE(24),
        PRICE_CHANGED(25);

        private final int code;

        Status(int code) { this.code = code; }

        /**
         * Linear search over the constants; a code with no match maps to ERROR, and a
         * never-written slot (0) reads as READY.
         */
        static Status fromCode(int code) {
            for (Status status : values()) if (status.code == code) return status;
            return ERROR;
        }

        // Maps transaction failure reasons to the status shown to the client.
        static Status fromReason(String reason) {
            // Several transaction reasons share one status, for example all three safety reasons
            // become UNSAFE_ITEM; any reason not listed becomes ERROR.
            return switch (reason) {
                case "not_in_verified_catalog", "missing_registry_item" -> NOT_PURCHASED;
                case "insufficient_money" -> INSUFFICIENT_MONEY;
                case "inventory_full_rolled_back" -> INVENTORY_FULL;
                case "currency_unavailable" -> CURRENCY_UNAVAILABLE;
                case "insufficient_safe_items", "invalid_or_currency_item", "sell_disabled_for_arbitrage" -> UNSAFE_ITEM;
                case "invalid_quantity", "invalid_price_or_quantity" -> INVALID_QUANTITY;
                case "price_changed" -> PRICE_CHANGED;
                default -> ERROR;
            };
        }
    }

    /**
     * Button ids share one int space: buys use 1000..4999 and sells 5000..9999, mission accept and
     * claim each take 5 ids from their base, pair claims take 25 from 14000, and tier paging and
     * route claims sit at 13000 and above.
     */
    public static final int BUY_BUTTON_BASE = 1000;
    public static final int BUY_BUTTON_STRIDE = 8;
    public static final int MAX_PURCHASE_QUANTITY = 64;
    public static final int SELL_BUTTON_BASE = 5000;
    public static final int SELL_BUTTON_STRIDE = 64;
    public static final int MISSION_ACCEPT_BUTTON_BASE = 10000;
    public static final int MISSION_CLAIM_BUTTON_BASE = 11000;
    public static final int MISSION_ABANDON_BUTTON = 12000;
    public static final int MISSION_PAIR_CLAIM_BUTTON_BASE = 14000;
    public static final int PREVIOUS_TIER_BUTTON = 13000;
    public static final int NEXT_TIER_BUTTON = 13001;
    public static final int ROUTE_CLAIM_BUTTON = 13002;
    /**
     * Indexes into the synced data array; they must match on client and server because both build
     * the same layout.
     */
    public static final int DATA_MONEY = 0;
    public static final int DATA_WORLD_DAY = 1;
    public static final int DATA_DAY_TIME = 2;
    public static final int DATA_TIER = 3;
    public static final int DATA_STATUS = 4;
    public static final int DATA_LAST_AMOUNT = 5;
    public static final int DATA_SELECTED_TIER = 6;
    private static final int MAX_TIERS = 6;
    private static final int MAX_OFFERS_PER_TIER = 45;
    /**
     * Layout: slots 0..6 are scalars, and 7..276 hold availability for 6 tiers of 45 offers. 277
     * is the reply revision, 278 the price rank, 279 the equipment basis points and 280 the high
     * bits of the money, so DATA_COUNT is 281.
     */
    private static final int DATA_AVAILABLE_BASE = 7;
    /**
     * 7 + 6 * 45 = 277, so each extra slot follows the last availability slot in order.
     */
    private static final int DATA_REPLY_REVISION = DATA_AVAILABLE_BASE + MAX_TIERS * MAX_OFFERS_PER_TIER;
    private static final int DATA_PRICE_RANK = DATA_REPLY_REVISION + 1;
    private static final int DATA_PRICE_EQUIPMENT = DATA_PRICE_RANK + 1;
    private static final int DATA_MONEY_HIGH = DATA_PRICE_EQUIPMENT + 1;
    private static final int DATA_COUNT = DATA_MONEY_HIGH + 1;

    private final Inventory inventory;
    /**
     * Snapshot taken when the menu opens; offers, stock epoch, world day and active mission are
     * all checked against it, so later catalog or day changes surface as STOCK_CHANGED or
     * MISSION_UNAVAILABLE rather than new offers.
     */
    private final TraderMenuData opening;
    private final ContainerData state;
    private final TraderTransactionService transactions = new TraderTransactionService();
    private final CurrencyAdapter currency = new CurrencyAdapter();

    /**
     * Client-side constructor: only the snapshot is read; the data slots start at zero and are
     * filled by server sync.
     */
    public TraderMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, TraderMenuData.read(buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor. The price quote is stored first so refreshServerState and later
     * pricing reads see it; pending mission money is delivered after the first refresh and
     * refreshes again, and PRICE_CHANGED is set last when no valid rank could be quoted.
     */
    public TraderMenu(int containerId, Inventory inventory, TraderMenuData opening) {
        this(containerId, inventory, opening, new SimpleContainerData(DATA_COUNT));
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(inventory.f_35978_);
        state.m_8050_(DATA_PRICE_RANK, FairTermsPricing.encodedRank(quote == null ? -1 : quote.rank()));
        state.m_8050_(DATA_PRICE_EQUIPMENT, quote == null ? 0 : quote.equipmentBasisPoints());
        refreshServerState();
        if (inventory.f_35978_ instanceof ServerPlayer player) deliverPendingMoney(player);
        if (pricingRank() < 0) state.m_8050_(DATA_STATUS, Status.PRICE_CHANGED.code);
    }

    /**
     * Registers the data array with the menu so its values are synced to the client.
     */
    private TraderMenu(int containerId, Inventory inventory, TraderMenuData opening, ContainerData state) {
        super(RuntimeMenus.TRADER.get(), containerId);
        this.inventory = inventory;
        this.opening = opening;
        this.state = state;
        m_38884_(state);
    }

    public TraderMenuData opening() { return opening; }
    /**
     * The rank is stored encoded by FairTermsPricing; a negative decoded rank means no usable
     * quote, and the buy and sell paths reject or quote 0 in that case.
     */
    public int pricingRank() { return FairTermsPricing.decodedRank(state.m_6413_(DATA_PRICE_RANK)); }
    public int equipmentTradeBasisPoints() {
        // Only 0 and 500 are accepted values; anything else in the slot yields -1.
        int value = state.m_6413_(DATA_PRICE_EQUIPMENT);
        return value == 0 || value == 500 ? value : -1;
    }
    public int buyDiscountBasisPoints() {
        // Returns -1 whenever either input is unknown, so callers can show no discount instead of
        // a wrong one.
        return pricingRank() < 0 || equipmentTradeBasisPoints() < 0
                ? -1
                : FairTermsPricing.basisPoints(pricingRank(), equipmentTradeBasisPoints());
    }
    /**
     * Money is split over two slots: low 15 bits in DATA_MONEY, the rest in DATA_MONEY_HIGH. For
     * 40000, low = 40000 & 0x7fff = 7232 and high = 1, so this returns (1 << 15) | 7232 = 40000.
     */
    public int money() { return ((state.m_6413_(DATA_MONEY_HIGH) & 0xffff) << 15) | (state.m_6413_(DATA_MONEY) & 0x7fff); }
    public int worldDay() { return state.m_6413_(DATA_WORLD_DAY); }
    public int dayTime() { return state.m_6413_(DATA_DAY_TIME); }
    public int traderTier() { return state.m_6413_(DATA_TIER); }
    public int selectedTier() {
        // Falls back to the highest unlocked tier when the slot is out of range, including 0
        // before the first sync.
        int value = state.m_6413_(DATA_SELECTED_TIER);
        return value >= 1 && value <= opening.highestUnlockedTier() ? value : opening.highestUnlockedTier();
    }
    public List<TraderMenuData.OfferView> selectedOffers() { return opening.tier(selectedTier()).offers(); }
    public int availableToBuy(int offerIndex) {
        // An out-of-range index gives 0, and a negative stored count is floored to 0.
        if (offerIndex < 0 || offerIndex >= selectedOffers().size()) return 0;
        return Math.max(0, state.m_6413_(availabilityDataIndex(selectedTier(), offerIndex)));
    }
    public List<TraderMenuData.MissionOfferView> selectedMissions() { return opening.tier(selectedTier()).missions(); }
    public Status status() { return Status.fromCode(state.m_6413_(DATA_STATUS)); }
    public int lastAmount() { return state.m_6413_(DATA_LAST_AMOUNT); }
    public int replyRevision() { return state.m_6413_(DATA_REPLY_REVISION); }

    public int quoteSale(ItemStack stack) {
        // Quotes one sale package of the stack, or one item if the item has no sell quote.
        return quoteSale(stack, salePackageSize(stack));
    }

    public int quoteSale(ItemStack stack, int quantity) {
        // Returns 0 when pricing is unknown, the item fails the sale safety check, the stack holds
        // fewer items than asked, no sell quote exists, or pricing throws
        // IllegalArgumentException.
        if (pricingRank() < 0 || !TraderTransactionService.safeForSale(stack) || quantity > stack.m_41613_()) return 0;
        TraderMenuData.SellQuoteView view = saleView(stack);
        if (view == null) return 0;
        try {
            return TraderTransactionService.quoteSale(view.terms(), stack, quantity, pricingRank(), equipmentTradeBasisPoints());
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }

    public int salePackageSize(ItemStack stack) {
        TraderMenuData.SellQuoteView view = saleView(stack);
        // Items without a sell quote use package size 1.
        return view == null ? 1 : view.packageSize();
    }

    public int maximumSaleQuantity(ItemStack stack) {
        // The third argument clamps the item's max stack size into 8..64: a max stack of 1 gives
        // 8, 16 gives 16, 64 gives 64. sell uses the same limit.
        return TraderQuoteRules.completeQuantity(stack.m_41613_(), salePackageSize(stack), Math.max(8, Math.min(64, stack.m_41741_())));
    }

    public int completeSaleQuantity(ItemStack stack, int requested) {
        // Requests outside 1..64 or above the stack's count give 0 before the package rule is
        // applied.
        if (requested <= 0 || requested > 64 || requested > stack.m_41613_()) return 0;
        return TraderQuoteRules.completeQuantity(requested, salePackageSize(stack), Math.max(8, Math.min(64, stack.m_41741_())));
    }

    public int quoteBuy(TraderMenuData.OfferView offer, int quantity) {
        try {
            // Any IllegalArgumentException from pricing, such as an unknown rank, turns into a
            // quote of 0, which buy treats as INVALID_QUANTITY.
            return FairTermsPricing.buy(offer.unitBuyPrice(), quantity, pricingRank(), equipmentTradeBasisPoints());
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }

    private TraderMenuData.SellQuoteView saleView(ItemStack stack) {
        // Looks the item up by its registry id string in the snapshot's sell quotes; an empty
        // stack has none.
        if (stack.m_41619_()) return null;
        String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        return opening.sellQuotes().get(itemId);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        if (player != inventory.f_35978_ || player.f_36096_ != this || player.m_5833_() || !player.m_6084_() || player.m_213877_() || !this.m_6875_(player)) return false;
        if (id == PREVIOUS_TIER_BUTTON) return changeTier(-1);
        if (id == NEXT_TIER_BUTTON) return changeTier(1);
        // Route buttons are tested before the mission and trade ranges, so an id
        // TraderRouteBicycle claims never reaches them.
        if (TraderRouteBicycle.isRouteButton(id)) return claimRouteButton(serverPlayer, id);
        if (id == MISSION_ABANDON_BUTTON) return abandonMission(serverPlayer);
        // Pair claims encode mission slot and reward choice as slot * 5 + reward.
        if (id >= MISSION_PAIR_CLAIM_BUTTON_BASE && id < MISSION_PAIR_CLAIM_BUTTON_BASE + 25) {
            int encoded = id - MISSION_PAIR_CLAIM_BUTTON_BASE;
            // For example id 14013 gives encoded 13, mission slot 2 and reward 3.
            return claimMission(serverPlayer, encoded / 5, encoded % 5);
        }
        if (id >= MISSION_CLAIM_BUTTON_BASE && id < MISSION_CLAIM_BUTTON_BASE + 5) return claimMission(serverPlayer, id - MISSION_CLAIM_BUTTON_BASE);
        if (id >= MISSION_ACCEPT_BUTTON_BASE && id < MISSION_ACCEPT_BUTTON_BASE + 5) return acceptMission(serverPlayer, id - MISSION_ACCEPT_BUTTON_BASE);
        // Buys span 1000..4999, so a buy index can reach 499 even though a tier holds at most 45
        // offers; buy rejects indexes past the offer list.
        if (id >= BUY_BUTTON_BASE && id < SELL_BUTTON_BASE) return buy(serverPlayer, id);
        if (id >= SELL_BUTTON_BASE && id < MISSION_ACCEPT_BUTTON_BASE) return sell(serverPlayer, id);
        return false;
    }

    // Buy buttons encode offer index and quantity (1..8) as index * 8 + quantity - 1.
    private boolean buy(ServerPlayer player, int id) {
        // For example id 1019 gives encoded 19, offer index 2 and quantity 4.
        int encoded = id - BUY_BUTTON_BASE;
        int index = encoded / BUY_BUTTON_STRIDE;
        int quantity = encoded % BUY_BUTTON_STRIDE + 1;
        return buy(player, f_38840_, selectedTier(), index, quantity);
    }

    /**
     * Validates and performs a purchase. A container id or player mismatch returns false without a
     * reply; every later check replies with a status. The tier, the stock epoch and the catalog
     * base price are all compared with the snapshot, so a stale screen cannot buy at old terms.
     */
    public boolean buy(ServerPlayer player, int claimedContainerId, int claimedTier, int index, int quantity) {
        if (claimedContainerId != f_38840_ || player.f_36096_ != this || player != inventory.f_35978_
                || player.m_5833_() || !player.m_6084_() || player.m_213877_() || !this.m_6875_(player)) {
            return false;
        }
        // The client states which tier it was viewing; if it differs from the synced selection the
        // offer index may point into another tier's list.
        if (claimedTier != selectedTier()) return reject(Status.INVALID_OFFER);
        if (quantity <= 0 || quantity > MAX_PURCHASE_QUANTITY) return reject(Status.INVALID_QUANTITY);
        DtcRuntimeCatalogBundle catalogs = RuntimeCatalogContexts.get().require(player.m_284548_());
        List<TraderMenuData.OfferView> offers = selectedOffers();
        if (index < 0 || index >= offers.size()) return reject(Status.INVALID_OFFER);
        TraderMenuData.OfferView offer = offers.get(index);
        TraderEconomySavedData economy = TraderEconomySavedData.get(player.m_284548_().m_7654_());
        long worldDay = currentWorldDay(player);
        // The stock epoch is derived from the current world day; if it has moved since opening,
        // the offers' stock counts no longer apply.
        long canonicalStockEpoch = new TraderStockService().stockEpoch(worldDay);
        if (canonicalStockEpoch != opening.stockEpoch()) return reject(Status.STOCK_CHANGED);
        // With progression active the tier comes from the settlement progression; otherwise the
        // economy's stored tier for the player is used.
        int playerTier = opening.progressionActive()
                ? DtcSettlements.progression().view(player, opening.settlementUuid()).highestUnlockedTier()
                : economy.tier(player.m_20148_());
        if (offer.minimumTier() > playerTier || selectedTier() > playerTier) return reject(Status.TIER_LOCKED);
        int available = economy.remaining(player.m_20148_(), opening.traderUuid(), canonicalStockEpoch, offer.itemId(), offer.cycleQuantity());
        if (quantity > available) return reject(Status.OUT_OF_STOCK);
        TraderCatalogEntry entry = Block7ShopCatalog.forMerchant(catalogs.traderCatalog()).entry(offer.itemId());
        if (entry == null || !entry.active()) return reject(Status.NOT_PURCHASED);
        // A base price change since opening is reported as STOCK_CHANGED, not PRICE_CHANGED.
        if (entry.buyBasePrice() != offer.unitBuyPrice()) return reject(Status.STOCK_CHANGED);
        if (quoteBuy(offer, quantity) <= 0) return reject(Status.INVALID_QUANTITY);
        // The purchase is recorded before items and money move, reserving stock; a refusal means
        // the cycle or daily limit is used up, reported as DAILY_LIMIT for guaranteed offers and
        // OUT_OF_STOCK otherwise.
        if (!economy.recordPurchase(player.m_20148_(), opening.traderUuid(), canonicalStockEpoch, worldDay, offer.itemId(), quantity, offer.cycleQuantity(), offer.guaranteed())) {
            return reject(offer.guaranteed() ? Status.DAILY_LIMIT : Status.OUT_OF_STOCK);
        }
        TraderTransactionService.TransactionResult result = transactions.buy(player, offer.itemId(), quantity, Block7ShopCatalog.forMerchant(catalogs.traderCatalog()), pricingRank(), equipmentTradeBasisPoints());
        if (!result.success()) {
            // Undoes the reservation with the same epoch, day and quantity, so a failed
            // transaction does not use up stock.
            economy.rollbackPurchase(player.m_20148_(), opening.traderUuid(), canonicalStockEpoch, worldDay, offer.itemId(), quantity, offer.guaranteed());
            return reject(Status.fromReason(result.reason()));
        }
        return accept(Status.PURCHASED, result.money());
    }

    // Sell buttons encode inventory slot and requested count (1..64) as slot * 64 + count - 1.
    private boolean sell(ServerPlayer player, int id) {
        DtcRuntimeCatalogBundle catalogs = RuntimeCatalogContexts.get().require(player.m_284548_());
        // For example id 5130 gives encoded 130, inventory slot 2 and requested count 3; ids up to
        // 9999 allow slots up to 78, and larger slots are rejected below.
        int encoded = id - SELL_BUTTON_BASE;
        int slot = encoded / SELL_BUTTON_STRIDE;
        int requested = encoded % SELL_BUTTON_STRIDE + 1;
        NonNullList<ItemStack> items = player.m_150109_().f_35974_;
        if (slot < 0 || slot >= items.size()) return reject(Status.INVALID_OFFER);
        ItemStack inventoryStack = items.get(slot);
        if (inventoryStack.m_41619_() || requested > inventoryStack.m_41613_()) return reject(Status.INVALID_QUANTITY);
        if (!TraderTransactionService.safeForSale(inventoryStack)) return reject(Status.UNSAFE_ITEM);
        String itemId = BuiltInRegistries.f_257033_.m_7981_(inventoryStack.m_41720_()).toString();
        TraderCatalogEntry entry = Block7ShopCatalog.forMerchant(catalogs.traderCatalog()).entry(itemId);
        if (entry == null || !entry.active()) return reject(Status.NOT_PURCHASED);
        TraderMenuData.SellQuoteView quote = opening.sellQuotes().get(itemId);
        // The snapshot's sell terms must equal the live catalog terms; any difference means the
        // screen shows outdated prices.
        if (quote == null || !quote.terms().equals(entry.quoteTerms())) return reject(Status.STOCK_CHANGED);
        long canonicalStockEpoch = new TraderStockService().stockEpoch(currentWorldDay(player));
        if (canonicalStockEpoch != opening.stockEpoch()) return reject(Status.STOCK_CHANGED);
        int limit = Math.max(8, Math.min(64, inventoryStack.m_41741_()));
        // The requested count is adjusted to whole packages within the clamped limit; 0 means no
        // valid package fits and the sale is refused.
        int quantity = TraderQuoteRules.completeQuantity(requested, quote.packageSize(), limit);
        if (quantity == 0 || quoteSale(inventoryStack, quantity) <= 0) return reject(Status.INVALID_QUANTITY);
        TraderEconomySavedData economy = TraderEconomySavedData.get(player.m_284548_().m_7654_());
        // The sale is recorded before the transaction so per-epoch sell limits are enforced, and
        // it is rolled back below if the transaction fails.
        if (!economy.recordSale(player.m_20148_(), opening.traderUuid(), canonicalStockEpoch, itemId, quantity, limit)) return reject(Status.SELL_LIMIT);
        // The transaction is told the inventory slot, so it sells from the stack that was checked
        // here.
        TraderTransactionService.TransactionResult result = transactions.sellSelected(player, slot, quantity, Block7ShopCatalog.forMerchant(catalogs.traderCatalog()), pricingRank(), equipmentTradeBasisPoints());
        if (!result.success()) {
            economy.rollbackSale(player.m_20148_(), opening.traderUuid(), canonicalStockEpoch, itemId, quantity);
            return reject(Status.fromReason(result.reason()));
        }
        return accept(Status.SOLD, result.money());
    }

    private boolean acceptMission(ServerPlayer player, int slot) {
        List<TraderMenuData.MissionOfferView> offers = selectedMissions();
        if (slot < 0 || slot >= offers.size()) return reject(Status.MISSION_UNAVAILABLE);
        long queryEpoch = currentWorldDay(player);
        // Mission offers belong to the world day of the snapshot; after the day changes they are
        // refused.
        if (queryEpoch != opening.worldDay()) return reject(Status.MISSION_UNAVAILABLE);
        // Success outcomes go through reject too, since reject only means a reply with amount 0.
        return switch (DtcSettlements.missionBoard().accept(player, opening.traderUuid(), opening.settlementUuid(), offers.get(slot))) {
            case ACCEPTED -> reject(Status.MISSION_ACCEPTED);
            case ACTIVE_MISSION -> reject(Status.MISSION_ACTIVE);
            default -> reject(Status.MISSION_UNAVAILABLE);
        };
    }

    /**
     * A plain claim passes -1 as the reward choice; pair claims pass 0..4.
     */
    private boolean claimMission(ServerPlayer player, int slot) { return claimMission(player, slot, -1); }

    private boolean claimMission(ServerPlayer player, int slot, int selectedReward) {
        return DtcSettlements.missionBoard().claim(player, opening.traderUuid(), opening.activeMission(), slot, selectedReward)
                == TraderMissionBoardService.ActionResult.REWARDED
                ? reject(Status.MISSION_REWARDED) : reject(Status.MISSION_UNAVAILABLE);
    }

    private boolean abandonMission(ServerPlayer player) {
        return DtcSettlements.missionBoard().abandon(player, opening.activeMission() == null ? null : opening.activeMission().missionUuid())
                == TraderMissionBoardService.ActionResult.ABANDONED
                ? reject(Status.MISSION_ABANDONED) : reject(Status.MISSION_UNAVAILABLE);
    }

    private boolean changeTier(int delta) {
        // Only the sign of delta is used, so paging moves one tier at a time and stops at 1 and
        // the highest unlocked tier.
        int requested = selectedTier() + Integer.signum(delta);
        if (requested < 1 || requested > opening.highestUnlockedTier()) return reject(Status.TIER_LOCKED);
        state.m_8050_(DATA_SELECTED_TIER, requested);
        // Clears the previous reply so the new tier's view does not show an old status or amount;
        // the broadcast below also refreshes server state.
        state.m_8050_(DATA_STATUS, Status.READY.code);
        state.m_8050_(DATA_LAST_AMOUNT, 0);
        advanceReplyRevision();
        m_38946_();
        return true;
    }

    /**
     * Claims the snapshot's route offer through settlement progression; on success the radar is
     * sent, and the status says whether it was newly claimed or already claimed.
     */
    private boolean claimRoute(ServerPlayer player) {
        TraderMenuData.RouteOfferView route = opening.routeOffer();
        if (route == null) return reject(Status.ROUTE_UNAVAILABLE);
        TraderProgressionService.ClaimOutcome outcome = DtcSettlements.progression().claim(player, opening.settlementUuid(), route.claimId());
        if (!outcome.success()) return reject(Status.ROUTE_UNAVAILABLE);
        DtcSettlements.radar().send(player, true);
        return reject(outcome.status() == TraderProgressionService.ClaimStatus.CLAIMED ? Status.ROUTE_CLAIMED : Status.ROUTE_ALREADY_CLAIMED);
    }

    // Every reply, including failures, is reported through the synced status slots.
    private boolean reject(Status status) { return accept(status, 0); }
    /**
     * Order matters: status and amount are written first, then money and stock are refreshed, then
     * the revision is bumped so two replies with the same status and amount still differ in synced
     * state.
     */
    private boolean accept(Status status, int amount) {
        state.m_8050_(DATA_STATUS, status.code);
        state.m_8050_(DATA_LAST_AMOUNT, amount);
        refreshServerState();
        advanceReplyRevision();
        m_38946_();
        return true;
    }
    private void advanceReplyRevision() {
        // Wraps inside 15 bits: 32767 is followed by 0.
        state.m_8050_(DATA_REPLY_REVISION, (state.m_6413_(DATA_REPLY_REVISION) + 1) & 0x7fff);
    }

    /**
     * Does nothing on the client. On the server it rewrites money, day, time, tier, selected tier
     * and every snapshot offer's availability from live data.
     */
    private void refreshServerState() {
        Player player = inventory.f_35978_;
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        long worldDay = currentWorldDay(serverPlayer);
        // The currency count is clamped to 0..Integer.MAX_VALUE before splitting, so the high slot
        // holds at most 65535.
        int money = (int) Math.max(0, Math.min(Integer.MAX_VALUE, currency.count(player)));
        state.m_8050_(DATA_MONEY, money & 0x7fff);
        state.m_8050_(DATA_MONEY_HIGH, money >>> 15);
        state.m_8050_(DATA_WORLD_DAY, (int) Math.min(Integer.MAX_VALUE, worldDay));
        // Time of day is the floorMod by 24000 of the value B7CoreRegeln.linear returns, so it
        // stays in 0..23999 even for negative input.
        state.m_8050_(DATA_DAY_TIME, (int) Math.floorMod(B7CoreRegeln.linear(serverPlayer.m_284548_().m_46468_()), 24000L));
        state.m_8050_(DATA_TIER, opening.highestUnlockedTier());
        int selectedTier = state.m_6413_(DATA_SELECTED_TIER);
        // Repairs an out-of-range selection in the synced slot itself, not just in what
        // selectedTier() reports.
        if (selectedTier < 1 || selectedTier > opening.highestUnlockedTier()) {
            selectedTier = opening.highestUnlockedTier();
            state.m_8050_(DATA_SELECTED_TIER, selectedTier);
        }
        TraderEconomySavedData economy = TraderEconomySavedData.get(serverPlayer.m_284548_().m_7654_());
        long canonicalStockEpoch = new TraderStockService().stockEpoch(worldDay);
        // When the stock epoch has moved since opening every offer shows 0, matching buy's
        // STOCK_CHANGED rejection.
        boolean canonicalInventoryMatchesOpening = canonicalStockEpoch == opening.stockEpoch();
        for (TraderMenuData.TierOfferView tier : opening.tierOffers()) {
            for (int index = 0; index < tier.offers().size(); index++) {
                TraderMenuData.OfferView offer = tier.offers().get(index);
                int remaining = canonicalInventoryMatchesOpening ? economy.remaining(player.m_20148_(), opening.traderUuid(),
                        opening.stockEpoch(), offer.itemId(), offer.cycleQuantity()) : 0;
                // Guaranteed offers are also capped by the day's remaining count, so the lower of
                // the two limits is shown.
                if (offer.guaranteed()) {
                    remaining = Math.min(remaining, economy.dailyRemaining(player.m_20148_(), opening.traderUuid(), worldDay, offer.itemId()));
                }
                state.m_8050_(availabilityDataIndex(tier.tier(), index), remaining);
            }
        }
    }

    // Availability slots are laid out per tier, MAX_OFFERS_PER_TIER slots each.
    private static int availabilityDataIndex(int tier, int offerIndex) {
        // For example tier 2, offer 3 gives 7 + 45 + 3 = 55; tier 6, offer 44 gives 276, the last
        // availability slot.
        return DATA_AVAILABLE_BASE + (tier - 1) * MAX_OFFERS_PER_TIER + offerIndex;
    }

    /**
     * Hands the player any pending mission payout, then refreshes so the synced money includes it.
     */
    private void deliverPendingMoney(ServerPlayer player) {
        DtcSettlements.missionBoard().deliverPending(player);
        refreshServerState();
    }

    private static long currentWorldDay(ServerPlayer player) {
        // Days are counted from 1: values 0..23999 give day 1 and 24000 gives day 2; floorDiv
        // keeps negative values rounding down.
        return Math.floorDiv(B7CoreRegeln.linear(player.m_284548_().m_46468_()), 24000L) + 1L;
    }

    @Override
    public void m_38946_() {
        refreshServerState();
        if (inventory.f_35978_ instanceof ServerPlayer server) server.f_36095_.m_38946_();
        super.m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // Client side always reports valid; the server decides.
        if (player.m_9236_().m_5776_()) return true;
        ServerPlayer serverPlayer = (ServerPlayer) player;
        String dimension = serverPlayer.m_9236_().m_46472_().m_135782_().toString();
        // The trader must be listed for the snapshot's settlement in the macro plan chain, with
        // the same entity uuid and an anchor in the player's current dimension.
        var trader = MacroPlanTraderChain.resolve(serverPlayer.m_9236_().m_7654_())
                .flatMap(chain -> chain.trader(opening.settlementUuid()))
                .filter(candidate -> candidate.traderEntityUuid().equals(opening.traderUuid()))
                .filter(candidate -> candidate.anchor().position().dimension().equals(dimension))
                .orElse(null);
        if (trader == null) return false;
        Entity entity = serverPlayer.m_284548_().m_8791_(opening.traderUuid());
        // The trader entity must exist in the player's level, trading must be allowed in the
        // settlement's safezone, the entity must stand at the desired position when one is
        // defined, and it must carry the trader tag naming the same settlement.
        if (entity == null || !TraderSafezoneService.allowsTrading(serverPlayer.m_9236_().m_7654_(), opening.settlementUuid())
                || TraderSafezoneService.desiredTraderPosition(serverPlayer.m_9236_().m_7654_(), opening.settlementUuid())
                .filter(position -> !position.equals(entity.m_20183_())).isPresent()
                || !entity.m_19880_().contains("b7_settlements.trader")
                || TraderIdentity.settlementUuid(entity.m_19880_())
                .filter(opening.settlementUuid()::equals).isEmpty()) return false;
        // The squared distance to the trader must be at most 64.0.
        return player.m_20280_(entity) <= 64.0;
    }

    /**
     * Returns the empty stack, so quick-move transfers nothing.
     */
    @Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }

    private boolean claimBikeRoute(ServerPlayer player) {
        TraderMenuData.RouteOfferView route = opening.routeOffer();
        if (route == null) return reject(Status.ROUTE_UNAVAILABLE);
        // Same flow as claimRoute, but the claim goes through TraderRouteBicycle.
        TraderProgressionService.ClaimOutcome outcome = TraderRouteBicycle.claim(DtcSettlements.progression(), player,
                opening.settlementUuid(), route.claimId());
        if (!outcome.success()) return reject(Status.ROUTE_UNAVAILABLE);
        DtcSettlements.radar().send(player, true);
        return reject(outcome.status() == TraderProgressionService.ClaimStatus.CLAIMED
                ? Status.ROUTE_CLAIMED : Status.ROUTE_ALREADY_CLAIMED);
    }

    private boolean claimRouteButton(ServerPlayer player, int id) {
        // Only ROUTE_CLAIM_BUTTON + 1 selects the bicycle claim; any other route button makes a
        // plain route claim.
        if (id == ROUTE_CLAIM_BUTTON + 1) return claimBikeRoute(player);
        return claimRoute(player);
    }

}
