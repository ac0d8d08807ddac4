// Stand-in for net.minecraft.world.inventory.ChestMenu (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest-like menu of rows of nine slots above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        m_38869_(container, rows * 9);
        this.container = container;
        this.containerRows = rows;
        container.m_5856_(inventory.f_35978_);
        int offset = (rows - 4) * 18;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 103 + row * 18 + offset));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, 8 + column * 18, 161 + offset));
        }
    }

    private ChestMenu(MenuType<?> type, int containerId, Inventory inventory, int rows) {
        this(type, containerId, inventory, new SimpleContainer(9 * rows), rows);
    }

    /** oneRow */
    public static ChestMenu m_39234_(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.f_39957_, containerId, inventory, 1);
    }

    /** twoRows */
    public static ChestMenu m_39243_(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.f_39958_, containerId, inventory, 2);
    }

    /** threeRows */
    public static ChestMenu m_39255_(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.f_39959_, containerId, inventory, 3);
    }

    /** fourRows */
    public static ChestMenu m_39258_(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.f_39960_, containerId, inventory, 4);
    }

    /** fiveRows */
    public static ChestMenu m_39244_(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.f_39961_, containerId, inventory, 5);
    }

    /** sixRows */
    public static ChestMenu m_39246_(int containerId, Inventory inventory) {
        return new ChestMenu(MenuType.f_39962_, containerId, inventory, 6);
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    /** quickMoveStack: container slots go to the player's inventory and back */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        // Unlike the game's ChestMenu, which also checks the slot for null before asking whether
        // it holds an item, this stub makes that call on it directly.
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();
            int containerSlots = containerRows * 9;
            if (index < containerSlots) {
                if (!m_38903_(stack, containerSlots, f_38839_.size(), true)) {
                    return ItemStack.f_41583_;
                }
            } else if (!m_38903_(stack, 0, containerSlots, false)) {
                return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) {
                slot.m_269060_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return result;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }

    /** getContainer */
    public Container m_39261_() {
        return container;
    }

}
