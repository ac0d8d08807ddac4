// Stand-in for net.minecraft.world.inventory.MenuType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

/** A kind of menu and the supplier that makes one for a container id and inventory. */
public class MenuType<T extends AbstractContainerMenu> {
    /** GENERIC_9x1 */
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>(ChestMenu::m_39234_, null);
    /** GENERIC_9x2 */
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>(ChestMenu::m_39243_, null);
    /** GENERIC_9x3 */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(ChestMenu::m_39255_, null);
    /** GENERIC_9x4 */
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>(ChestMenu::m_39258_, null);
    /** GENERIC_9x5 */
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>(ChestMenu::m_39244_, null);
    /** GENERIC_9x6 */
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>(ChestMenu::m_39246_, null);

    private final MenuSupplier<T> constructor;
    /**
     * The chest types above pass null here, where the game gives them its vanilla feature set.
     */
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    /** create */
    public T m_39985_(int containerId, Inventory inventory) {
        return constructor.m_39994_(containerId, inventory);
    }

    /** Forge's create: the client menu, from the extra data the opening sent when its maker reads any. */
    public T create(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        return constructor.create(containerId, inventory, extraData);
    }


    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        /** create */
        T m_39994_(int containerId, Inventory inventory);

        /** A maker that reads no extra data ignores it. */
        default T create(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
            return m_39994_(containerId, inventory);
        }
    }
}
