/*
 * Pays a player the persisted greeting reward in currency when they interact with the canonical
 * trader of a secured safezone. onCanonicalInteraction checks the thread, the player and the
 * trader, then eligible, grants starter XP, and calls deliver through a CurrencyAccess adapter
 * over the player's inventory. deliver holds the saved data's monitor while it claims the reward,
 * deposits it, measures the real balance change, records it, and restores an inventory snapshot on
 * failure. Afterwards the player is told how much arrived and how much is still pending.
 */
package de.quavero.settlements.runtime.safezone;

import b7port.b7_world.B7Alt;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/** Converts a persisted greeting credit into currency only from canonical trader contact. */
public final class TraderSafezoneRewards {
	private static final Logger LOGGER = LogUtils.getLogger();

	private TraderSafezoneRewards() {}

	public static void onCanonicalInteraction(ServerPlayer player, Villager trader, MacroPlanTraderChain.Trader canonical) {
		MinecraftServer server = player.m_284548_().m_7654_();
		if (!server.m_18695_()) throw new IllegalStateException("safezone reward requires server thread");
		if (player.m_213877_() || !player.m_6084_() || player.m_5833_()) return;
		// The trader must be alive, in the player's level, and within interaction reach as judged
		// by B7Alt with zero extra margin.
		if (!trader.m_6084_() || trader.m_9236_() != player.m_284548_() || !B7Alt.canInteractWithEntity(player, trader.m_20191_(), 0.0D)) return;
		TraderSafezoneSavedData data = TraderSafezoneSavedData.find(server);
		if (data == null) return;
		TraderSafezoneSavedData.View zone = data.state(canonical.settlementUuid()).orElse(null);
		if (!eligible(zone, canonical, trader.m_20148_(), trader.m_20183_(), player.m_284548_().m_46472_().m_135782_().toString(),
				TraderSafezoneService.allowsTrading(server, canonical.settlementUuid()))) return;
		// XP is granted before the currency is resolved, so it is awarded even when no currency
		// item exists or delivery fails.
		StarterTraderXp.onSecuredInteraction(player, canonical);
		CurrencyAdapter currency = new CurrencyAdapter();
		Item money = currency.resolveCurrency().orElse(null);
		if (money == null) return;
		DeliveryResult result;
		try {
			// Adapts CurrencyAdapter to this player; balance counts matching stacks directly
			// instead of going through the adapter.
			result = deliver(data, canonical.settlementUuid(), player.m_20148_(), new CurrencyAccess<CurrencyAdapter.InventorySnapshot>() {
				@Override
				public boolean available() {
					return currency.available(player);
				}

				@Override
				public CurrencyAdapter.InventorySnapshot snapshot() {
					return currency.snapshot(player);
				}

				@Override
				public long balance() {
					return countMoney(player, money);
				}

				@Override
				public void deposit(int amount) {
					currency.deposit(player, amount);
				}

				@Override
				public void restore(CurrencyAdapter.InventorySnapshot snapshot) {
					currency.restore(player, snapshot);
				}
			});
		} catch (RuntimeException recoveryRequired) {
			LOGGER.error("Safezone greeting delivery failed for site {} player {}; no retry in this interaction",
					canonical.settlementUuid(), player.m_20148_(), recoveryRequired);
			return;
		}
		// The delivery is already recorded at this point, so only the notifications are skipped.
		if (player.f_8906_ == null) return; // No connection left to notify.
		if (result.inserted() > 0) {
			player.f_36095_.m_38946_();
			player.m_240418_(Component.m_237110_("message.b7_settlements.safezone_reward_received", amountLabel(result.inserted(), money)), false);
		}
		if (result.pending() > 0) player.m_240418_(Component.m_237110_("message.b7_settlements.safezone_reward_pending", amountLabel(result.pending(), money)), false);
	}

