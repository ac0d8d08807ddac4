/*
 * Reports items a player has actually taken from a nine-slot loot container. A caller takes a
 * Snapshot before an edit and another after it, each holding copies of the loot slots and of the
 * player's custody slots. confirmed then compares the two item by item. It returns Gains only when
 * every decrease in the loot is matched exactly by an increase in custody.
 */
package de.quavero.settlements.runtime.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

/**
 * Confirms withdrawals by comparing item counts in the loot slots and in the player's custody
 * (main inventory, offhand and carried stack) before and after an edit.
 */
final class WithdrawalAcquisitionProof {
	/**
	 * 36 main-inventory slots, plus the offhand, plus the carried stack; confirmed rejects custody
	 * lists of any other size.
	 */
	private static final int CUSTODY_SLOTS = 38;

	record Snapshot(List<ItemStack> loot, List<ItemStack> custody) {
	}

	record Gain(ItemStack prototype, int count) {
	}

	private WithdrawalAcquisitionProof() {
	}

	static boolean isReceiptInput(final ClickType type, final int slot) {
		// PICKUP_ALL on any slot can gather from the loot. PICKUP, QUICK_MOVE and SWAP count only on
		// slots 0-8, the loot slots. Negative slots never count.
		return slot >= 0 && (type == ClickType.PICKUP_ALL
				|| slot < 9 && (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE
						|| type == ClickType.SWAP));
	}

	/**
	 * Buttons 1 and 2 are the menu's take buttons; button 0 only sorts, so it gets no snapshot.
	 */
	static boolean isReceiptButton(final int button) {
		return button == 1 || button == 2;
	}

	static Snapshot capture(final Container loot, final Inventory inventory, final ItemStack carried) {
		final List<ItemStack> lootStacks = new ArrayList<>(9);
		for (int slot = 0; slot < 9; ++slot) {
			lootStacks.add(loot.m_8020_(slot));
		}
		final List<ItemStack> custodyStacks = new ArrayList<>(CUSTODY_SLOTS);
		for (int slot = 0; slot < 36; ++slot) {
			custodyStacks.add(inventory.m_8020_(slot));
		}
		// offhand slot
		custodyStacks.add(inventory.m_8020_(40));
		// The cursor stack counts as custody, so an item picked up onto the cursor already counts
		// as received.
		custodyStacks.add(carried);
		return snapshot(lootStacks, custodyStacks);
	}

	static Snapshot snapshot(final List<ItemStack> loot, final List<ItemStack> custody) {
		// Stacks are copied so that later edits to the live stacks cannot change a snapshot taken
		// earlier.
		return new Snapshot(copy(loot), copy(custody));
	}

	private static List<ItemStack> copy(final List<ItemStack> stacks) {
		final List<ItemStack> copies = new ArrayList<>(stacks.size());
		for (final ItemStack stack : stacks) {
			copies.add(stack.m_41777_());
		}
		return List.copyOf(copies);
	}

	static List<Gain> confirmed(final Snapshot before, final Snapshot after) {
		if (before == null || after == null || before.loot().size() != 9
				|| after.loot().size() != before.loot().size() || before.custody().size() != CUSTODY_SLOTS
				|| after.custody().size() != before.custody().size()) {
			return List.of();
		}
		final List<ItemStack> identities = new ArrayList<>();
		for (final List<ItemStack> side : List.of(before.loot(), after.loot(), before.custody(), after.custody())) {
			for (final ItemStack stack : side) {
				// Identities are gathered from all four lists, so an item seen on only one side is
				// still balanced.
				if (!stack.m_41619_() && identities.stream().noneMatch(seen -> ItemStack.m_150942_(seen, stack))) {
					identities.add(stack);
				}
			}
		}
		final List<Gain> gains = new ArrayList<>();
		for (final ItemStack identity : identities) {
			final long taken = count(before.loot(), identity) - count(after.loot(), identity);
			final long arrived = count(after.custody(), identity) - count(before.custody(), identity);
			// Any mismatch voids every gain: loot 10→4 stone gives taken 6, and if custody rose
			// only 5 (one dropped), the result is empty.
			if (taken < 0 || arrived != taken || taken > Integer.MAX_VALUE) {
				return List.of();
			}
			if (taken > 0) {
				gains.add(new Gain(identity.m_255036_(1), (int) taken));
			}
		}
		return List.copyOf(gains);
	}

	/**
	 * Sums into a long so many full stacks cannot overflow before the Integer.MAX_VALUE check.
	 */
	private static long count(final List<ItemStack> stacks, final ItemStack identity) {
		long total = 0;
		for (final ItemStack stack : stacks) {
			if (!stack.m_41619_() && ItemStack.m_150942_(stack, identity)) {
				total += stack.m_41613_();
			}
		}
		return total;
	}
}
