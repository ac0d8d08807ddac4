/*
 * Server-checked vending screen: the menu mirrors a VendingMenuData snapshot taken at opening and
 * syncs 21 integer slots through its ContainerData. These slots hold money, world day and time,
 * reply status, last amount, per-offer remaining counts, pricing rank, equipment basis points and
 * a reply revision. Button clicks arrive in m_6366_ and are routed by id to buy or sell, and each
 * outcome is written through accept, which bumps the revision, refreshes the slots and broadcasts.
 * Buy re-derives the current stock from the catalog and rejects if the epoch or the visible offer
 * no longer matches. Sell hands off to VendingSaleService with a predicate that stays true only
 * while this click is still current, and the quote helpers read the synced slots and the
 * snapshot's sell quotes.
 */
package de.quavero.settlements.runtime.vending;

import de.calsator.world.port201.PortReach;
import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.FairTermsAccess;
import de.quavero.settlements.runtime.economy.FairTermsPricing;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderQuoteRules;
import de.quavero.settlements.runtime.economy.TraderTransactionService;
import de.quavero.settlements.runtime.economy.VendingSaleService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class VendingMenu extends AbstractContainerMenu {
    /**
     * Buy ids run from BUY_BUTTON_BASE upward, and any id below SELL_BUTTON_BASE is treated as a
     * buy, so id 1003 selects offer 3.
     */
    public static final int BUY_BUTTON_BASE = 1000;
    public static final int SELL_BUTTON_BASE = 5000;
    /**
     * Each sale slot owns 64 consecutive ids, one per quantity 1..64, laid out as 5000 + slot * 64
     * + (quantity - 1).
     */
    public static final int SELL_BUTTON_STRIDE = 64;
    public static final int DATA_MONEY = 0, DATA_WORLD_DAY = 1, DATA_DAY_TIME = 2, DATA_STATUS = 3;
    /**
     * DATA_REMAINING_BASE starts a run of twelve slots (5..16), one per offer, which is why
     * DATA_PRICE_RANK follows at 17; VendingMenuData caps offers at 12 so they fit.
     */
    public static final int DATA_LAST_AMOUNT = 4, DATA_REMAINING_BASE = 5;
    private static final int DATA_PRICE_RANK = 17;
    private static final int DATA_PRICE_EQUIPMENT = 18;
    private static final int DATA_REPLY_REVISION = 19;
    /**
     * Money is split across two slots: DATA_MONEY holds the low 15 bits and DATA_MONEY_HIGH the
     * bits above them.
     */
    private static final int DATA_MONEY_HIGH = 20;
    private static final int DATA_COUNT = 21;

    private final Inventory inventory;
    private final VendingMenuData opening;
    private final ContainerData state;
    private final VendingStockService stock = new VendingStockService();
    private final VendingTransactionService transactions = new VendingTransactionService();
    private final CurrencyAdapter currency = new CurrencyAdapter();
    private final VendingSaleService sales = new VendingSaleService();
    /**
     * actionInFlight marks a click being processed, and actionInvalidated records that another
     * click arrived meanwhile, which turns the sell predicate false.
     */
    private boolean actionInFlight;
    private boolean actionInvalidated;

    public VendingMenu(int windowId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Buffer constructor: the snapshot is decoded from the opening buffer and every slot
        // starts at zero until values are synced in.
        this(windowId, inventory, VendingMenuData.read(buf), new SimpleContainerData(DATA_COUNT));
    }

    public VendingMenu(int windowId, Inventory inventory, VendingMenuData data) {
        this(windowId, inventory, data, new SimpleContainerData(DATA_COUNT));
        // Pricing rank and equipment basis points are fixed once at opening from FairTermsAccess;
        // a null quote stores an encoded rank of -1 and 0 basis points.
        var quote = FairTermsAccess.pricingQuote(inventory.f_35978_);
        state.m_8050_(DATA_PRICE_RANK, FairTermsPricing.encodedRank(quote == null ? -1 : quote.rank()));
        state.m_8050_(DATA_PRICE_EQUIPMENT, quote == null ? 0 : quote.equipmentBasisPoints());
        // A negative rank means no usable pricing, so the menu opens already showing
        // PRICE_CHANGED.
        if (pricingRank() < 0) state.m_8050_(DATA_STATUS, Status.PRICE_CHANGED.code);
        refreshServerState();
    }

    private VendingMenu(int windowId, Inventory inventory, VendingMenuData opening, ContainerData state) {
        super(RuntimeMenus.VENDING.get(), windowId);
        this.inventory = inventory;
        this.opening = opening;
        this.state = state;
        m_38884_(state);
    }

    public VendingMenuData opening() { return opening; }
    public int pricingRank() { return FairTermsPricing.decodedRank(state.m_6413_(DATA_PRICE_RANK)); }
    public int quoteBuy(VendingMenuData.OfferView offer) {
        try {
            // Prices a single unit at the synced rank and equipment basis points; any
            // IllegalArgumentException from FairTermsPricing yields 0 instead of a price.
            return FairTermsPricing.buy(offer.unitPrice(), 1, pricingRank(), equipmentTradeBasisPoints());
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }
    public int equipmentTradeBasisPoints() {
        int value = state.m_6413_(DATA_PRICE_EQUIPMENT);
        // Only 0 and 500 are accepted, and any other synced value becomes -1, so 250 gives -1.
        return value == 0 || value == 500 ? value : -1;
    }
    public ItemStack saleStack(int slot) {
        var items = inventory.f_35974_;
        // Out-of-range slots give the empty stack instead of throwing.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }
    public int saleSlotCount() { return inventory.f_35974_.size(); }
    public int saleQuantity(int slot) {
        var stack = saleStack(slot);
        var quote = saleView(stack);
        // A stack without a sell quote yields 0; otherwise its count goes to
        // TraderQuoteRules.completeQuantity with the quote's package size and a cap of 64.
        return quote == null ? 0 : TraderQuoteRules.completeQuantity(stack.m_41613_(), quote.packageSize(), 64);
    }
    public int quoteSale(int slot) {
        var stack = saleStack(slot);
        var quote = saleView(stack);
        int quantity = saleQuantity(slot);
        // Returns 0 rather than a price whenever the slot has no quote, no sellable quantity or no
        // valid rank, or fails TraderTransactionService.safeForSale.
        if (quote == null || quantity <= 0 || pricingRank() < 0 || !TraderTransactionService.safeForSale(stack)) return 0;
        try {
            // The two stack values are passed only when m_41763_ holds for the stack; otherwise
            // both are 0.
            return FairTermsPricing.sell(quote.terms(), quantity, stack.m_41763_() ? stack.m_41776_() : 0,
                    stack.m_41763_() ? stack.m_41773_() : 0, pricingRank(), equipmentTradeBasisPoints());
        } catch (IllegalArgumentException ignored) { return 0; }
    }
    private TraderMenuData.SellQuoteView saleView(ItemStack stack) {
        // Sell quotes are keyed by the item's registry id string, the same key VendingMenuData
        // checks against quote.itemId().
        return stack.m_41619_() ? null : opening.sellQuotes().get(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
    }
    public int replyRevision() { return state.m_6413_(DATA_REPLY_REVISION); }
    public boolean getOwnerCreativeForDisplay() {
        return inventory.f_35978_.m_150110_().f_35937_;
    }
    /**
     * Rejoins the two money slots: 100000 stored as high 3 and low 1696 gives (3 << 15) | 1696 =
     * 100000, and the masks allow at most 0x7FFFFFFF, which is Integer.MAX_VALUE.
     */
    public int money() { return ((state.m_6413_(DATA_MONEY_HIGH) & 0xffff) << 15) | (state.m_6413_(DATA_MONEY) & 0x7fff); }
    public int worldDay() { return state.m_6413_(DATA_WORLD_DAY); }
    public int dayTime() { return state.m_6413_(DATA_DAY_TIME); }
    public Status status() { return Status.fromCode(state.m_6413_(DATA_STATUS)); }
    public int lastAmount() { return state.m_6413_(DATA_LAST_AMOUNT); }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only the server-side player that owns this inventory, with this menu open and still
        // passing m_6875_, may trigger an action.
        if (!(player instanceof ServerPlayer server) || player != inventory.f_35978_
                || player.f_36096_ != this || !m_6875_(player)) return false;
        // A click arriving while another action runs invalidates the running one.
        if (actionInFlight) {
            actionInvalidated = true;
            return false;
        }
        // actionInFlight is cleared in finally, so an exception in buy or sell does not block
        // later clicks.
        actionInFlight = true;
        actionInvalidated = false;
        try {
            return id < SELL_BUTTON_BASE ? buy(server, id) : sell(server, id);
        } finally {
            actionInFlight = false;
        }
    }
    private boolean sell(ServerPlayer player, int id) {
        // Sell button ids encode the inventory slot and a quantity of 1..64.
        int encoded = id - SELL_BUTTON_BASE;
        // Example: id 5130 gives encoded 130, so slot 130 / 64 = 2 and quantity 130 % 64 + 1 = 3.
        int slot = encoded / SELL_BUTTON_STRIDE;
        int quantity = encoded % SELL_BUTTON_STRIDE + 1;
        // The requested quantity may not exceed what the slot holds at the moment of the click.
        if (slot < 0 || slot >= saleSlotCount() || quantity <= 0 || quantity > saleStack(slot).m_41613_())
            return reject(Status.INVALID_OFFER);
        var bundle = RuntimeCatalogContexts.get().require(player.m_9236_());
        // The supplier reports whether this click is still the current, uninvalidated one and the
        // player still has this menu open and valid; it is handed to sales.sell along with the
        // snapshot's sell quotes.
        var result = sales.sell(player, slot, quantity, bundle.traderCatalog(), opening.sellQuotes(),
                pricingRank(), equipmentTradeBasisPoints(), () -> actionInFlight && !actionInvalidated
                        && player == inventory.f_35978_ && player.f_36096_ == this && m_6875_(player));
        if (!result.success()) return reject(Status.fromReason(result.reason()));
        accept(Status.SOLD, result.money());
        return true;
    }
    private boolean buy(ServerPlayer player, int id) {
        var bundle = RuntimeCatalogContexts.get().require(player.m_9236_());
        int index = id - BUY_BUTTON_BASE;
        // Ids from 0 to 999 give a negative index and are rejected here, as are indexes past the
        // snapshot's offers.
        if (index < 0 || index >= opening.offers().size()) return reject(Status.INVALID_OFFER);
        long day = currentWorldDay(player);
        // The stock epoch for the current day must equal the one captured at opening; once the day
        // maps to a new epoch, the shown offers are stale.
        long epoch = stock.stockEpoch(day);
        if (epoch != opening.stockEpoch()) return reject(Status.STOCK_CHANGED);
        var visible = opening.offers().get(index);
        List<VendingStockService.Offer> current;
        try {
            // Regenerates the offers for this node, epoch and tier so the offer the player saw can
            // be compared with current stock; any RuntimeException maps to UNAVAILABLE.
            current = stock.generate(bundle.traderCatalog(), ((ServerLevel) player.m_9236_()).m_7328_(),
                    opening.stableNodeKey(), epoch, opening.effectiveTier());
        } catch (RuntimeException ignored) {
            return reject(Status.UNAVAILABLE);
        }
        var match = current.stream().filter(offer -> offer.itemId().equals(visible.itemId())).findFirst().orElse(null);
        // The offer must still exist with the same cycle quantity and unit price as at opening,
        // otherwise STOCK_CHANGED.
        if (match == null || match.cycleQuantity() != visible.cycleQuantity() || match.unitPrice() != visible.unitPrice())
            return reject(Status.STOCK_CHANGED);
        var stockData = VendingStockSavedData.get(player.m_9236_().m_7654_());
        // The purchase uses the freshly generated match, not the offer from the opening snapshot.
        var result = transactions.buyOne(player, stockData, opening.stableNodeKey(), epoch, match,
                                bundle.traderCatalog(), pricingRank(), equipmentTradeBasisPoints());
        if (!result.success()) return reject(Status.fromReason(result.reason()));
        accept(Status.PURCHASED, result.money());
        return true;
    }

    public int remaining(int index) {
        // Indexes outside the snapshot's offers read as 0, which keeps callers out of the pricing
        // slots that follow the remaining run.
        return index >= 0 && index < opening.offers().size() ? state.m_6413_(DATA_REMAINING_BASE + index) : 0;
    }
    /**
     * Returns true like a success so the click counts as handled; the status slot carries the
     * rejection and lastAmount is 0.
     */
    private boolean reject(Status status) { accept(status, 0); return true; }
    private void accept(Status status, int lastAmount) {
        state.m_8050_(DATA_STATUS, status.code);
        state.m_8050_(DATA_LAST_AMOUNT, lastAmount);
        // The revision advances on every reply and wraps within 15 bits (32767 + 1 becomes 0), so
        // a repeated identical status still shows up as a new reply.
        state.m_8050_(DATA_REPLY_REVISION, (state.m_6413_(DATA_REPLY_REVISION) + 1) & 0x7fff);
        refreshServerState();
        m_38946_();
    }
    private void refreshServerState() {
        if (!(inventory.f_35978_ instanceof ServerPlayer player)) return;
        // currency.count is clamped to 0..Integer.MAX_VALUE before splitting, so 100000 becomes
        // low 1696 and high 3.
        int money = (int) Math.max(0, Math.min(Integer.MAX_VALUE, currency.count(player)));
        state.m_8050_(DATA_MONEY, money & 0x7fff);
        state.m_8050_(DATA_MONEY_HIGH, money >>> 15);
        state.m_8050_(DATA_WORLD_DAY, (int) Math.min(Integer.MAX_VALUE, currentWorldDay(player)));
        // Day and time of day come from the same linear time: with 30000 the day is 30000 / 24000
        // + 1 = 2 and the time is 30000 mod 24000 = 6000.
        state.m_8050_(DATA_DAY_TIME, (int) Math.floorMod(B7CoreRegeln.linear(player.m_284548_().m_46468_()), 24_000L));
        var stockData = VendingStockSavedData.get(player.m_284548_().m_7654_());
        // Remaining counts are read for the snapshot's epoch and offers, one slot per offer
        // starting at DATA_REMAINING_BASE.
        for (int i = 0; i < opening.offers().size(); i++) {
            var offer = opening.offers().get(i);
            state.m_8050_(DATA_REMAINING_BASE + i, stockData.remaining(opening.stableNodeKey(), opening.stockEpoch(),
                    offer.itemId(), offer.cycleQuantity()));
        }
    }
    @Override
    public void m_38946_() {
        // Slots are refreshed before every broadcast, and the menu held in the player's f_36095_
        // is broadcast as well.
        refreshServerState();
        if (inventory.f_35978_ instanceof ServerPlayer player) player.f_36095_.m_38946_();
        super.m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // When m_5776_ holds for the player's level this always passes; the checks below run only
        // for a ServerPlayer.
        if (player.m_9236_().m_5776_()) return true;
        if (!(player instanceof ServerPlayer server)
                || !opening.dimension().equals(server.m_9236_().m_46472_().m_135782_().toString())) return false;
        var position = new BlockPos(opening.interactionX(), opening.interactionY(), opening.interactionZ());
        // The loot node at the interaction position must still be a VENDING_SHOP with the same
        // stable key and pass the loot object profile check, so a replaced or changed node ends
        // access.
        if (!PortReach.canInteractWithBlock(server, position, 0.0D)) return false;
        return SettlementIndexSavedData.get(server.m_9236_().m_7654_())
                .lootNodeAt(opening.dimension(), position)
                .filter(found -> found.node().mode() == LootNodeMode.VENDING_SHOP)
                .filter(found -> found.node().stableKey().equals(opening.stableNodeKey()))
                .filter(found -> RuntimeCatalogContexts.get().require((ServerLevel) server.m_9236_())
                        .lootObjectProfiles().validates((ServerLevel) server.m_9236_(), found.node()))
                .isPresent();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returns the empty stack for every index, so no stack is moved.
        return ItemStack.f_41583_;
    }

    private static long currentWorldDay(ServerPlayer player) {
        // floorDiv keeps negative times consistent: a linear time of -1 gives day 0, not day 1.
        return Math.floorDiv(B7CoreRegeln.linear(player.m_284548_().m_46468_()), 24_000L) + 1L;
    }

    public enum Status {
        READY(0), PURCHASED(1), OUT_OF_STOCK(2), INSUFFICIENT_MONEY(3), INVENTORY_FULL(4),
        STOCK_CHANGED(5), INVALID_OFFER(6), CURRENCY_UNAVAILABLE(7), UNAVAILABLE(8),
        PRICE_CHANGED(9), SOLD(10), UNSAFE_ITEM(11);
        private final int code;
        Status(int code) { this.code = code; }
        static Status fromCode(int code) {
            // Unknown codes fall back to UNAVAILABLE.
            for (var status : values()) if (status.code == code) return status;
            return UNAVAILABLE;
        }
        static Status fromReason(String reason) {
            // Several reason strings share one status, and any unlisted reason becomes
            // UNAVAILABLE.
            return switch (reason) {
                case "out_of_stock" -> OUT_OF_STOCK;
                case "price_changed" -> PRICE_CHANGED;
                case "insufficient_money" -> INSUFFICIENT_MONEY;
                case "inventory_full_rolled_back" -> INVENTORY_FULL;
                case "stale_or_forged_price" -> STOCK_CHANGED;
                case "invalid_offer", "not_reviewed_drink", "not_in_verified_catalog" -> INVALID_OFFER;
                case "currency_unavailable" -> CURRENCY_UNAVAILABLE;
                case "insufficient_safe_items", "invalid_quantity", "removal_unconfirmed" -> UNSAFE_ITEM;
                default -> UNAVAILABLE;
            };
        }
    }
}
