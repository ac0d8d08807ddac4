/*
 * Runs straight trader purchases and sales for a player against a verified catalog snapshot and
 * the player's current fair terms. Public buy and sell look up the catalog in the runtime catalog
 * contexts, then pass through overloads that fetch the pricing quote and admit the terms, and
 * finally validate, price and mutate. Each mutating path snapshots currency first and checks, just
 * before any change, that the admission and inventory are unchanged. It restores that snapshot if
 * delivery or deposit falls short or a runtime exception escapes. Sales are planned from one exact
 * slot by selectedSalePlan, priced by quoteSale and gated by safeForSale, which rejects stacks
 * carrying unrecognised custom data.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.item.TieredBrawlingItem;
import de.ixvenia.dtccore.port.SwingAnimation;
import de.ixvenia.dtccore.port.SwingAnimationType;
import de.ixvenia.dtccore.port.VanillaComponents;
import de.ixvenia.dtccore.port201.DataComponentType;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolTier;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.B7Haendler;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Straight-sale trader transactions with atomic rollback and condition/custom-data validation.
 */
public final class TraderTransactionService {
    /**
     * Managed component ids that safeForSale accepts inside b7_components, provided their value is
     * a quality from 1 to 6.
     */
    private static final ResourceLocation CORE_TIER = ResourceLocation.parse("b7_core:tool_tier");
    private static final ResourceLocation SURVIVAL_QUALITY = ResourceLocation.parse("b7_survival:equipment_quality");
    /**
     * Supplies the snapshot, availability, withdraw, deposit, restore and currency-item lookups
     * used by both trade directions.
     */
    private final CurrencyAdapter currency;

    public TraderTransactionService() { this(new CurrencyAdapter()); }

    /**
     * Package-private so that another adapter instance can be supplied instead of the default one.
     */
    TraderTransactionService(CurrencyAdapter currency) { this.currency = currency; }

    public TransactionResult buy(
            Player player,
            String itemId,
            int quantity
    ) {
        return buy(
                player,
                itemId,
                quantity,
                RuntimeCatalogContexts.get()
                        .require(player.m_9236_())
                        .traderCatalog());
    }

    TransactionResult buy(
            Player player,
            String itemId,
            int quantity,
            TraderCatalog.Snapshot catalog
    ) {
        // A null quote means the current terms cannot be established, and this is reported as
        // price_changed like any other stale-terms case.
        FairTermsAccess.PriceQuote terms =
                FairTermsAccess.pricingQuote(player);
        return terms == null
                ? TransactionResult.rejected("price_changed")
                : buy(
                        player,
                        itemId,
                        quantity,
                        catalog,
                        terms.rank(),
                        terms.equipmentBasisPoints());
    }

    TransactionResult buy(
            Player player,
            String itemId,
            int quantity,
            TraderCatalog.Snapshot catalog,
            int contractRank
    ) {
        // Buying with only a contract rank prices with zero equipment basis points.
        return buy(
                player,
                itemId,
                quantity,
                catalog,
                contractRank,
                0);
    }

