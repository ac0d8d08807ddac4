/*
 * Plans a vending sale's whole inventory change on copies, announces each changed slot through the
 * inventory's setItem while a thread-local marks the scope active, then publishes the copies in
 * one step. prepare seals every slot and index 40, removes the sold count and places the credit,
 * topping up matching stacks before filling empty ones; it returns null rather than mutate when
 * anything does not fit. notifyChanges must return true before commit or originalCurrent can
 * succeed. The enterSetItem, leaveSetItem and deferOwnStore hooks let setItem recognise the scope,
 * detect re-entry and skip its own store. close clears the thread-local and marks the scope
 * finished.
 */
package de.quavero.settlements.runtime.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Buffers and transactionally publishes one complete conventional-vending stack mutation plan. */
public final class VendingSaleInventoryScope implements AutoCloseable {

    /**
     * At most one scope per thread is active, and only while notifyChanges runs; prepare refuses
     * to start a new scope while one is active.
     */
    private static final ThreadLocal<VendingSaleInventoryScope> ACTIVE = new ThreadLocal<>();
    private final Inventory inventory;
    private final Access access;
    private final NonNullList<ItemStack> items;
    private final List<Seal> before;
    private final Seal offhand;
    private final List<ItemStack> after;
    private final List<Seal> preparedValues;
    private final int saleSlot;
    private final int remaining;
    private final ItemStack original;
    /**
     * Number of nested setItem entries; any value other than 1 on entry marks the scope
     * invalidated.
     */
    private int depth;
    private int intendedSlot = -1;
    private ItemStack intendedValue;
    /**
     * Set by deferOwnStore when the setItem call being announced is recognised for the intended
     * slot and value.
     */
    private boolean intercepted;
    private boolean invalidated;
    private boolean notified;
    private boolean committed;
    private boolean closed;

    private VendingSaleInventoryScope(Inventory inventory, Access access, List<Seal> before,
            Seal offhand, List<ItemStack> after, int saleSlot, ItemStack original, int remaining) {
        this.inventory = inventory;
        this.access = access;
        this.items = access.dtcVendingItems();
        this.before = before;
        this.offhand = offhand;
        this.after = after;
        // Sealing the planned stacks lets originalCurrent detect any change made to them before
        // commit.
        this.preparedValues = new ArrayList<>(after.size());
        for (ItemStack value : after) {
            Seal prepared = Seal.capture(value);
            if (prepared == null) {
                throw new IllegalStateException("required prepared-value proof missing");
            }
            preparedValues.add(prepared);
        }
        this.saleSlot = saleSlot;
        this.original = original;
        this.remaining = remaining;
    }

    /** Captures a complete seller/pickup plan, or returns {@code null} before any mutation. */
    static VendingSaleInventoryScope prepare(Inventory inventory, int saleSlot, ItemStack original,
            int sellerClaim, ItemStack credit, int credited) {
        // Refuses nested scopes, Inventory subclasses, inventories without Access, and
        // non-positive claims or credits.
        if (ACTIVE.get() != null || !(inventory instanceof Access access)
                || inventory.getClass() != Inventory.class
                || sellerClaim <= 0 || credited <= 0) {
            return null;
        }
        NonNullList<ItemStack> source = access.dtcVendingItems();
        // The sale slot must hold the very object passed as original, not merely an equal stack.
        if (source.getClass() != NonNullList.class || saleSlot < 0
                || saleSlot >= source.size() || source.get(saleSlot) != original) {
            return null;
        }

        List<Seal> before = new ArrayList<>(source.size());
        List<ItemStack> after = new ArrayList<>(source.size());
        // Every slot is sealed; the plan starts as the seals' copies, so live stacks are never
        // touched while planning.
        for (ItemStack current : source) {
            Seal seal = Seal.capture(current);
            if (seal == null) {
                return null;
            }
            before.add(seal);
            after.add(seal.copy);
        }

        Seal offhand = Seal.capture(inventory.m_8020_(40));
        if (offhand == null) {
            return null;
        }
        // Example: a slot of 10 with a claim of 3 leaves remaining 7, and the planned sale slot
        // gets count 7.
        int priorCount = before.get(saleSlot).count;
        if (sellerClaim > priorCount) {
            // Cannot sell more than the slot holds.
            return null;
        }
        int remaining = priorCount - sellerClaim;
        after.set(saleSlot, before.get(saleSlot).copy.m_255036_(remaining));

        // First pass tops up matching stacks, second pass fills empty slots.
        int stillMissing = credited;
        // Example: crediting 20 with a limit of 16 and one matching stack of 10 adds 6 in the
        // first pass, and the second pass puts 14 into the first empty slot. A sale slot emptied
        // by the claim can receive credit in that second pass.
        for (int pass = 0; pass < 2 && stillMissing > 0; pass++) {
            for (int target = 0; target < after.size() && stillMissing > 0; target++) {
                ItemStack candidate = after.get(target);
                boolean empty = candidate.m_41619_();
                boolean eligible = pass == 0
                        ? !empty && ItemStack.m_150942_(candidate, credit)
                                && candidate.m_41753_()
                        : empty;
                if (!eligible) {
                    continue;
                }
                int prior = empty ? 0 : candidate.m_41613_();
                ItemStack prototype = empty ? credit : candidate;
                int limit = prototype.m_41741_();
                if (limit < 1) {
                    return null;
                }
                int add = prior >= limit ? 0 : Math.min(stillMissing, limit - prior);
                if (add > 0) {
                    after.set(target, prototype.m_255036_(prior + add));
                    stillMissing -= add;
                }
            }
        }
        // Leftover credit means there is no room, so the plan is abandoned before any live change.
        if (stillMissing != 0) {
            return null;
        }
        return new VendingSaleInventoryScope(inventory, access, before, offhand, after,
                saleSlot, original, remaining);
    }

