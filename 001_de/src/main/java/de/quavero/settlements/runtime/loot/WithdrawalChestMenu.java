/*
 * Nine-slot take-only loot menu laid over the player's main inventory and hotbar. Loot slots
 * reject placement, and shift-clicks move items from loot to player only. Buttons sort the loot
 * (0), take the loot stacks that match any item the player already holds (1), or take everything
 * (2). Clicks and buttons that can move loot are wrapped in before/after snapshots from
 * WithdrawalAcquisitionProof. Confirmed gains are passed to ConfirmedItemReceipt.
 */
package de.quavero.settlements.runtime.loot;

import de.calsator.world.port211.SrvPort;
import de.ixvenia.dtccore.api.ConfirmedItemReceipt;
import de.quavero.settlements.runtime.registry.RuntimeMenus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Nine-slot loot menu from which items can only be taken, with the player inventory below.
 * Confirmed withdrawals are reported as player acquisitions.
 */
public final class WithdrawalChestMenu extends AbstractContainerMenu {

	static final int LOOT_SLOTS = 9;
	/**
	 * Menu indices 9 to 44 are player slots: 9 to 35 are the main rows and 36 to 44 are the
	 * hotbar.
	 */
	private static final int PLAYER_SLOT_START = LOOT_SLOTS;

	private final Container container;

	/**
	 * Builds the menu over a new empty nine-slot container.
	 */
	public WithdrawalChestMenu(final int containerId, final Inventory inventory) {
		this(containerId, inventory, new SimpleContainer(LOOT_SLOTS));
	}

