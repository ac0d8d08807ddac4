/*
 * Sells one vending unit for currency, accepting the sale only after a chain of checks and undoing
 * partial work when a later step fails. The public buyOne rejects non-server callers and looks up
 * the level's trader catalog; the overloads then fill in the pricing quote before the full
 * overload does the work. Inside one section synchronized on the stock ledger, the order is:
 * snapshot the inventory, reserve a unit, check space, re-confirm admission and an unchanged
 * inventory, withdraw money, insert the item and verify that exactly one arrived. Every failure
 * returns a rejected result with a reason code and zero quantity and money.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.economy.ConfirmedInventoryGain;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.FairTermsAccess;
import de.quavero.settlements.runtime.economy.FairTermsPricing;
import de.quavero.settlements.runtime.economy.InventoryDelivery;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public final class VendingTransactionService {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * One adapter instance serves every purchase through this service.
	 */
	private final CurrencyAdapter currency = new CurrencyAdapter();

	public TransactionResult buyOne(Player player,
			VendingStockSavedData data, String stockKey,
			long localDay, VendingStockService.Offer offer) {
		// Rejects any player that is not a ServerPlayer, or whose level reports the m_5776_ flag,
		// before the catalog lookup.
		if (!(player instanceof ServerPlayer) || player.m_9236_().m_5776_()) {
			return TransactionResult.rejected("server_only");
		}
		TraderCatalog.Snapshot catalog = RuntimeCatalogContexts.get()
				.require(player.m_9236_()).traderCatalog();
		return buyOne(player, data, stockKey, localDay, offer, catalog);
	}

	/**
	 * Transaction overload for a caller-supplied {@link TraderCatalog.Snapshot};
	 * the pricing quote is taken from the player's current terms.
	 */
	TransactionResult buyOne(Player player,
			VendingStockSavedData data, String stockKey,
			long localDay, VendingStockService.Offer offer,
			TraderCatalog.Snapshot catalog) {
		FairTermsAccess.PriceQuote quote =
				FairTermsAccess.pricingQuote(player);
		// A missing quote is reported as price_changed, the same code used when the admission
		// becomes stale later.
		return quote == null
				? TransactionResult.rejected("price_changed")
				: buyOne(player, data, stockKey, localDay, offer, catalog,
						quote.rank(), quote.equipmentBasisPoints());
	}

	TransactionResult buyOne(Player player,
			VendingStockSavedData data, String stockKey,
			long localDay, VendingStockService.Offer offer,
			TraderCatalog.Snapshot catalog, int reputationRank) {
		// Uses zero equipment basis points with the given rank.
		return buyOne(player, data, stockKey, localDay, offer, catalog,
				reputationRank, 0);
	}

	TransactionResult buyOne(Player player,
			VendingStockSavedData data, String stockKey,
			long localDay, VendingStockService.Offer offer,
			TraderCatalog.Snapshot catalog, int reputationRank,
			int equipmentBasisPoints) {
		// The admission is kept so that stillCurrent can re-check it after the stock reservation;
		// a null admission rejects at once.
		FairTermsAccess.Admission admission = FairTermsAccess.admit(
				player, reputationRank, equipmentBasisPoints);
		if (admission == null) {
			return TransactionResult.rejected("price_changed");
		}
		if (data == null || offer == null) {
			return TransactionResult.rejected("invalid_offer");
		}
		// Checked before any ledger access, so a stopped inventory leaves the ledger exactly as it
		// was.
		if (!InventoryDelivery.available(player.m_150109_())) {
			return TransactionResult.rejected("inventory_delivery_unavailable");
		}
		String itemId = offer.itemId();
		TraderCatalogEntry reviewed = catalog.entry(itemId);
		// Only active catalog entries in the DRINK category qualify, and the b7_core:dollars id is
		// refused even if it is listed as a drink.
		if (reviewed == null || !reviewed.active()
				|| reviewed.parsedCategory() != TraderCategory.DRINK
				|| "b7_core:dollars".equals(itemId)) {
			return TransactionResult.rejected("not_reviewed_drink");
		}
		if (!this.currency.available(catalog)) {
			return TransactionResult.rejected("currency_unavailable");
		}
		Item item;
		try {
			item = BuiltInRegistries.f_257033_.m_6612_(
					ResourceLocation.parse(itemId)).orElse(null);
		} catch (RuntimeException malformed) {
			return TransactionResult.rejected("missing_registry_item");
		}
		if (item == null) {
			return TransactionResult.rejected("missing_registry_item");
		}
		int reviewedUnitPrice;
		try {
			reviewedUnitPrice = VendingStockService.reviewedUnitPrice(reviewed);
		} catch (RuntimeException indeterminate) {
			return TransactionResult.rejected("invalid_reviewed_price");
		}
		// The offer's price must equal the catalog's reviewed price; an offer saying 5 against a
		// reviewed price of 7 is rejected.
		if (offer.unitPrice() != reviewedUnitPrice) {
			return TransactionResult.rejected("stale_or_forged_price");
		}
		int exactCost;
		try {
			// exactCost can differ from the unit price with rank and equipment, and it is what is
			// withdrawn and reported as money.
			exactCost = vendingTotal(
					reviewedUnitPrice, reputationRank, equipmentBasisPoints);
		} catch (RuntimeException indeterminate) {
			return TransactionResult.rejected("invalid_reviewed_price");
		}
		// Reservation, payment and delivery are serialised per stock ledger.
		synchronized (data) {
			CurrencyAdapter.InventorySnapshot beforeReservation;
			try {
				// The snapshot is taken before the reservation, so a later restore returns the
				// inventory to its state before the purchase.
				beforeReservation = this.currency.snapshot(player);
				if (!data.reserveOne(stockKey, localDay, itemId,
						offer.cycleQuantity())) {
					return TransactionResult.rejected("out_of_stock");
				}
			} catch (RuntimeException invalid) {
				LOGGER.error("DTC rejected invalid vending transaction input for"
						+ " {} / {} / {}", stockKey, localDay, itemId, invalid);
				return TransactionResult.rejected("invalid_offer");
			}
			try {
				ItemStack delivery = new ItemStack(item, 1);
				// Space is checked before money is withdrawn, so a full inventory costs nothing.
				// From here on, each rejection rolls back the reserved unit.
				if (!canAcceptOne(player, delivery)) {
					data.rollbackOne(stockKey, localDay, itemId);
					return TransactionResult.rejected(
							"inventory_full_rolled_back");
				}
				// Re-check the pricing admission and the inventory after the
				// stock reservation and before payment is withdrawn.
				if (!admission.stillCurrent()
						|| !FairTermsAccess.unchangedInventory(
								player, beforeReservation)) {
					data.rollbackOne(stockKey, localDay, itemId);
					return TransactionResult.rejected("price_changed");
				}
				if (!this.currency.withdraw(player, exactCost)) {
					data.rollbackOne(stockKey, localDay, itemId);
					return TransactionResult.rejected("insufficient_money");
				}
				ConfirmedInventoryGain.Snapshot deliveryGain =
						ConfirmedInventoryGain.capture(player);
				// Success requires that insertion reports true, that the delivery stack was
				// emptied, and that the matching total grew by exactly one, for example from 3 to
				// 4.
				long itemsBeforeDelivery = countMatching(player, delivery);
				boolean inserted = player.m_150109_().m_36054_(delivery);
				long deliveredCount = countMatching(
						player, new ItemStack(item, 1));
				if (!inserted || !delivery.m_41619_()
						|| deliveredCount != itemsBeforeDelivery + 1L) {
					// Insertion did not place exactly one item: restore the
					// inventory, and the stock unit only if that succeeded.
					boolean inventoryRestored = restoreInventory(player, beforeReservation,
							stockKey, localDay, itemId);
					// The stock unit is returned only when the inventory restore succeeded;
					// otherwise the unit stays consumed.
					if (inventoryRestored) {
						data.rollbackOne(stockKey, localDay, itemId);
					}
					return TransactionResult.rejected(
							"inventory_full_rolled_back");
				}
				player.m_150109_().m_6596_();
				ConfirmedInventoryGain.afterCommit(
						player, deliveryGain, new ItemStack(item, 1), 1);
				// A sale reports quantity 1 and the exact cost charged.
				return new TransactionResult(true, "ok", 1, exactCost);
			} catch (RuntimeException bookkeepingFailure) {
				// The stock unit is returned only if the inventory was restored.
				boolean inventoryRestored = restoreInventory(player, beforeReservation,
						stockKey, localDay, itemId);
				if (inventoryRestored) {
					data.rollbackOne(stockKey, localDay, itemId);
				}
				LOGGER.error("DTC paid vending transaction failed for {} / {} / {}",
						stockKey, localDay, itemId, bookkeepingFailure);
				return TransactionResult.rejected(
						"transaction_error_rolled_back");
			}
		}
	}

	/**
	 * Price of one unit at the given reputation rank and equipment basis points.
	 */
	static int vendingTotal(
			int unitPrice, int reputationRank, int equipmentBasisPoints) {
		return FairTermsPricing.buy(
				unitPrice, 1, reputationRank, equipmentBasisPoints);
	}

	/**
	 * Whether an empty or stackable main-inventory slot, or the offhand slot,
	 * can take one more of the delivered item.
	 */
	private static boolean canAcceptOne(Player player, ItemStack delivery) {
		// An empty offhand does not count as space, because hasRemainingSpace requires a non-empty
		// stack; only empty slots in this list do.
		for (ItemStack existing : player.m_150109_().f_35974_) {
			if (existing.m_41619_() || hasRemainingSpace(existing, delivery)) {
				return true;
			}
		}
		return hasRemainingSpace(player.m_150109_().m_8020_(40), delivery);
	}

	/**
	 * The existing stack must match the delivered item and its components, be stackable, and be
	 * below its maximum; a stack of 63 out of 64 qualifies.
	 */
	private static boolean hasRemainingSpace(ItemStack existing, ItemStack delivery) {
		return !existing.m_41619_()
				&& ItemStack.m_150942_(existing, delivery)
				&& existing.m_41753_()
				&& existing.m_41613_() < existing.m_41741_();
	}

	/**
	 * Unlike the test's count helper, this also adds the stack in slot 40.
	 */
	private static long countMatching(Player player, ItemStack sample) {
		long total = 0L;
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (ItemStack.m_150942_(stack, sample)) {
				total += stack.m_41613_();
			}
		}
		ItemStack offhand = player.m_150109_().m_8020_(40);
		if (ItemStack.m_150942_(offhand, sample)) {
			total += offhand.m_41613_();
		}
		return total;
	}

	/**
	 * Restores the inventory snapshot. On failure the error is logged and the
	 * reserved stock unit stays consumed.
	 */
	private boolean restoreInventory(
			Player player, CurrencyAdapter.InventorySnapshot snapshot,
			String stockKey, long localDay, String itemId) {
		try {
			// Any RuntimeException from restore means the snapshot could not be applied.
			this.currency.restore(player, snapshot);
			return true;
		} catch (RuntimeException restoreFailure) {
			LOGGER.error("DTC could not restore a failed vending inventory transaction for {}"
					+ " / {} / {}; the stock unit remains consumed to prevent duplication",
					stockKey, localDay, itemId, restoreFailure);
			return false;
		}
	}

	public record TransactionResult(boolean success, String reason, int quantity, int money) {
		/**
		 * Rejections always carry zero quantity and zero money.
		 */
		private static TransactionResult rejected(String reason) {
			return new TransactionResult(false, reason, 0, 0);
		}
	}
}
