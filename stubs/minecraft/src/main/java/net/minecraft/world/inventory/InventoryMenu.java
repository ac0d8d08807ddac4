// Stand-in for net.minecraft.world.inventory.InventoryMenu (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own menu, with the game's slot order: 0 crafting result, 1-4 crafting grid (plain
 * slots, no recipes), 5-8 armour, 9-35 main inventory, 36-44 hotbar, 45 offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    private static final int ARMOR_START = 5;
    private static final int INV_START = 9;
    private static final int USE_ROW_START = 36;
    private static final int USE_ROW_END = 45;

    /** active */
    public final boolean f_39816_;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.f_39816_ = active;
        SimpleContainer crafting = new SimpleContainer(5);
        m_38897_(new Slot(crafting, 0, 154, 28));
        for (int i = 1; i < 5; i++) {
            m_38897_(new Slot(crafting, i, 98 + ((i - 1) % 2) * 18, 18 + ((i - 1) / 2) * 18));
        }
        for (int i = 0; i < 4; i++) {
            // These are plain slots that take any item and any stack size, unlike the game's
            // armour slots, which take only a piece for that equipment slot, one at a time.
            m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, 8 + column * 18, 142));
        }
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /** quickMoveStack: main inventory and hotbar trade places; everything else goes to either */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();
            boolean moved;
            if (index >= INV_START && index < USE_ROW_START) {
                moved = m_38903_(stack, USE_ROW_START, USE_ROW_END, false);
            } else if (index >= USE_ROW_START && index < USE_ROW_END) {
                moved = m_38903_(stack, INV_START, USE_ROW_START, false);
            } else {
                // Here the crafting grid (1-4) fills from the end like the result slot. Armour
                // taken from the inventory never goes to the armour slots. The game moves grid
                // slots forward and sends armour pieces to empty armour slots first.
                moved = m_38903_(stack, INV_START, USE_ROW_END, index < ARMOR_START);
            }
            if (!moved) {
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
}
