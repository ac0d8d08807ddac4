// Stand-in for net.minecraft.world.entity.player.Inventory (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the offhand, in that
 * order as container slots 0-40.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    private static final int SLOT_OFFHAND = 40;

    /** items */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(INVENTORY_SIZE, ItemStack.f_41583_);
    /** armor */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    /** selected */
    public int f_35977_;
    /** player */
    public final Player f_35978_;
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    /** timesChanged */
    private int f_35981_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    /** getFreeSlot */
    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    /** add: merges into matching stacks, then fills free slots; true when all of it went in */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Merges into main slots in index order only, unlike Minecraft, which first tries the
        // selected hotbar slot and then the offhand.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack here = f_35974_.get(i);
            if (!here.m_41619_() && here.m_41753_() && ItemStack.m_150942_(here, stack)) {
                int move = Math.min(stack.m_41613_(), Math.min(here.m_41741_(), m_6893_()) - here.m_41613_());
                if (move > 0) {
                    here.m_41769_(move);
                    stack.m_41774_(move);
                }
            }
        }
        while (!stack.m_41619_()) {
            int free = m_36050_();
            if (free < 0) {
                break;
            }
            int move = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
            f_35974_.set(free, stack.m_255036_(move));
            stack.m_41774_(move);
        }
        m_6596_();
        // True only when the whole stack fitted, unlike Minecraft's add, which is also true when
        // part fitted and in creative empties a stack that did not fit.
        return stack.m_41619_();
    }

    /** placeItemBackInInventory: what does not fit is dropped at the player */
    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !stack.m_41619_()) {
            f_35978_.m_36176_(stack, false);
        }
    }

    private NonNullList<ItemStack> compartmentOf(int[] slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot[0] < list.size()) {
                return list;
            }
            slot[0] -= list.size();
        }
        return null;
    }

    /** save: every stack with its container slot as "Slot" (armour from 100, offhand 150) */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < f_35974_.size(); i++) {
            addSaved(list, f_35974_.get(i), i);
        }
        for (int i = 0; i < f_35975_.size(); i++) {
            addSaved(list, f_35975_.get(i), 100 + i);
        }
        for (int i = 0; i < f_35976_.size(); i++) {
            addSaved(list, f_35976_.get(i), 150 + i);
        }
        return list;
    }

    private static void addSaved(ListTag list, ItemStack stack, int slot) {
        if (!stack.m_41619_()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128344_("Slot", (byte) slot);
            stack.m_41739_(entry);
            list.add(entry);
        }
    }

    /** load */
    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (stack.m_41619_()) {
                continue;
            }
            if (slot < f_35974_.size()) {
                f_35974_.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + f_35975_.size()) {
                f_35975_.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + f_35976_.size()) {
                f_35976_.set(slot - 150, stack);
            }
        }
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.m_41619_()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentOf(index);
        return list == null ? ItemStack.f_41583_ : list.get(index[0]);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        int[] index = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentOf(index);
        if (list == null || list.get(index[0]).m_41619_() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = list.get(index[0]).m_41620_(amount);
        if (list.get(index[0]).m_41619_()) {
            list.set(index[0], ItemStack.f_41583_);
        }
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentOf(index);
        if (list == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = list.get(index[0]);
        list.set(index[0], ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        int[] index = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : compartmentOf(index);
        if (list != null) {
            list.set(index[0], stack);
            m_6596_();
        }
    }

    @Override
    public void m_6596_() {
        f_35981_++;
    }


    @Override
    public boolean m_6542_(Player player) {
        return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, ItemStack.f_41583_);
            }
        }
    }
}
