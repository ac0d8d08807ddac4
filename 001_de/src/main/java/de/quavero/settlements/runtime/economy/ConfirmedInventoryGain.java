package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.ConfirmedItemReceipt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Reports an inventory insert to {@link ConfirmedItemReceipt} only when the
 * player's main slots and off-hand grew by exactly the committed amount of the
 * delivered item, compared against a snapshot taken before the insert. A
 * replaced {@code Inventory} object or any comparison error reports nothing.
 */
public final class ConfirmedInventoryGain {
    private ConfirmedInventoryGain() {}

    /** @return a copy of the main slots and off-hand taken before an insert,
     *  or null when the inventory cannot be read. */
    public static Snapshot capture(Player player) {
        try {
            var inventory = player.m_150109_();
            var items = new ArrayList<ItemStack>();
            // Only the main list and slot 40 are captured, so changes in any other slot are never
            // compared.
            inventory.f_35974_.forEach(stack -> items.add(stack.m_41777_()));
            return new Snapshot(inventory, List.copyOf(items),
                    inventory.m_8020_(40).m_41777_());
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** Confirms the insert to DTC-core when the inventory grew by exactly
     *  {@code committed} items. Silently does nothing on any mismatch. */
    public static void afterCommit(Player player, Snapshot before,
                                   ItemStack delivered, int committed) {
        // Non-server players, a missing snapshot, an empty delivery or a count <= 0 never produce
        // a receipt.
        if (!(player instanceof ServerPlayer serverPlayer)
                || before == null || delivered == null || delivered.m_41619_()
                || committed <= 0) {
            return;
        }
        try {
            var inventory = player.m_150109_();
            if (inventory != before.inventory()) return; // inventory object was replaced
            // All or nothing: a change to any other slot, including growth of a different item,
            // cancels the receipt.
            if (exactGrowth(before.items(), before.offhand(), inventory.f_35974_,
                    inventory.m_8020_(40), delivered, committed) != committed) return;
            ConfirmedItemReceipt.confirmedInventoryInsert(serverPlayer,
                    delivered.m_255036_(1), committed);
        } catch (RuntimeException | LinkageError ignored) {
            // No receipt when the inventory cannot be compared.
        }
    }

    /** Snapshot taken by {@link #capture(Player)} before the insert; the
     *  Inventory identity is kept so a replaced inventory is caught by
     *  {@link #afterCommit}. */
    public record Snapshot(Inventory inventory, List<ItemStack> items, ItemStack offhand) {}

    static int exactGrowth(List<ItemStack> before, ItemStack beforeOffhand,
                           List<ItemStack> after, ItemStack afterOffhand,
                           ItemStack delivered, int committed) {
        if (committed <= 0 || delivered == null || delivered.m_41619_()
                || before.size() != after.size()) return 0;
        // The sum is a long, so large per-slot gains cannot overflow before the comparison.
        long gained = 0L;
        for (int slot = 0; slot < before.size(); slot++) {
            int growth = slotGrowth(before.get(slot), after.get(slot), delivered);
            if (growth < 0) return 0;
            gained += growth;
        }
        int offhand = slotGrowth(beforeOffhand, afterOffhand, delivered);
        if (offhand < 0) return 0;
        gained += offhand;
        // Must match exactly. With committed 10, gains of 6 and 4 give 10, while gains of 6 and 5
        // give 0.
        return gained == committed ? committed : 0;
    }

    /**
     * Returns 0 for a slot that compares equal, the gain for an empty slot or a delivered-item
     * stack that grew, and -1 for anything else: a shrink, another item, or a swap.
     */
    private static int slotGrowth(ItemStack before, ItemStack after,
                                  ItemStack delivered) {
        if (ItemStack.m_41728_(before, after)) return 0;
        if (!ItemStack.m_150942_(after, delivered)) return -1;
        if (before.m_41619_()) return after.m_41613_();
        if (!ItemStack.m_150942_(before, delivered)) return -1;
        int growth = after.m_41613_() - before.m_41613_();
        return growth > 0 ? growth : -1;
    }
}
