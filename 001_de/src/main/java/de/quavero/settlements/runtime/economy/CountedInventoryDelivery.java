/*
 * Plans an insert of the requested units of a prototype on a copy of every slot. It then writes
 * only the changed slots, reading each back and re-verifying the whole inventory and the inserted
 * count. On any failure during writing it rewrites every slot from the original copies. When that
 * restore itself cannot be verified, the fence key goes into a shared identity set, and later
 * inserts for that key are refused. Slots supplies all slot access, so the same logic serves any
 * slot type.
 */
package de.quavero.settlements.runtime.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Inserts an exact count into a generic slot inventory: mergeable stacks are
 * filled first, then empty slots. If writing fails, the original contents are
 * restored; an inventory whose restoration cannot be verified is fenced off
 * from further deliveries.
 */
final class CountedInventoryDelivery {
    private CountedInventoryDelivery() {}

    /**
     * Fenced keys, compared by identity and guarded by their own monitor; this class never removes
     * a key.
     */
    private static final Set<Object> UNCERTAIN =
            Collections.newSetFromMap(new IdentityHashMap<>());

    static boolean available(Object inventory) {
        Objects.requireNonNull(inventory, "inventory identity");
        synchronized (UNCERTAIN) { return !UNCERTAIN.contains(inventory); }
    }

    static void stop(Object inventory) {
        synchronized (UNCERTAIN) { UNCERTAIN.add(inventory); }
    }

    interface Slots<T> {
        int size();
        T get(int slot);
        void set(int slot, T value);
        T copy(T value);
        T withCount(T value, int count);
        int count(T value);
        int capacity(T value);
        boolean canMerge(T target, T prototype);
        boolean same(T left, T right);
        void changed();
    }

    record Result(int inserted, int remainder) {
        Result {
            if (inserted < 0 || remainder < 0) {
                throw new IllegalArgumentException("negative delivery result");
            }
        }
    }

    /**
     * The fence is checked before the argument checks, so a fenced key fails even for a zero
     * request.
     */
    static <T> Result insert(Slots<T> inventory, Object fenceKey,
                             T prototype, int requested) {
        if (!available(fenceKey)) {
            throw new IllegalStateException(
                    "inventory delivery stopped after unconfirmed restoration");
        }
        if (requested < 0) throw new IllegalArgumentException("negative delivery");
        if (requested == 0) return new Result(0, 0);
        if (inventory.count(prototype) <= 0) {
            throw new IllegalArgumentException("empty delivery prototype");
        }

        int size = inventory.size();
        // original keeps the pre-insert contents for verification and restore; shadow is a
        // separate copy that the planning loop edits without touching the inventory.
        List<T> original = new ArrayList<>(size);
        List<T> shadow = new ArrayList<>(size);
        for (int slot = 0; slot < size; slot++) {
            T copy = inventory.copy(inventory.get(slot));
            if (inventory.count(copy) < 0) {
                throw new IllegalArgumentException("negative slot count");
            }
            original.add(copy);
            shadow.add(inventory.copy(copy));
        }

        int remaining = requested;
        // Pass 0 tops up non-empty stacks that can merge with the prototype, and pass 1 fills
        // empty slots with the prototype. With capacity 64, slots [60, empty, empty] and a request
        // of 100, pass 0 adds 4 and pass 1 puts 64 and then 32, leaving 0 remaining.
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int slot = 0; slot < size && remaining > 0; slot++) {
                T current = shadow.get(slot);
                int count = inventory.count(current);
                boolean empty = count == 0;
                if (pass == 0
                        ? (empty || !inventory.canMerge(current, prototype))
                        : !empty) continue;
                T target = empty ? prototype : current;
                int maximum = inventory.capacity(target);
                if (maximum < 1) {
                    throw new IllegalArgumentException("invalid slot capacity");
                }
                // A slot already at or above capacity takes nothing.
                int increment = count >= maximum ? 0 : Math.min(remaining, maximum - count);
                if (increment > 0) {
                    shadow.set(slot, inventory.withCount(target, count + increment));
                    remaining -= increment;
                }
            }
        }
        // Confirms the inventory still matches the copies before any write; a failure here is
        // thrown outside the restore block, so nothing is restored or fenced.
        verify(inventory, original);
        // When nothing fits, no slot is written and changed() is not called.
        if (remaining == requested) return new Result(0, requested);

        try {
            for (int slot = 0; slot < size; slot++) {
                if (!inventory.same(original.get(slot), shadow.get(slot))) {
                    inventory.set(slot, inventory.copy(shadow.get(slot)));
                    if (!inventory.same(inventory.get(slot), shadow.get(slot))) {
                        throw new IllegalStateException("delivery slot readback mismatch: " + slot);
                    }
                }
            }
            inventory.changed();
            verify(inventory, shadow);
            int inserted = 0;
            for (int slot = 0; slot < size; slot++) {
                // Math.addExact throws on overflow, which the catch below treats like any other
                // failure.
                inserted = Math.addExact(inserted, inventory.count(inventory.get(slot))
                        - inventory.count(original.get(slot)));
            }
            if (inserted != requested - remaining) {
                throw new IllegalStateException("delivery count mismatch");
            }
            return new Result(inserted, requested - inserted);
        } catch (RuntimeException first) {
            RuntimeException second = null;
            for (int slot = 0; slot < size; slot++) {
                try {
                    inventory.set(slot, inventory.copy(original.get(slot)));
                    if (!inventory.same(inventory.get(slot), original.get(slot))) {
                        throw new IllegalStateException(
                                "delivery restore readback mismatch: " + slot);
                    }
                } catch (RuntimeException failure) {
                    if (second == null) second = failure;
                    else second.addSuppressed(failure);
                }
            }
            try {
                inventory.changed();
                verify(inventory, original);
            } catch (RuntimeException failure) {
                if (second == null) second = failure;
                else second.addSuppressed(failure);
            }
            // Only an unconfirmed restoration fences the key; either way the caller gets an
            // IllegalStateException whose cause is the first failure.
            if (second != null) stop(fenceKey);
            IllegalStateException reported = new IllegalStateException(
                    second == null ? "delivery failed; inventory restoration verified"
                            : "delivery failed; inventory restoration UNCONFIRMED", first);
            if (second != null) reported.addSuppressed(second);
            throw reported;
        }
    }

    /**
     * Compares the size and every slot with same(), throwing on the first difference.
     */
    private static <T> void verify(Slots<T> inventory, List<T> expected) {
        if (inventory.size() != expected.size()) {
            throw new IllegalStateException("inventory layout changed");
        }
        for (int slot = 0; slot < expected.size(); slot++) {
            if (!inventory.same(inventory.get(slot), expected.get(slot))) {
                throw new IllegalStateException("inventory readback mismatch: " + slot);
            }
        }
    }
}