    TransactionResult buy(
            Player player,
            String itemId,
            int quantity,
            TraderCatalog.Snapshot catalog,
            int contractRank,
            int equipmentBasisPoints
    ) {
        // Admission is taken before anything else, and stillCurrent is checked again right before
        // money moves, so terms that change mid-call reject the purchase.
        FairTermsAccess.Admission admission =
                FairTermsAccess.admit(
                        player,
                        contractRank,
                        equipmentBasisPoints);
        if (admission == null) {
            return TransactionResult.rejected("price_changed");
        }
        // One snapshot serves two purposes: it is the reference for the unchanged-inventory check
        // and the state restored on failure.
        CurrencyAdapter.InventorySnapshot before =
                currency.snapshot(player);
        // Every rejection from here up to the withdraw returns without touching money or items.
        if (quantity <= 0) return TransactionResult.rejected("invalid_quantity");
        TraderCatalogEntry entry = catalog.entry(itemId);
        if (entry == null || !entry.active()) return TransactionResult.rejected("not_in_verified_catalog");
        if (!currency.available(catalog)) return TransactionResult.rejected("currency_unavailable");
        var registry = BuiltInRegistries.f_257033_;
        Item item = registry.m_6612_(ResourceLocation.parse(itemId)).orElse(null);
        if (item == null) return TransactionResult.rejected("missing_registry_item");
        final int price;
        try {
            // FairTermsPricing.buy signals an unusable price or quantity by throwing
            // IllegalArgumentException, which becomes invalid_price_or_quantity.
            price = FairTermsPricing.buy(
                    entry.quoteTerms().buyUnitPrice(),
                    quantity,
                    contractRank,
                    equipmentBasisPoints);
        } catch (IllegalArgumentException invalidPrice) {
            return TransactionResult.rejected("invalid_price_or_quantity");
        }
        Inventory inventory = player.m_150109_();
        // If delivery cannot be guaranteed, the purchase is refused before any payment.
        if (!InventoryDelivery.available(inventory)) {
            return TransactionResult.rejected(
                    "inventory_delivery_uncertain");
        }
        // Last gate before mutation: if the admission went stale or the inventory differs from the
        // snapshot, the buyer is never charged a price quoted against old state.
        if (!admission.stillCurrent()
                || !FairTermsAccess.unchangedInventory(
                        player,
                        before)) {
            return TransactionResult.rejected("price_changed");
        }
        String rejection;
        try {
            // A failed withdraw returns at once, without going through currency.restore.
            if (!currency.withdraw(player, price)) {
                return TransactionResult.rejected("insufficient_money");
            }
            // The receipt is captured after payment and before insertion, so afterCommit compares
            // against the inventory as it was just before the goods arrived.
            ConfirmedInventoryGain.Snapshot receipt =
                    ConfirmedInventoryGain.capture(player);
            InventoryDelivery.Result delivery =
                    InventoryDelivery.insert(
                            inventory,
                            new ItemStack(item),
                            quantity);
            // Only a delivery with zero remainder counts as success; any remainder falls through
            // to restoring the pre-trade snapshot.
            if (delivery.remainder() == 0) {
                ConfirmedInventoryGain.afterCommit(
                        player,
                        receipt,
                        new ItemStack(item),
                        delivery.inserted());
                return new TransactionResult(
                        true,
                        "ok",
                        quantity,
                        price);
            }
            rejection = "inventory_full_rolled_back";
        } catch (RuntimeException unexpected) {
            rejection = "transaction_error_rolled_back";
        }
        currency.restore(player, before);
        return TransactionResult.rejected(rejection);
    }

    public TransactionResult sell(
            Player player,
            String itemId,
            int quantity
    ) {
        return sell(
                player,
                itemId,
                quantity,
                RuntimeCatalogContexts.get()
                        .require(player.m_9236_())
                        .traderCatalog());
    }

    TransactionResult sell(
            Player player,
            String itemId,
            int quantity,
            TraderCatalog.Snapshot catalog
    ) {
        // Scans slots in order and sells from the first stack whose registry id text equals
        // itemId, that alone holds at least quantity and that passes safeForSale. Stacks are never
        // combined, so asking for 10 with two stacks of 6 yields insufficient_safe_items.
        Inventory inventory = player.m_150109_();
        NonNullList<ItemStack> items = inventory.f_35974_;
        for (int index = 0; index < items.size(); index++) {
            ItemStack stack = items.get(index);
            if (!stack.m_41619_()
                    && BuiltInRegistries.f_257033_
                            .m_7981_(stack.m_41720_())
                            .toString()
                            .equals(itemId)
                    && stack.m_41613_() >= quantity
                    && safeForSale(stack)) {
                // The chosen slot is validated again from scratch by sellSelected, so this scan
                // only selects a slot.
                return sellSelected(
                        player,
                        index,
                        quantity,
                        catalog);
            }
        }
        return TransactionResult.rejected("insufficient_safe_items");
    }

    TransactionResult sellSelected(
            Player player,
            int slot,
            int quantity,
            TraderCatalog.Snapshot catalog
    ) {
        FairTermsAccess.PriceQuote terms =
                FairTermsAccess.pricingQuote(player);
        if (terms == null) {
            return TransactionResult.rejected("price_changed");
        }
        return sellSelected(
                player,
                slot,
                quantity,
                catalog,
                terms.rank(),
                terms.equipmentBasisPoints());
    }

    TransactionResult sellSelected(
            Player player,
            int slot,
            int quantity,
            TraderCatalog.Snapshot catalog,
            int contractRank
    ) {
        return sellSelected(
                player,
                slot,
                quantity,
                catalog,
                contractRank,
                0);
    }

