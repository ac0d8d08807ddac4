/*
 * Lets VendingSaleInventoryScope reach a player inventory's item list and an int field through the
 * Access interface, and bump another counter field. Each call of the wrapped slot-write method is
 * bracketed by enterSetItem and leaveSetItem. Just before that method stores into the item list,
 * deferOwnStore may cancel the rest of the method. Cancelling skips the store and everything after
 * it, while the wrapper's finally block still leaves the scope.
 */
package de.quavero.settlements.runtime.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.quavero.settlements.runtime.economy.VendingSaleInventoryScope;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Exposes the player inventory to the vending sale scope and scopes its slot writes. */
@Mixin(Inventory.class)
public abstract class VendingInventorySaleMixin implements VendingSaleInventoryScope.Access {
    @Shadow @Final private NonNullList<ItemStack> f_35974_;
    @Shadow private int f_35977_;
    @Shadow private int f_35981_;

    @Override public NonNullList<ItemStack> dtcVendingItems() { return f_35974_; }
    @Override public int dtcVendingSelected() { return f_35977_; }
    /**
     * Increments the shadowed counter field by one on each call.
     */
    @Override public void dtcVendingChanged() { f_35981_++; }

    /** Runs every slot write inside a sale inventory scope. */
    @WrapMethod(method = "m_6836_")
    private void dtcVendingSetItemScope(int slot, ItemStack stack, Operation<Void> callOriginal) {
        // The token from enterSetItem is handed back unchanged to leaveSetItem.
        Object scope = VendingSaleInventoryScope.enterSetItem((Inventory) (Object) this);
        try {
            callOriginal.call(slot, stack);
        } finally {
            VendingSaleInventoryScope.leaveSetItem(scope);
        }
    }

    /** Cancels the store into the item list when the sale scope defers it. */
    @Inject(
            method = "m_6836_",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/NonNullList;set(ILjava/lang/Object;)Ljava/lang/Object;"),
            cancellable = true,
            require = 1
    )
    private void dtcVendingAfterHeadNotice(int slot, ItemStack stack, CallbackInfo ci) {
        // The INVOKE injection runs before the set call, and cancelling returns from the method,
        // so the list entry is not written here.
        if (VendingSaleInventoryScope.deferOwnStore((Inventory) (Object) this, slot, stack)) {
            ci.cancel();
        }
    }
}