	WithdrawalChestMenu(final int containerId, final Inventory inventory, final Container container) {
		super((MenuType) RuntimeMenus.WITHDRAWAL_LOOT.get(), containerId);
		m_38869_(container, LOOT_SLOTS);
		this.container = container;
		// Paired with the m_5785_ call in m_6877_.
		container.m_5856_(inventory.f_35978_);

		for (int index = 0; index < LOOT_SLOTS; ++index) {
			this.m_38897_(new WithdrawalSlot(container, index, 8 + index * 18, 18));
		}
		for (int row = 0; row < 3; ++row) {
			for (int column = 0; column < 9; ++column) {
				// Inventory indices 9 to 35 map onto menu slots 9 to 35.
				this.m_38897_(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 49 + row * 18));
			}
		}
		for (int column = 0; column < 9; ++column) {
			// Hotbar indices 0 to 8 become menu slots 36 to 44.
			this.m_38897_(new Slot(inventory, column, 8 + column * 18, 107));
		}
	}

	@Override
	public boolean m_6875_(final Player player) {
		return this.container.m_6542_(player);
	}

	// Receipt-relevant clicks are snapshotted before the ordinary edit and compared right after it.
	@Override
	public void m_150399_(final int slotId, final int button, final ClickType clickType, final Player player) {
		// The snapshot must come before super so the edit's effect can be measured; null skips
		// reporting.
		final WithdrawalAcquisitionProof.Snapshot before = WithdrawalAcquisitionProof.isReceiptInput(clickType, slotId)
				? receiptSnapshot(player) : null;
		super.m_150399_(slotId, button, clickType, player);
		this.emitConfirmedWithdrawal(player, before);
	}

	@Override
	public ItemStack m_7648_(final Player player, final int index) {
		if (!this.m_6875_(player) || index < 0 || index >= this.f_38839_.size()) {
			return ItemStack.f_41583_;
		}
		if (index >= LOOT_SLOTS) {
			// Shift-clicks from the player inventory do nothing.
			return ItemStack.f_41583_;
		}

		final Slot slot = this.f_38839_.get(index);
		if (!slot.m_6657_()) {
			return ItemStack.f_41583_;
		}
		final ItemStack stack = slot.m_7993_();
		final ItemStack copy = stack.m_41777_();
		// The trailing true makes the merge start from the last player slot and work backward.
		if (!this.m_38903_(stack, PLAYER_SLOT_START, this.f_38839_.size(), true)) {
			return ItemStack.f_41583_;
		}

		// The merge shrinks stack in place, so an emptied stack clears the loot slot.
		if (stack.m_41619_()) {
			slot.m_269060_(ItemStack.f_41583_);
		} else {
			slot.m_6654_();
		}
		return copy;
	}

	@Override
	public boolean m_6366_(final Player player, final int buttonId) {
		// Only a server player with this menu open, a still-valid container, an empty cursor and
		// button 0 to 2 gets through.
		if (!(player instanceof ServerPlayer) || player.f_36096_ != this
				|| !this.m_6875_(player) || !this.m_142621_().m_41619_() || buttonId < 0
				|| buttonId > 2) {
			return false;
		}

		// Button 0 yields a null snapshot, so sorting never reports acquisitions.
		final WithdrawalAcquisitionProof.Snapshot before = WithdrawalAcquisitionProof.isReceiptButton(buttonId)
				? receiptSnapshot(player) : null;
		if (buttonId == 0) {
			if (!(this.container instanceof ReorderableLoot ordered)) {
				return false;
			}
			final List<ItemStack> compact = new ArrayList<>();
			for (int slot = 0; slot < LOOT_SLOTS; ++slot) {
				compact.add(this.container.m_8020_(slot).m_41777_());
			}
			// Non-empty stacks come first, then stacks ordered by registry id string, then by
			// SrvPort's hash; "minecraft:dirt" lands before "minecraft:stone".
			compact.sort(Comparator.comparing(ItemStack::m_41619_)
					.thenComparing(stack -> BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString())
					.thenComparingInt(SrvPort::hashItemAndComponents));
			ordered.reorder(compact);
		} else {
			final List<ItemStack> wanted = new ArrayList<>();
			// Button 1 uses copies of every non-empty player slot as the match filter.
			for (int slot = PLAYER_SLOT_START; slot < this.f_38839_.size(); ++slot) {
				if (this.f_38839_.get(slot).m_6657_()) {
					wanted.add(this.f_38839_.get(slot).m_7993_().m_41777_());
				}
			}
			// Validity is rechecked before each slot, so the loop stops if the menu becomes
			// unusable midway.
			for (int slot = 0; slot < LOOT_SLOTS && this.m_6875_(player); ++slot) {
				final ItemStack stack = this.f_38839_.get(slot).m_7993_();
				if (buttonId == 2 || wanted.stream().anyMatch(filter -> ItemStack.m_150942_(filter, stack))) {
					this.m_7648_(player, slot);
				}
			}
		}

		// Both this menu and the player's own inventory menu broadcast, so each view shows the
		// moved stacks.
		this.m_182423_();
		player.f_36095_.m_182423_();
		this.emitConfirmedWithdrawal(player, before);
		return true;
	}

	/** Snapshot for a server player who has this menu open and may still use it; null otherwise. */
	private WithdrawalAcquisitionProof.Snapshot receiptSnapshot(final Player player) {
		// Any failure returns null, which turns reporting off for that edit rather than throwing.
		if (!(player instanceof ServerPlayer sp) || sp.f_36096_ != this) {
			return null;
		}
		try {
			if (!this.m_6875_(sp)) return null;
			return WithdrawalAcquisitionProof.capture(this.container, sp.m_150109_(), this.m_142621_());
		} catch (final RuntimeException | LinkageError e) {
			return null;
		}
	}

	private void emitConfirmedWithdrawal(final Player player,
			final WithdrawalAcquisitionProof.Snapshot before) {
		if (before == null || !(player instanceof ServerPlayer sp) || sp.f_36096_ != this) {
			return;
		}
		try {
			// The after-snapshot is taken under the same guards as the before-snapshot; failures
			// are swallowed so reporting cannot break the click.
			for (final WithdrawalAcquisitionProof.Gain gain : WithdrawalAcquisitionProof.confirmed(before,
					WithdrawalAcquisitionProof.capture(this.container, sp.m_150109_(), this.m_142621_()))) {
				ConfirmedItemReceipt.confirmedPlayerAcquisition(sp, gain.prototype(), gain.count());
			}
		} catch (final RuntimeException | LinkageError ignored) {
		}
	}

	@Override
	public void m_6877_(final Player player) {
		super.m_6877_(player);
		this.container.m_5785_(player);
	}

	/** Implemented by loot containers that can be reordered by the sort button. */
	interface ReorderableLoot {

		void reorder(List<ItemStack> compactLoot);
	}

	private static final class WithdrawalSlot extends Slot {

		private WithdrawalSlot(final Container container, final int index, final int x, final int y) {
			super(container, index, x, y);
		}

		/**
		 * Refusing every placement is what makes the loot slots take-only.
		 */
		@Override
		public boolean m_5857_(final ItemStack stack) {
			return false;
		}
	}
}
