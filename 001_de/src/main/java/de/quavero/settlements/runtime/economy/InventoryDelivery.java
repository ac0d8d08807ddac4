/*
 * Puts a counted number of copies of a prototype stack into a player's main inventory list. It
 * does this by giving CountedInventoryDelivery a slot adapter over that list, then converting the
 * outcome into a Result whose counts cannot be negative. Availability is delegated as well, so a
 * stop recorded there after a failed restore makes available false here.
 */
package de.quavero.settlements.runtime.economy;

import de.calsator.world.port211.SrvPort;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Counted stack insertion into a player's main inventory. */
public final class InventoryDelivery {
    private InventoryDelivery() { }

    /** False once delivery into this inventory has been stopped. */
    public static boolean available(Inventory inventory) {
        return CountedInventoryDelivery.available(inventory);
    }

    /**
     * Every read and write goes through the f_35974_ list and m_6836_. The inventory itself is
     * also passed along to CountedInventoryDelivery.
     */
    public static Result insert(Inventory inventory, ItemStack prototype, int count) {
        // Adapts the player's main inventory to the counted delivery slots.
        CountedInventoryDelivery.Result delivered = CountedInventoryDelivery.insert(
                new CountedInventoryDelivery.Slots<>() {
                    @Override
                    public int size() {
                        return inventory.f_35974_.size();
                    }

                    @Override
                    public ItemStack get(int index) {
                        return inventory.f_35974_.get(index);
                    }

                    @Override
                    public void set(int index, ItemStack value) {
                        inventory.m_6836_(index, value);
                    }

                    @Override
                    public ItemStack copy(ItemStack value) {
                        return value.m_41777_();
                    }

                    @Override
                    public ItemStack withCount(ItemStack value, int newCount) {
                        return value.m_255036_(newCount);
                    }

                    @Override
                    public int count(ItemStack value) {
                        return value.m_41613_();
                    }

                    @Override
                    public int capacity(ItemStack candidate) {
                        // Example: a stackable item with a maximum of 64 gets 64, a non-stackable
                        // one gets 1, and a maximum of 0 stays 0.
                        int maximum = SrvPort.maxStackSize(inventory, candidate);
                        // Non-stackable items hold at most one per slot.
                        return candidate.m_41753_() ? maximum : Math.min(1, maximum);
                    }

                    @Override
                    public boolean canMerge(ItemStack existing, ItemStack incoming) {
                        // Both stacks must be stackable and pass m_150942_, so a non-stackable
                        // item never merges into an existing stack.
                        return existing.m_41753_() && incoming.m_41753_()
                                && ItemStack.m_150942_(existing, incoming);
                    }

                    @Override
                    public boolean same(ItemStack first, ItemStack second) {
                        return ItemStack.m_41728_(first, second);
                    }

                    @Override
                    public void changed() {
                        // Lets CountedInventoryDelivery mark the inventory changed through this
                        // adapter.
                        inventory.m_6596_();
                    }
                }, inventory, prototype, count);
        return new Result(delivered.inserted(), delivered.remainder());
    }

    public record Result(int inserted, int remainder) {
        public Result {
            // A negative count from the delivery fails here with IllegalArgumentException and
            // never reaches deposit's DepositResult.
            if (inserted < 0 || remainder < 0) throw new IllegalArgumentException("negative delivery result");
        }
    }
}
