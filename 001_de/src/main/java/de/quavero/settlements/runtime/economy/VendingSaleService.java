/*
 * Sells a quantity of items from one player inventory slot for catalog currency and returns a
 * Result, refusing with a reason string at the first failed check. Checks run in this order:
 * reentry on the same thread, caller and server identity, an owner snapshot, terms admission,
 * catalog and quote match, and then a sale plan. VendingSaleInventoryScope.prepare then stages the
 * item debit and the currency payout. A second round of the same checks follows, and only then
 * does commit() apply the sale. The try-with-resources closes the scope on every return, and the
 * per-thread marker is cleared in finally.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Server-authoritative vending sale core with compensation-safe inventory debit.
 */
public final class VendingSaleService {
    /**
     * Holds the sale that is in progress on the current thread, so a nested call can detect it.
     */
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();
    private final CurrencyAdapter currency = new CurrencyAdapter();

    public Result sell(ServerPlayer player, int slot, int quantity,
        TraderCatalog.Snapshot catalog, Map<String, TraderMenuData.SellQuoteView> quotes,
        int quoteCodec, int termsDigest, BooleanSupplier ownerValid) {
        // A nested sell on the same thread is refused, and it flags the outer attempt so the outer
        // call fails its recheck with price_changed instead of committing.
        Attempt prior = ACTIVE.get();
        if (prior != null) {
            prior.invalidated = true;
            return Result.rejected("reentrant_sale");
        }
        // Exact class comparison refuses subclasses of ServerPlayer, and a null ownerValid is
        // refused before it is ever called.
        if (player == null || player.getClass() != ServerPlayer.class
            || ownerValid == null || player.m_9236_().m_5776_()) {
            return Result.rejected("server_only");
        }
        // The marker is set only after the early refusals, so those returns leave nothing behind;
        // from here on the finally block removes it.
        Attempt attempt = new Attempt();
        ACTIVE.set(attempt);
        try {
            CharacterProgressionApi.ProviderWitness progression =
                CharacterProgressionApi.providerWitness();
            Inventory inventory = player.m_150109_();
            ServerLevel level = player.m_284548_();
            MinecraftServer server = level.m_7654_();
            // Exact class checks on inventory and level, together with the server and player-list
            // class names, refuse any substituted implementation.
            if (inventory.getClass() != Inventory.class || level.getClass() != ServerLevel.class
                || !nativeServerAndList(server)) {
                return Result.rejected("invalid_owner");
            }
            UUID owner = player.m_20148_();
            ServerGamePacketListenerImpl connection = player.f_8906_;
            AbstractContainerMenu menu = player.f_36096_;
            // The selected index and the level tick are captured here so sameOwner can later
            // detect any change between these checks and commit, even a single tick passing.
            int selectedSnapshot = inventory.f_35977_;
            long tickSnapshot = level.m_46467_();
            if (!sameOwner(player, inventory, level, owner, connection, menu,
                selectedSnapshot, tickSnapshot)) {
                return Result.rejected("invalid_owner");
            }
            if (!ownerValid.getAsBoolean()) return Result.rejected("invalid_owner");
            // With no bound progression provider, only quoteCodec 0 is accepted. For example,
            // codec 3 with no provider is refused here, and again just before commit.
            if (!progression.bound() && quoteCodec != 0) return Result.rejected("price_changed");
            FairTermsAccess.Admission admission =
                FairTermsAccess.admit(player, quoteCodec, termsDigest);
            if (admission == null) return Result.rejected("price_changed");
            if (!currency.available(catalog)) return Result.rejected("currency_unavailable");
            if (!InventoryDelivery.available(inventory)) {
                return Result.rejected("currency_unavailable");
            }
            NonNullList<ItemStack> storage = inventory.f_35974_;
            // Bounds are checked before storage.get. A slot of -1 or of storage.size() is refused,
            // and quantity must be in the range 1 to 64.
            if (slot < 0 || slot >= storage.size() || quantity <= 0 || quantity > 64) {
                return Result.rejected("invalid_quantity");
            }
            ItemStack stack = storage.get(slot);
            // The item's registry id string keys both the catalog lookup and the quote map, so the
            // quote must exist for the same id and carry terms equal to the catalog entry's.
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            TraderCatalogEntry entry = catalog.entry(itemId);
            TraderMenuData.SellQuoteView quote = quotes.get(itemId);
            if (entry == null || !entry.active() || quote == null
                || !quote.terms().equals(entry.quoteTerms())) {
                return Result.rejected("not_in_verified_catalog");
            }
            Optional<TraderTransactionService.SelectedSalePlan> plan =
                TraderTransactionService.selectedSalePlan(storage, slot, quantity,
                    entry, quoteCodec, termsDigest);
            if (plan.isEmpty()) return Result.rejected("insufficient_safe_items");
            TraderTransactionService.SelectedSalePlan selected = plan.orElseThrow();
            // Reference comparison: the plan must target the very stack object read from the slot,
            // not an equal copy.
            if (selected.stack() != stack) return Result.rejected("removal_unconfirmed");
            // A fresh ItemStack is built from the resolved currency, and an empty Optional becomes
            // null, which is refused below.
            ItemStack certifiedCurrency = currency.resolveCurrency()
                .map(ItemStack::new).orElse(null);
            if (certifiedCurrency == null) {
                return Result.rejected("currency_unavailable");
            }
            VendingSaleInventoryScope scope = VendingSaleInventoryScope.prepare(inventory,
                slot, stack, selected.quantity(), certifiedCurrency, selected.payout());
            // A null scope means the debit and payout could not be staged, and the refusal reports
            // inventory_full_rolled_back.
            if (scope == null) return Result.rejected("inventory_full_rolled_back");
            // Every return inside this block closes the scope, and only the path that reaches
            // commit() applies the sale.
            try (scope) {
                if (!scope.notifyChanges()) return Result.rejected("removal_unconfirmed");
                if (!admission.stillCurrent() || !ownerValid.getAsBoolean()) {
                    return Result.rejected("price_changed");
                }
                // Repeats the snapshot check after staging. It also catches an attempt flagged by
                // a nested call, and it fails if the scope reports that the original slot is no
                // longer current.
                if (!sameOwner(player, inventory, level, owner, connection, menu,
                    selectedSnapshot, tickSnapshot) || attempt.invalidated
                    || !scope.originalCurrent(selectedSnapshot)) {
                    return Result.rejected("price_changed");
                }
                if (progression.bound() && !progression.current()) {
                    return Result.rejected("price_changed");
                }
                if (!progression.bound() && quoteCodec != 0) {
                    return Result.rejected("price_changed");
                }
                attempt.claimed = true;
                scope.commit();
                // Quantity and money are taken from the plan rather than from the request
                // arguments.
                return new Result(true, "ok", selected.quantity(), selected.payout());
            }
        } finally {
            ACTIVE.remove();
        }
    }