    TransactionResult sellSelected(
            Player player,
            int slot,
            int quantity,
            TraderCatalog.Snapshot catalog,
            int contractRank,
            int equipmentBasisPoints
    ) {
        // From here on, every result, including each rejection, is passed through rentVerkauft
        // before it is returned.
        FairTermsAccess.Admission quote =
                FairTermsAccess.admit(
                        player,
                        contractRank,
                        equipmentBasisPoints);
        if (quote == null) {
            return rentVerkauft(
                    player,
                    TransactionResult.rejected("price_changed"));
        }
        CurrencyAdapter.InventorySnapshot before =
                currency.snapshot(player);
        NonNullList<ItemStack> items = player.m_150109_().f_35974_;
        // The 64 cap applies regardless of the item, and a slot outside the main list is refused
        // as invalid_quantity.
        if (slot < 0 || slot >= items.size()
                || quantity <= 0
                || quantity > 64) {
            return rentVerkauft(
                    player,
                    TransactionResult.rejected("invalid_quantity"));
        }
        ItemStack stack = items.get(slot);
        // This copy is compared with the live stack just before mutation to detect in-place
        // changes made during validation.
        ItemStack selectedBefore = stack.m_41777_();
        if (!safeForSale(stack)
                || quantity > stack.m_41613_()) {
            return rentVerkauft(
                    player,
                    TransactionResult.rejected("insufficient_safe_items"));
        }
        // The catalog entry is looked up by the id of the stack actually in the slot, not by an id
        // from the caller.
        String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        TraderCatalogEntry entry = catalog.entry(itemId);
        if (entry == null || !entry.active()) {
            return rentVerkauft(
                    player,
                    TransactionResult.rejected("not_in_verified_catalog"));
        }
        if (!currency.available(catalog)) {
            return rentVerkauft(
                    player,
                    TransactionResult.rejected("currency_unavailable"));
        }
        // The plan repeats the slot, quantity and safety checks and computes the payout; it is
        // empty when selling is disabled, the payout is not positive, or pricing throws.
        Optional<SelectedSalePlan> selectedPlan =
                selectedSalePlan(
                        items,
                        slot,
                        quantity,
                        entry,
                        contractRank,
                        equipmentBasisPoints);
        if (selectedPlan.isEmpty()) {
            return rentVerkauft(
                    player,
                    TransactionResult.rejected("invalid_price_or_quantity"));
        }
        SelectedSalePlan plan = selectedPlan.get();
        Inventory inventory = player.m_150109_();
        if (!InventoryDelivery.available(inventory)) {
            return rentVerkauft(
                    player,
                    TransactionResult.rejected(
                            "inventory_delivery_uncertain"));
        }
        // Besides the quote and inventory snapshot, the slot must still hold the same stack
        // object, and that stack must still satisfy ItemStack.m_41728_ against selectedBefore.
        if (!quote.stillCurrent()
                || !FairTermsAccess.unchangedInventory(
                        player,
                        before)
                || items.get(slot) != stack
                || !ItemStack.m_41728_(stack, selectedBefore)) {
            return rentVerkauft(
                    player,
                    TransactionResult.rejected("price_changed"));
        }
        String rejection;
        try {
            // Items are taken from the planned stack before payment, so a short or failing deposit
            // depends on currency.restore(before) to undo the removal.
            plan.stack().m_41774_(plan.quantity());
            ConfirmedInventoryGain.Snapshot receipt =
                    ConfirmedInventoryGain.capture(player);
            CurrencyAdapter.DepositResult deposited =
                    currency.deposit(player, plan.payout());
            // A partial deposit is not accepted; only complete() leads to success.
            if (deposited.complete()) {
                inventory.m_6596_();
                try {
                    // The gain notice is sent only when a currency item resolves, and a failure
                    // inside it cannot undo a sale that has already been applied.
                    currency.resolveCurrency().ifPresent(
                            currencyItem ->
                                    ConfirmedInventoryGain.afterCommit(
                                            player,
                                            receipt,
                                            new ItemStack(currencyItem),
                                            deposited.inserted()));
                } catch (RuntimeException | LinkageError ignored) {
                    // The mutation already succeeded; only the optional reward notice failed.
                }
                return rentVerkauft(
                        player,
                        new TransactionResult(
                                true,
                                "ok",
                                plan.quantity(),
                                plan.payout()));
            }
            rejection = "inventory_full_rolled_back";
        } catch (RuntimeException unexpected) {
            rejection = "transaction_error_rolled_back";
        }
        // Both failure paths, an incomplete deposit and an exception, share this restore to the
        // pre-sale snapshot.
        currency.restore(player, before);
        return rentVerkauft(
                player,
                TransactionResult.rejected(rejection));
    }

