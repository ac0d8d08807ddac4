/*
 * Registers three menu types under the b7_settlements namespace. Two are built with the Forge
 * factory, so when one opens, the extra buffer the server sent is wrapped and handed to the menu's
 * constructor; the third uses the plain factory. register must be given the mod event bus before
 * registration runs, and the RegistryObject fields only resolve after that.
 */
package de.quavero.settlements.runtime.registry;

import de.calsator.world.port201.RegistryFriendlyByteBuf;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;
import de.quavero.settlements.runtime.vending.VendingMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class RuntimeMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.f_256798_, "b7_settlements");

    /**
     * The factory lambda runs where the menu is opened from a network packet, so the bytes the
     * opening side writes must match what TraderMenu reads from the wrapped buffer.
     */
    public static final RegistryObject<MenuType<TraderMenu>> TRADER = MENUS.register(
            "trader",
            () -> IForgeMenuType.create((windowId, inventory, data) -> new TraderMenu(
                    windowId, inventory, RegistryFriendlyByteBuf.wrap(data))));
    /**
     * Same pattern as the trader menu: the vending menu's contents arrive through the extra buffer
     * rather than from the client's own state.
     */
    public static final RegistryObject<MenuType<VendingMenu>> VENDING = MENUS.register(
            "drink_vending_machine",
            () -> IForgeMenuType.create((windowId, inventory, data) -> new VendingMenu(
                    windowId, inventory, RegistryFriendlyByteBuf.wrap(data))));
    /**
     * No extra data is passed, so WithdrawalChestMenu must have a constructor taking only the
     * window id and the player inventory.
     */
    public static final RegistryObject<MenuType<WithdrawalChestMenu>> WITHDRAWAL_LOOT = MENUS.register(
            "withdrawal_loot",
            () -> new MenuType<>(WithdrawalChestMenu::new, FeatureFlags.f_244332_));

    private RuntimeMenus() {
    }

    /**
     * Attaches the deferred register so the three suppliers run during the registry event; calling
     * it after that event has passed registers nothing.
     */
    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}
