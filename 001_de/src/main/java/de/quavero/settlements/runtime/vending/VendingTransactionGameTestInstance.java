/*
 * Runs one end-to-end paid vending scenario on a live server level through
 * VendingTransactionService.buyOne. It checks four cases in order: an exactly funded purchase, two
 * buyers competing for the last stock unit, a delivery refused by a full inventory, and a player
 * whose inventory was stopped by a rejected restore. Each case gets a fresh VendingStockSavedData
 * under its own key derived from the test origin, so stock used in one case never affects the
 * next. Test players are registered with the server's player list over embedded channels and
 * collected into shared lists. A finally block removes them even when an assertion throws.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GtAssert;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.InventoryDelivery;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * run is overridden without calling super.run, so the scenario below is what executes, not the
 * ALWAYS_PASS function handed to the constructor.
 */
public final class VendingTransactionGameTestInstance extends FunctionGameTestInstance {
	public VendingTransactionGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
		super(BuiltinTestFunctions.ALWAYS_PASS, environment);
	}

	@Override
	public void run(GameTestHelper helper) {
		helper.m_177279_(() -> {
			CurrencyAdapter currencyAdapter = new CurrencyAdapter();
			// Every funding, withdrawal and refund check below depends on the currency
			// integration, so without it the test stops at this first assertion.
			helper.m_246336_(currencyAdapter.available(), "full-modpack vending test requires Survival Instinct Money");
			ServerLevel level = helper.m_177100_();
			List<ServerPlayer> players = new ArrayList<>();
			List<EmbeddedChannel> channels = new ArrayList<>();
			try {
				VendingStockService stockService = new VendingStockService();
				VendingTransactionService transactions = new VendingTransactionService();
				// Converts game time to a 1-based day number at 24000 ticks per day; for example,
				// time 50000 gives floorDiv 2, then day 3.
				long settlementDay = Math.floorDiv(level.m_46468_(), 24_000L) + 1L;
				long localDay = stockService.stockEpoch(settlementDay);
				// Derives the key from the test's absolute origin block position, so test
				// structures placed at different positions use different ledger keys.
				String stockKey = "gametest/vending/" + helper.m_177449_(BlockPos.f_121853_).m_121878_();
				TierOffers selected = firstAvailableTier(stockService, level, stockKey, localDay);
				// The first offer of the chosen tier is used for the exact, contended and stopped
				// cases; the chosen tier must therefore offer at least one item.
				VendingStockService.Offer offer = selected.offers().get(0);
				Item item = BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(offer.itemId()))
						.orElseThrow();
				VendingStockSavedData data = new VendingStockSavedData();

				ServerPlayer exactPlayer = player(level, "vending_exact", players, channels);
				// The buyer is funded with exactly the unit price, and the assertions below expect
				// a charge of exactly that amount, with nothing left over and nothing short.
				helper.m_246336_(currencyAdapter.deposit(exactPlayer, offer.unitPrice()).complete(),
						"test buyer must receive exact Survival Instinct Money funding");
				long exactMoneyBefore = currencyAdapter.count(exactPlayer);
				int exactItemsBefore = count(exactPlayer, item);
				VendingTransactionService.TransactionResult exact = transactions.buyOne(
						exactPlayer, data, stockKey, localDay, offer);
				helper.m_246336_(exact.success(), "funded paid vending purchase must succeed");
				GtAssert.assertValueEqual(helper, exact.quantity(), 1, "one click purchase quantity");
				GtAssert.assertValueEqual(helper, exact.money(), offer.unitPrice(), "exact paid price");
				GtAssert.assertValueEqual(helper, currencyAdapter.count(exactPlayer),
						exactMoneyBefore - offer.unitPrice(), "physical Survival Instinct Money withdrawal");
				GtAssert.assertValueEqual(helper, count(exactPlayer, item), exactItemsBefore + 1,
						"exactly one delivered drink");
				// A fresh ledger starts full, so after one sale the remaining count is
				// cycleQuantity minus one; with a cycle of 12 this is 11.
				GtAssert.assertValueEqual(helper, data.remaining(
						stockKey, localDay, offer.itemId(), offer.cycleQuantity()),
						offer.cycleQuantity() - 1, "exactly one consumed shared-stock unit");

				VendingStockSavedData contestedStock = new VendingStockSavedData();
				String contestedKey = stockKey + "/last-unit";
				// Reserves cycleQuantity minus one units so that exactly one is left; a cycle of
				// 12 runs attempts 1 to 11. With a cycle of 1 the loop is skipped and the single
				// unit is already the last.
				for (int attempt = 1; attempt < offer.cycleQuantity(); attempt++) {
					helper.m_246336_(contestedStock.reserveOne(
							contestedKey, localDay, offer.itemId(), offer.cycleQuantity()),
							"last-unit contention setup reservation");
				}
				ServerPlayer firstContender = player(level, "vending_first", players, channels);
				ServerPlayer secondContender = player(level, "vending_second", players, channels);
				helper.m_246336_(currencyAdapter.deposit(firstContender, offer.unitPrice()).complete(),
						"first buyer funding");
				helper.m_246336_(currencyAdapter.deposit(secondContender, offer.unitPrice()).complete(),
						"second buyer funding");
				// The two purchases run one after the other on this thread, so the first takes the
				// last unit and the second must find the ledger empty.
				VendingTransactionService.TransactionResult first = transactions.buyOne(
						firstContender, contestedStock, contestedKey, localDay, offer);
				VendingTransactionService.TransactionResult second = transactions.buyOne(
						secondContender, contestedStock, contestedKey, localDay, offer);
				helper.m_246336_(first.success(), "first contender must receive the last unit");
				helper.m_246336_(!second.success() && "out_of_stock".equals(second.reason()),
						"second contender must fail without money or item loss");
				// The second buyer was funded with one unit price, so an untouched balance still
				// equals that price.
				GtAssert.assertValueEqual(helper, currencyAdapter.count(secondContender),
						(long) offer.unitPrice(), "out-of-stock contender money remains untouched");
				GtAssert.assertValueEqual(helper, count(secondContender, item), 0,
						"out-of-stock contender gets no item");

				// Slot 0 of the full inventory will hold price plus one Money items, which must
				// fit in one stack. With a maximum stack of 64 the price must be at most 63,
				// giving 64 items.
				VendingStockService.Offer money64Offer = selected.offers().stream()
						.filter(candidate -> candidate.unitPrice()
								< new ItemStack(currencyAdapter.resolveCurrency().orElseThrow()).m_41741_())
						.findFirst()
						.orElseThrow(() -> new AssertionError(
								"vending test needs an offer cheaper than one Money stack"));
				Item money64Item = BuiltInRegistries.f_257033_.m_6612_(ResourceLocation.parse(money64Offer.itemId()))
						.orElseThrow();
				ServerPlayer fullPlayer = player(level, "vending_full", players, channels);
				NonNullList<ItemStack> inventory = fullPlayer.m_150109_().f_35974_;
				// Fills every slot of this list with a full stack of one block, so no slot in it
				// can take a drink.
				for (int slot = 0; slot < inventory.size(); slot++) {
					inventory.set(slot, new ItemStack(Blocks.f_50652_.m_5456_(),
							new ItemStack(Blocks.f_50652_.m_5456_()).m_41741_()));
				}
				// Gives the player more than enough Money, so the rejection can only come from
				// lack of space, not from lack of funds.
				inventory.set(0, new ItemStack(currencyAdapter.resolveCurrency().orElseThrow(),
						money64Offer.unitPrice() + 1));
				fullPlayer.m_150109_().m_6596_();
				VendingStockSavedData rollbackStock = new VendingStockSavedData();
				String rollbackKey = stockKey + "/rollback";
				// buyOne checks for space before it withdraws, so the balance must equal this
				// value afterwards and the reserved unit is rolled back to the full cycle.
				long fullMoneyBefore = currencyAdapter.count(fullPlayer);
				VendingTransactionService.TransactionResult rejected = transactions.buyOne(
						fullPlayer, rollbackStock, rollbackKey, localDay, money64Offer);
				helper.m_246336_(!rejected.success() && "inventory_full_rolled_back".equals(rejected.reason()),
						"full inventory must reject and roll back the purchase");
				GtAssert.assertValueEqual(helper, currencyAdapter.count(fullPlayer), fullMoneyBefore,
						"failed delivery restores all physical Money");
				GtAssert.assertValueEqual(helper, count(fullPlayer, money64Item), 0,
						"failed delivery leaves no free drink");
				GtAssert.assertValueEqual(helper, rollbackStock.remaining(
						rollbackKey, localDay, money64Offer.itemId(), money64Offer.cycleQuantity()),
						money64Offer.cycleQuantity(), "failed delivery restores stock");

				ServerPlayer lockedPlayer = player(level, "vending_stop", players, channels);
				helper.m_246336_(currencyAdapter.deposit(lockedPlayer, offer.unitPrice()).complete(),
						"stopped buyer receives funding before restoration becomes unconfirmed");
				// Kept for the slot-by-slot comparison after each blocked attempt below.
				CurrencyAdapter.InventorySnapshot currentInventory = currencyAdapter.snapshot(lockedPlayer);
				boolean laterLayoutLoss = false;
				try {
					// A snapshot with no items does not match the player's inventory layout; the
					// test expects restore to throw IllegalStateException and then to mark this
					// inventory as unavailable.
					currencyAdapter.restore(lockedPlayer, new CurrencyAdapter.InventorySnapshot(
							java.util.List.of(), ItemStack.f_41583_));
				} catch (IllegalStateException expected) {
					laterLayoutLoss = true;
				}
				helper.m_246336_(laterLayoutLoss, "wrong restoration layout must be rejected");
				helper.m_246336_(!InventoryDelivery.available(lockedPlayer.m_150109_()),
						"unconfirmed restoration must stop this exact inventory");
				VendingStockSavedData lockedStock = new VendingStockSavedData();
				String lockedKey = stockKey + "/unconfirmed";
				// The encoded ledger is captured before any attempt, so any reservation, even one
				// rolled back, would show up as a difference.
				String lockedStockLedger = lockedStock.encode();
				// Two attempts show that the block persists across repeated calls, not only on the
				// first one.
				for (int attempt = 0; attempt < 2; attempt++) {
					VendingTransactionService.TransactionResult repeated = transactions.buyOne(
							lockedPlayer, lockedStock, lockedKey, localDay, offer);
					helper.m_246336_(!repeated.success() && "inventory_delivery_unavailable".equals(repeated.reason()),
							"every later vending attempt must reject the stopped inventory");
					GtAssert.assertValueEqual(helper, repeated.quantity(), 0, "blocked purchase delivers no quantity");
					GtAssert.assertValueEqual(helper, repeated.money(), 0, "blocked purchase reports no charge");
					GtAssert.assertValueEqual(helper, currencyAdapter.count(lockedPlayer), (long) offer.unitPrice(),
							"blocked buyer's physical Money remains intact");
					helper.m_246336_(lockedStockLedger.equals(lockedStock.encode()),
							"blocked purchase must preserve the complete stock ledger");
					// buyOne checks delivery availability before it enters the synchronized ledger
					// section, so these checks require that reserveOne was never reached.
					helper.m_246336_(!lockedStock.m_77764_(),
							"a reserve/rollback round trip is not an acceptable stopped purchase");
					GtAssert.assertValueEqual(helper, lockedStock.maintenanceRuns(), 0,
							"blocked purchase must not enter reservation maintenance");
					CurrencyAdapter.InventorySnapshot afterAttempt = currencyAdapter.snapshot(lockedPlayer);
					GtAssert.assertValueEqual(helper, afterAttempt.items().size(), currentInventory.items().size(),
							"blocked purchase preserves inventory shape");
					for (int slot = 0; slot < currentInventory.items().size(); slot++) {
						helper.m_246336_(ItemStack.m_41728_(
								currentInventory.items().get(slot), afterAttempt.items().get(slot)),
								"blocked purchase preserves item, count and components in slot " + slot);
					}
					helper.m_246336_(ItemStack.m_41728_(
							currentInventory.offhand(), afterAttempt.offhand()),
							"blocked purchase preserves offhand item, count and components");
				}
			} finally {
				// Runs even when an assertion above throws, so no registered test player outlives
				// the test.
				closePlayers(level, players, channels);
			}
		});
	}

	/**
	 * Tries tiers 1 through 6 and returns the first one whose generate call does not throw. If
	 * every tier throws, the last failure becomes the cause of the IllegalStateException.
	 */
	private static TierOffers firstAvailableTier(VendingStockService stockService, ServerLevel level,
			String stockKey, long localDay) {
		RuntimeException last = null;
		for (int tier = 1; tier <= 6; tier++) {
			try {
				return new TierOffers(tier, stockService.generate(level.m_7328_(), stockKey, localDay, tier));
			} catch (RuntimeException rejected) {
				last = rejected;
			}
		}
		throw new IllegalStateException("no validated vending tier is available", last);
	}

	/**
	 * Adds the player and channel to the lists before registration, so cleanup covers them even if
	 * registration throws. The UUID lookup then confirms that the player list holds this exact
	 * instance, since removal later relies on that identity.
	 */
	private static ServerPlayer player(ServerLevel level, String name,
			List<ServerPlayer> players, List<EmbeddedChannel> channels) {
		ServerPlayer player = new ServerPlayer(level.m_7654_(), level,
				new GameProfile(UUID.randomUUID(), name));
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		channels.add(new EmbeddedChannel(connection));
		players.add(player);
		level.m_7654_().m_6846_().m_11261_(connection, player);
		if (level.m_7654_().m_6846_().m_11259_(player.m_20148_()) != player) {
			throw new IllegalStateException("native test player registration did not retain this instance");
		}
		return player;
	}

	/**
	 * Removes only players still registered as these exact instances, then releases every channel.
	 * The first failure is kept and later ones are added as suppressed, so one failure never skips
	 * the remaining cleanup.
	 */
	private static void closePlayers(ServerLevel level, List<ServerPlayer> players,
			List<EmbeddedChannel> channels) {
		RuntimeException failure = null;
		for (ServerPlayer player : players) {
			try {
				if (level.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player) {
					level.m_7654_().m_6846_().m_11286_(player);
				}
			} catch (RuntimeException closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else {
					failure.addSuppressed(closeFailure);
				}
			}
		}
		for (EmbeddedChannel channel : channels) {
			try {
				channel.finishAndReleaseAll();
			} catch (RuntimeException releaseFailure) {
				if (failure == null) {
					failure = releaseFailure;
				} else {
					failure.addSuppressed(releaseFailure);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Sums the counts of stacks in the f_35974_ list for which m_150930_ matches the item; slot 40
	 * is not read here.
	 */
	private static int count(ServerPlayer player, Item item) {
		int total = 0;
		for (ItemStack stack : player.m_150109_().f_35974_) {
			if (stack.m_150930_(item)) {
				total += stack.m_41613_();
			}
		}
		return total;
	}

	/**
	 * Carries the tier number alongside the generated offers; run reads only the offers.
	 */
	private record TierOffers(int tier, List<VendingStockService.Offer> offers) {
	}
}