    /**
     * Hands each sale result and the player to B7Haendler.verkauft and returns whatever it returns
     * in place of the original result.
     */
    private static TransactionResult rentVerkauft(
            Player player,
            TransactionResult result
    ) {
        return B7Haendler.verkauft(result, player);
    }

    /**
     * Plans the sale of part of one inventory stack; the payout is derived from that exact stack.
     */
    static Optional<SelectedSalePlan> selectedSalePlan(
            List<ItemStack> items,
            int slot,
            int quantity,
            TraderCatalogEntry entry
    ) {
        return selectedSalePlan(
                items,
                slot,
                quantity,
                entry,
                0);
    }

    static Optional<SelectedSalePlan> selectedSalePlan(
            List<ItemStack> items,
            int slot,
            int quantity,
            TraderCatalogEntry entry,
            int contractRank
    ) {
        return selectedSalePlan(
                items,
                slot,
                quantity,
                entry,
                contractRank,
                0);
    }

    static Optional<SelectedSalePlan> selectedSalePlan(
            List<ItemStack> items,
            int slot,
            int quantity,
            TraderCatalogEntry entry,
            int contractRank,
            int equipmentBasisPoints
    ) {
        // Pure planning step that never mutates; the slot and quantity bounds match those checked
        // in sellSelected.
        if (slot < 0 || slot >= items.size() || quantity <= 0 || quantity > 64
                || entry == null || !entry.active()) {
            return Optional.empty();
        }
        ItemStack stack = items.get(slot);
        // The entry must name exactly the item in the slot, so a plan can never price one item
        // using another item's entry.
        if (!safeForSale(stack) || quantity > stack.m_41613_()
                || !entry.item().equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString())) {
            return Optional.empty();
        }
        try {
            TraderQuoteRules.Terms terms =
                    entry.quoteTerms();
            if (!terms.saleEnabled()) return Optional.empty();
            int payout = quoteSale(
                    terms,
                    stack,
                    quantity,
                    contractRank,
                    equipmentBasisPoints);
            // A non-positive payout gives no plan, so items are never taken for nothing.
            if (payout <= 0) return Optional.empty();
            return Optional.of(new SelectedSalePlan(stack, quantity, payout));
        } catch (IllegalArgumentException invalidPrice) {
            return Optional.empty();
        }
    }

    static int quoteSale(
            TraderQuoteRules.Terms terms,
            ItemStack stack,
            int quantity
    ) {
        return quoteSale(terms, stack, quantity, 0);
    }

    static int quoteSale(
            TraderQuoteRules.Terms terms,
            ItemStack stack,
            int quantity,
            int contractRank
    ) {
        return quoteSale(terms, stack, quantity, contractRank, 0);
    }

    static int quoteSale(
            TraderQuoteRules.Terms terms,
            ItemStack stack,
            int quantity,
            int contractRank,
            int equipmentBasisPoints
    ) {
        // When stack.m_41763_() is false, both condition arguments are passed as 0; otherwise they
        // are m_41776_ and m_41773_, in that order.
        return FairTermsPricing.sell(
                terms,
                quantity,
                stack.m_41763_()
                        ? stack.m_41776_()
                        : 0,
                stack.m_41763_()
                        ? stack.m_41773_()
                        : 0,
                contractRank,
                equipmentBasisPoints);
    }

    /** Sale plan fixed before any money or item mutation. */
    record SelectedSalePlan(ItemStack stack, int quantity, int payout) {}

    /**
     * Conservative sale safeguard: conditions and durability may be preserved, but arbitrary custom data
     * makes the stack unsellable.
     */
    public static boolean safeForSale(ItemStack stack) {
        // Empty stacks and the currency item itself are never sellable.
        if (stack.m_41619_()
                || CurrencyAdapter.MONEY_ID.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()))) {
            return false;
        }
        // A present tier must be a valid quality and becomes the expected tier; without one it
        // stays 0, which later refuses max-damage and swing-animation patches.
        Integer effectiveTier = ModDataComponents.TOOL_TIER.get(stack);
        int expectedTier = 0;
        if (effectiveTier != null) {
            if (!validQuality(effectiveTier)) return false;
            expectedTier = effectiveTier;
        }
        CompoundTag tag = stack.m_41783_();
        // Stacks with no tag at all carry no custom data and are sellable.
        if (tag == null) return true;
        // Only vanilla damage and the b7_components container are allowed; any other key rejects the sale.
        for (String key : tag.m_128431_()) {
            if ("Damage".equals(key)) {
                // Damage is allowed only on stacks where m_41763_ holds, and only within 0 to
                // m_41776_ inclusive.
                int damage = tag.m_128451_(key);
                if (!stack.m_41763_()
                        || damage < 0
                        || damage > stack.m_41776_()) {
                    return false;
                }
            } else if ("b7_components".equals(key)) {
                continue;
            } else {
                return false;
            }
        }
        // Component-patch removals (keys starting with '!') are rejected.
        CompoundTag managedTags = tag.m_128469_("b7_components");
        for (String key : managedTags.m_128431_()) {
            if (key.startsWith("!")) return false;
            // Every managed key must parse as an id, and any id not handled below rejects the
            // sale.
            ResourceLocation id = ResourceLocation.m_135820_(key);
            if (id == null) return false;
            if (id.equals(VanillaComponents.MAX_DAMAGE.id())) {
                Integer effectiveMaxDamage = VanillaComponents.MAX_DAMAGE.patch(stack).orElse(null);
                int baseMaxDamage = stack.m_41720_().m_41462_();
                // A patched max damage must equal the base value times the tier's durability
                // multiplier, rounded and at least 1. With a base of 250 and a multiplier of 1.5,
                // only 375 passes.
                if (expectedTier == 0
                        || baseMaxDamage <= 0
                        || effectiveMaxDamage == null
                        || effectiveMaxDamage != Math.max(
                                1,
                                (int) Math.round(
                                        baseMaxDamage * ToolTier.byNumber(expectedTier).durabilityMultiplier()))) {
                    return false;
                }
            } else if (id.equals(ModDataComponents.SWING_ANIMATION.id())) {
                SwingAnimation effectiveAnimation = ModDataComponents.SWING_ANIMATION.get(stack);
                // A swing-animation patch is accepted only on a tiered TieredBrawlingItem, and
                // only if it equals a NONE animation using the brawling cycle ticks for that tier.
                if (expectedTier == 0
                        || !(stack.m_41720_() instanceof TieredBrawlingItem)
                        || !new SwingAnimation(
                                SwingAnimationType.NONE,
                                TieredToolSystem.brawlingCycleTicks(
                                        stack,
                                        ToolTier.byNumber(expectedTier))).equals(effectiveAnimation)) {
                    return false;
                }
            } else if (!(CORE_TIER.equals(id) || SURVIVAL_QUALITY.equals(id))) {
                return false;
            } else {
                // A registered component is read from the stack; an unregistered one falls back to
                // the raw tag's integer value, and any non-numeric tag gives null, which fails
                // validation.
                DataComponentType<?> component = DataComponentType.byId(id);
                Object managed = component == null
                        ? managedTags.m_128423_(key) instanceof NumericTag numeric
                                ? Integer.valueOf(numeric.m_7047_())
                                : null
                        : component.get(stack);
                if (!validQuality(managed)) return false;
            }
        }
        return true;
    }

    private static boolean validQuality(Object value) {
        // True only for an Integer from 1 to 6; null and every other type are false.
        return value instanceof Integer quality && quality >= 1 && quality <= 6;
    }

    /**
     * Test-sized helpers that price a single unit using terms built from a base buy price and a
     * rate.
     */
    static int saleUnitPrice(int baseBuy, double rate, ItemStack stack) {
        return quoteSale(TraderQuoteRules.terms(baseBuy, rate, null, null), stack, 1);
    }

    static int saleUnitPrice(int baseBuy, double rate, int condition, int maxCondition) {
        return TraderQuoteRules.sell(TraderQuoteRules.terms(baseBuy, rate, null, null), 1, condition, maxCondition, 0);
    }

    /**
     * Rejected results always carry zero quantity and zero money, so only successful results
     * report amounts.
     */
    public record TransactionResult(boolean success, String reason, int quantity, int money) {
        static TransactionResult rejected(String reason) { return new TransactionResult(false, reason, 0, 0); }
    }
}
