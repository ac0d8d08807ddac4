/*
 * Counts, removes and adds the currency item registered as b7_core:dollars in a player's
 * inventory, and reports whether trading is possible from two things: whether the item resolves,
 * and a tradingEnabled flag taken from the global TraderCatalog or from the catalog bound to the
 * player's level. snapshot and restore work as a pair: a caller copies the inventory before a
 * change and may write that copy back. A failed restore stops delivery for that inventory, and
 * deposit then throws.
 */
package de.quavero.settlements.runtime.economy;

import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Counts, withdraws and delivers the b7_core trader currency item. */
public final class CurrencyAdapter {
    public static final ResourceLocation MONEY_ID = ResourceLocation.parse("b7_core:dollars");

    /**
     * Empty when no item is registered under the id; then count returns 0, any positive withdrawal
     * fails and deposit leaves the whole amount pending.
     */
    public Optional<Item> resolveCurrency() {
        return BuiltInRegistries.f_257033_.m_6612_(MONEY_ID);
    }

    /** The currency item must resolve and trading must be enabled in the trader catalog. */
    public boolean available() {
        return resolveCurrency().isPresent() && TraderCatalog.get().snapshot().tradingEnabled();
    }

    public boolean available(Player player) {
        // Takes enablement from the catalog contract required for the player's level, not from the
        // global TraderCatalog used by the no-argument overload.
        var contract = RuntimeCatalogContexts.get().require(player.m_9236_());
        return available(contract.traderCatalog());
    }

    public boolean available(TraderCatalog.Snapshot traderCatalog) {
        return resolveCurrency().isPresent() && traderCatalog.tradingEnabled();
    }

    public long count(Player player) {
        Item item = resolveCurrency().orElse(null);
        if (item == null) return 0L;
        long total = 0L;
        // Sums over the f_35974_ list only, into a long so that large totals do not overflow an
        // int.
        for (ItemStack stack : player.m_150109_().f_35974_) if (stack.m_150930_(item)) total += stack.m_41613_();
        return total;
    }

    /** Precondition-checked withdrawal: no partial consumption can occur. */
    public boolean withdraw(Player player, int amount) {
        if (amount < 0) throw new IllegalArgumentException("negative withdrawal");
        if (amount == 0) return true;
        Item item = resolveCurrency().orElse(null);
        // The full amount is checked against the same list with the same item test before anything
        // is taken. For example, 10 requested against stacks of 4 and 8 takes 4, then 6, and
        // stops.
        if (item == null || count(player) < amount) return false;
        int remaining = amount;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_150930_(item)) continue;
            int taken = Math.min(remaining, stack.m_41613_());
            stack.m_41774_(taken);
            remaining -= taken;
            if (remaining == 0) break;
        }
        player.m_150109_().m_6596_();
        return remaining == 0;
    }

    public DepositResult deposit(Player player, int amount) {
        if (amount < 0) throw new IllegalArgumentException("negative deposit");
        // Throws once restore has stopped delivery for this inventory, so no currency is added on
        // top of an unconfirmed restoration.
        if (!InventoryDelivery.available(player.m_150109_())) {
            throw new IllegalStateException("inventory delivery stopped after unconfirmed restoration");
        }
        Item item = resolveCurrency().orElse(null);
        // Without a currency item nothing is inserted and the whole amount stays pending, with
        // currencyAvailable false.
        if (item == null) return new DepositResult(0, amount, false);
        InventoryDelivery.Result delivered = InventoryDelivery.insert(player.m_150109_(), new ItemStack(item), amount);
        return new DepositResult(delivered.inserted(), delivered.remainder(), true);
    }

    /** Immutable recovery image of the main inventory and the offhand. */
    public InventorySnapshot snapshot(Player player) {
        Inventory inventory = player.m_150109_();
        ArrayList<ItemStack> main = new ArrayList<>();
        // Each stack is copied, so later changes to the live inventory leave the image unchanged.
        inventory.f_35974_.forEach(stack -> main.add(stack.m_41777_()));
        return new InventorySnapshot(List.copyOf(main), inventory.m_8020_(40).m_41777_());
    }

    /** Exact-layout restoration. Any failure stops further delivery into this inventory. */
    public void restore(Player player, InventorySnapshot snapshot) {
        Inventory inventory = player.m_150109_();
        try {
            restoreChecked(inventory, snapshot);
        } catch (RuntimeException failure) {
            // The stop is recorded before rethrowing, so InventoryDelivery.available turns false
            // and deposit refuses further currency into this inventory.
            CountedInventoryDelivery.stop(inventory);
            throw new IllegalStateException("inventory restoration UNCONFIRMED; further delivery stopped",
                    failure);
        }
    }

    /**
     * Writes each saved stack back as a fresh copy and reads it back with an exact comparison. Any
     * difference throws, which restore turns into a stopped inventory.
     */
    private void restoreChecked(Inventory inventory, InventorySnapshot snapshot) {
        // Validate the layout before the first mutation.
        if (inventory.f_35974_.size() != snapshot.items().size()) {
            throw new IllegalStateException("inventory layout changed during restoration");
        }

        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            ItemStack restored = snapshot.items().get(i);
            inventory.m_6836_(i, restored.m_41777_());
            if (!ItemStack.m_41728_(inventory.m_8020_(i), restored)) {
                throw new IllegalStateException("inventory restore readback mismatch: " + i);
            }
        }
        inventory.m_6836_(40, snapshot.offhand().m_41777_());
        if (!ItemStack.m_41728_(inventory.m_8020_(40), snapshot.offhand())) {
            throw new IllegalStateException("offhand restore readback mismatch");
        }
        inventory.m_6596_();
        // A second exact pass after the change notification confirms the restored contents.
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            if (!ItemStack.m_41728_(inventory.m_8020_(i), snapshot.items().get(i))) {
                throw new IllegalStateException("inventory restore final readback mismatch: " + i);
            }
        }
        if (!ItemStack.m_41728_(inventory.m_8020_(40), snapshot.offhand())) {
            throw new IllegalStateException("offhand restore final readback mismatch");
        }
    }

    /**
     * pending is the count not delivered. complete() holds only when the currency existed and
     * nothing is pending; for example, inserted 50 with pending 14 is incomplete.
     */
    public record DepositResult(int inserted, int pending, boolean currencyAvailable) {
        public boolean complete() { return currencyAvailable && pending == 0; }
    }

    public record InventorySnapshot(List<ItemStack> items, ItemStack offhand) { }
}