    /**
     * Server and player-list classes are compared by name. Each must be one of its two listed
     * names, and any other implementation returns false.
     */
    private static boolean nativeServerAndList(MinecraftServer server) {
        String serverType = server.getClass().getName();
        if (!serverType.equals("net.minecraft.server.dedicated.DedicatedServer")
            && !serverType.equals("net.minecraft.client.server.IntegratedServer")) {
            return false;
        }
        String listType = server.m_6846_().getClass().getName();
        return listType.equals("net.minecraft.server.dedicated.DedicatedPlayerList")
            || listType.equals("net.minecraft.client.server.IntegratedPlayerList");
    }

    /**
     * Passes only if every field captured earlier still matches the player by reference and the
     * level tick is unchanged. The server's lookup by UUID must also return this same player
     * object, and the remaining state calls on the player must pass. A single mismatch fails the
     * whole check.
     */
    private static boolean sameOwner(ServerPlayer player, Inventory inventory, ServerLevel level,
        UUID owner, ServerGamePacketListenerImpl connection, AbstractContainerMenu menu,
        int selectedSlot, long tick) {
        MinecraftServer server = level.m_7654_();
        return player.m_9236_() == level && level.m_46467_() == tick && server.m_18695_()
            && player.f_36096_ == menu && player.f_8906_ == connection
            && player.m_150109_() == inventory && inventory.f_35977_ == selectedSlot
            && owner.equals(player.m_20148_()) && server.m_6846_().m_11259_(owner) == player
            && !player.m_213877_() && player.m_6084_() && !player.m_5833_()
            && !player.m_150110_().f_35937_ && !player.m_9232_();
    }

    public record Result(boolean success, String reason, int quantity, int money) {
        /**
         * Refusals carry zero quantity and zero money, so only the reason is meaningful.
         */
        private static Result rejected(String reason) { return new Result(false, reason, 0, 0); }
    }

    /**
     * Per-call state stored in ACTIVE; a nested call on the same thread sets invalidated.
     */
    private static final class Attempt {
        private boolean invalidated;
        private boolean claimed;
    }
}