    /** Announces every changed slot through setItem; each store must be deferred by deferOwnStore. */
    boolean notifyChanges() {
        if (closed || notified || ACTIVE.get() != null) {
            return false;
        }
        ACTIVE.set(this);
        try {
            for (int slot = 0; slot < after.size(); slot++) {
                // Slots whose plan still matches the original copy are not announced.
                if (ItemStack.m_41728_(before.get(slot).copy, after.get(slot))) {
                    continue;
                }
                intendedSlot = slot;
                intendedValue = after.get(slot);
                intercepted = false;
                // The live setItem call is expected to reach deferOwnStore and skip its store; if
                // it is not intercepted or re-entry was detected, notified stays false and commit
                // will refuse.
                inventory.m_6836_(slot, intendedValue);
                if (!intercepted || invalidated) {
                    return false;
                }
            }
            notified = true;
            return true;
        } finally {
            // Cleared even on failure, so hooks called later on this thread see no active scope.
            intendedSlot = -1;
            intendedValue = null;
            ACTIVE.remove();
        }
    }

    /** Confirms every source the buffer borrowed is still the captured durable object and value. */
    boolean originalCurrent(int selectedSlot) {
        // Requires the same backing list object, the same selected slot, the same size and the
        // same original object in the sale slot.
        if (closed || !notified || invalidated || committed
                || access.dtcVendingItems() != items
                || access.dtcVendingSelected() != selectedSlot
                || items.size() != before.size()
                || items.get(saleSlot) != original) {
            return false;
        }
        ItemStack currentOffhand = inventory.m_8020_(40);
        for (int slot = 0; slot < before.size(); slot++) {
            // Every slot must still hold the sealed object with its count and tag unchanged, and
            // the planned copies and index 40 must be unchanged too.
            if (items.get(slot) != before.get(slot).original || !before.get(slot).current()) {
                return false;
            }
        }
        for (Seal prepared : preparedValues) {
            if (!prepared.current()) {
                return false;
            }
        }
        return currentOffhand == offhand.original && offhand.current();
    }

    /** Publishes the copied plan atomically from the sale's perspective. */
    void commit() {
        if (closed || !notified || invalidated || committed) {
            throw new IllegalStateException("sale scope not ready");
        }
        // Marked committed before publishing, so a scope whose publication failed cannot be
        // committed again.
        committed = true;
        try {
            // The seller stack keeps its identity; only its count changes.
            original.m_41764_(remaining);
            for (int slot = 0; slot < after.size(); slot++) {
                // With a non-zero remainder, the original stack stays in place after being
                // recounted; when nothing remains, the planned value replaces it.
                if (slot == saleSlot && remaining > 0) {
                    continue;
                }
                ItemStack prepared = after.get(slot);
                // The identity check skips slots whose plan is still the untouched copy.
                if (prepared != before.get(slot).copy) {
                    items.set(slot, prepared);
                }
            }
            access.dtcVendingChanged();
        } catch (RuntimeException | LinkageError publication) {
            // On a publication failure, CountedInventoryDelivery.stop is called for this inventory
            // and the error is rethrown.
            CountedInventoryDelivery.stop(inventory);
            throw publication;
        }
    }

    /**
     * Returns a token only for the active scope on the same inventory; each token should be passed
     * to leaveSetItem so depth returns to its prior value.
     */
    public static Object enterSetItem(Inventory inventory) {
        VendingSaleInventoryScope scope = ACTIVE.get();
        if (scope == null || scope.inventory != inventory) {
            return null;
        }
        scope.depth++;
        if (scope.depth != 1) {
            scope.invalidated = true;
        }
        return scope;
    }

    public static void leaveSetItem(Object token) {
        if (token instanceof VendingSaleInventoryScope scope) {
            scope.depth--;
        }
    }

    /**
     * Claims the store only at depth 1 and only for the exact announced slot and the same value
     * object.
     */
    public static boolean deferOwnStore(Inventory inventory, int slot, ItemStack value) {
        VendingSaleInventoryScope scope = ACTIVE.get();
        if (scope == null || scope.inventory != inventory || scope.depth != 1
                || scope.intendedSlot != slot || scope.intendedValue != value) {
            return false;
        }
        scope.intercepted = true;
        return true;
    }

    @Override
    public void close() {
        // Callable in any state; afterwards notifyChanges, originalCurrent and commit all refuse.
        if (ACTIVE.get() == this) {
            ACTIVE.remove();
        }
        closed = true;
    }

    /** Access to intentionally shared vending storage for the duration of one scope. */
    public interface Access {
        NonNullList<ItemStack> dtcVendingItems();

        int dtcVendingSelected();

        void dtcVendingChanged();
    }

    /**
     * Records a stack object together with its copy, its count, its tag reference and a copy of
     * that tag.
     */
    private static final class Seal {
        private final ItemStack original;
        private final ItemStack copy;
        private final int count;
        private final CompoundTag tag;
        private final CompoundTag tagCopy;

        private Seal(ItemStack original, ItemStack copy, int count, CompoundTag tag) {
            this.original = original;
            this.copy = copy;
            this.count = count;
            this.tag = tag;
            this.tagCopy = tag == null ? null : tag.m_6426_();
        }

        static Seal capture(ItemStack original) {
            ItemStack copy = original.m_41777_();
            return new Seal(original, copy, original.m_41613_(), original.m_41783_());
        }

        /**
         * Detects a changed count, a replaced tag object and an edit made in place to the same
         * tag.
         */
        boolean current() {
            return original.m_41613_() == count
                    && original.m_41783_() == tag
                    && Objects.equals(original.m_41783_(), tagCopy);
        }
    }
}