	static boolean eligible(TraderSafezoneSavedData.View zone, MacroPlanTraderChain.Trader canonical, UUID actualTrader, BlockPos actualAnchor, String actualDimension, boolean tradingMayCredit) {
		// Every identity (settlement, POI, entity UUID), dimension and anchor must agree across
		// the saved zone, the canonical entry and the live trader; e.g. a trader that has moved
		// one block off its anchor makes this false.
		return zone != null && tradingMayCredit
				&& zone.phase() == TraderSafezonePhase.SECURED && zone.releasedTrader()
				&& zone.settlementUuid().equals(canonical.settlementUuid())
				&& zone.traderPoiUuid().equals(canonical.traderPoiUuid())
				&& canonical.traderEntityUuid().equals(actualTrader)
				&& zone.dimension().equals(actualDimension)
				&& actualDimension.equals(canonical.anchor().position().dimension())
				&& zone.canonicalTraderAnchor().equals(canonical.anchor().position().blockPos())
				&& zone.canonicalTraderAnchor().equals(actualAnchor);
	}

	private static Component amountLabel(int amount, Item item) {
		return Component.m_237113_(amount + " ").m_7220_(new ItemStack(item).m_41786_());
	}

	private static long countMoney(ServerPlayer player, Item item) {
		// Inventory slot 40 is passed as the offhand stack.
		return countMoney(player.m_150109_().f_35974_, player.m_150109_().m_8020_(40), item);
	}

	interface CurrencyAccess<S> {
		boolean available();
		S snapshot();
		long balance();
		void deposit(int amount);
		void restore(S snapshot);
	}

	static long countMoney(Iterable<ItemStack> main, ItemStack offhand, Item item) {
		long total = 0L;
		// Sums matching stack counts in a long, e.g. main stacks of 64 and 10 plus an offhand
		// stack of 5 give 79.
		for (ItemStack stack : main) if (stack.m_150930_(item)) total += stack.m_41613_();
		return total + (offhand.m_150930_(item) ? offhand.m_41613_() : 0);
	}

	/**
	 * newClaim reports whether this call created the claim; pending is the part of the reward not
	 * yet delivered.
	 */
	record DeliveryResult(boolean newClaim, int inserted, int pending) {}

	/** Deposits the pending greeting reward and records what arrived; a failed delivery restores the snapshot. */
	static <S> DeliveryResult deliver(TraderSafezoneSavedData data, UUID settlement, UUID player, CurrencyAccess<S> currency) {
		// Locking on the data instance serializes claim, deposit and record for every caller that
		// shares it.
		synchronized (data) {
			// With no currency available, nothing is claimed and the stored pending amount is
			// reported unchanged.
			if (!currency.available()) return new DeliveryResult(false, 0, data.greetingReward(settlement, player).map(TraderSafezoneSavedData.GreetingReward::pending).orElse(0));
			boolean newClaim = data.claimGreetingReward(settlement, player);
			TraderSafezoneSavedData.GreetingReward reward = data.greetingReward(settlement, player).orElseThrow();
			// A flagged reward blocks every further delivery until recovery clears it.
			if (reward.recoveryRequired()) throw new IllegalStateException("safezone greeting requires explicit recovery");
			int pending = reward.pending();
			if (pending == 0) return new DeliveryResult(newClaim, 0, 0);
			S before = currency.snapshot();
			int inserted;
			try {
				long balanceBefore = currency.balance();
				currency.deposit(pending);
				// subtractExact throws on overflow, which is caught below and restores the
				// snapshot; e.g. pending 10 with balance 5 to 12 gives delta 7, delivered 7 with 3
				// still pending, while a delta of 11 throws.
				long observedDelta = Math.subtractExact(currency.balance(), balanceBefore);
				if (observedDelta < 0L || observedDelta > pending) {
					throw new IllegalStateException("currency delivery changed an unexpected amount");
				}
				// The cast cannot overflow because delta is at most pending, an int.
				inserted = (int) observedDelta;
				// Recording inside the try means a failure to record also rolls the inventory
				// back.
				data.recordGreetingDelivery(settlement, player, inserted);
			} catch (RuntimeException | Error deliveryFailure) {
				try {
					currency.restore(before);
				} catch (RuntimeException | Error restoreFailure) {
					deliveryFailure.addSuppressed(restoreFailure);
					// The restore failed too, so the reward is flagged for explicit recovery.
					data.requireGreetingRecovery(settlement, player);
				}
				// The original failure is rethrown, carrying any restore failure as suppressed.
				throw deliveryFailure;
			}
			return new DeliveryResult(newClaim, inserted, pending - inserted);
		}
	}
}
