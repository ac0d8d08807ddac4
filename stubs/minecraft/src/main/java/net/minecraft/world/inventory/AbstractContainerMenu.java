// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A menu: its slots, the stack carried by the cursor, data slots and the click rules (pick up,
 * place, shift-move, swap with the hotbar, clone, throw, collect all).
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    /** slots */
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    /** containerId */
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    /** What the client was last told: each slot, the carried stack, each data slot. */
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.f_41583_;
    private final List<Integer> remoteData = new ArrayList<>();
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType: the menu's type (a menu made without one has none) */
    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /** checkContainerSize */
    protected static void m_38869_(Container container, int minSize) {
        int size = container.m_6643_();
        if (size < minSize) {
            throw new IllegalArgumentException("Container size " + size + " is smaller than expected " + minSize);
        }
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        remoteSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** addDataSlots */
    protected void m_38884_(ContainerData data) {
        dataSlots.add(data);
        for (int i = 0; i < data.m_6499_(); i++) {
            remoteData.add(0);
        }
    }

    /** The data slots are numbered across the menu's ContainerData in the order they were added. */
    private int dataValue(int id) {
        for (ContainerData data : dataSlots) {
            if (id < data.m_6499_()) {
                return data.m_6413_(id);
            }
            id -= data.m_6499_();
        }
        throw new IndexOutOfBoundsException("data slot " + id);
    }

    /** setData: a data slot's value, as the server sent it */
    public void m_7511_(int id, int value) {
        // An id past the last data slot is silently ignored here, while Minecraft looks the id up
        // in its data slot list and throws IndexOutOfBoundsException.
        for (ContainerData data : dataSlots) {
            if (id < data.m_6499_()) {
                data.m_8050_(id, value);
                return;
            }
            id -= data.m_6499_();
        }
    }

    /** setSynchronizer: from now on the menu's changes go to the client, starting with all of it */
    public void m_150416_(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        m_182423_();
    }

    /** setItem: a slot's stack, as the server sent it */
    public void m_182406_(int slotId, ItemStack stack) {
        m_38853_(slotId).m_5852_(stack);
    }

    /** initializeContents: every slot and the carried stack, as the server sent them */
    public void m_182410_(List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < f_38839_.size(); i++) {
            m_38853_(i).m_5852_(items.get(i));
        }
        this.carried = carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        carried = stack;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }


    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }


    /** broadcastChanges: each slot, the carried stack and each data slot that changed goes to the client */
    public void m_38946_() {
        // Only the synchronizer hears of changes in this stub; Minecraft also tells each added
        // ContainerListener of every changed slot and data value.
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack stack = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(remoteSlots.get(i), stack)) {
                ItemStack copy = stack.m_41777_();
                remoteSlots.set(i, copy);
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, i, copy.m_41777_());
                }
            }
        }
        if (!ItemStack.m_41728_(remoteCarried, carried)) {
            remoteCarried = carried.m_41777_();
            if (synchronizer != null) {
                synchronizer.sendCarriedChange(this, remoteCarried.m_41777_());
            }
        }
        for (int i = 0; i < remoteData.size(); i++) {
            int value = dataValue(i);
            if (remoteData.get(i) != value) {
                remoteData.set(i, value);
                if (synchronizer != null) {
                    synchronizer.sendDataChange(this, i, value);
                }
            }
        }
    }

    /** sendAllDataToRemote: the client is told everything the menu holds */
    public void m_182423_() {
        NonNullList<ItemStack> items = NonNullList.m_122779_();
        for (int i = 0; i < f_38839_.size(); i++) {
            ItemStack copy = f_38839_.get(i).m_7993_().m_41777_();
            remoteSlots.set(i, copy);
            items.add(copy.m_41777_());
        }
        remoteCarried = carried.m_41777_();
        int[] data = new int[remoteData.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = dataValue(i);
            remoteData.set(i, data[i]);
        }
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, items, remoteCarried.m_41777_(), data);
        }
    }

    /** transferState */
    public void m_150414_(AbstractContainerMenu other) {
    }

    /** getRedstoneSignalFromBlockEntity */
    public static int m_38918_(BlockEntity blockEntity) {
        return blockEntity instanceof Container container ? m_38938_(container) : 0;
    }

    /** getRedstoneSignalFromContainer: 0 when empty, else 1 to 15 by how full it is */
    public static int m_38938_(Container container) {
        if (container == null) {
            return 0;
        }
        float fullness = 0.0F;
        boolean any = false;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) {
                fullness += (float) stack.m_41613_() / Math.min(container.m_6893_(), stack.m_41741_());
                any = true;
            }
        }
        fullness /= container.m_6643_();
        return (int) Math.floor(fullness * 14.0F) + (any ? 1 : 0);
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** clickMenuButton */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** removed: the carried stack goes back to the player */
    public void m_6877_(Player player) {
        // Minecraft returns the carried stack only for a server player, dropping it when the
        // player is dead or has disconnected; this stub does it for any player and checks only
        // that the player is alive.
        if (!carried.m_41619_()) {
            if (player.m_6084_()) {
                player.m_150109_().m_150079_(carried);
            } else {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    /** canTakeItemForPickAll */
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** clicked */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Minecraft wraps this call and turns any exception into a crash report naming the click;
        // here exceptions propagate unchanged.
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.m_150109_();
        // This stub has no QUICK_CRAFT handling: in Minecraft dragging with the carried stack
        // spreads it over the dragged slots, while here such clicks do nothing.
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.m_41619_()) {
                    if (button == 0) {
                        player.m_36176_(carried, true);
                        carried = ItemStack.f_41583_;
                    } else {
                        player.m_36176_(carried.m_41620_(1), true);
                    }
                }
                return;
            }
            if (slotId < 0 || slotId >= f_38839_.size()) {
                return;
            }
            if (clickType == ClickType.QUICK_MOVE) {
                Slot slot = f_38839_.get(slotId);
                if (!slot.m_8010_(player)) {
                    return;
                }
                ItemStack moved = m_7648_(player, slotId);
                while (!moved.m_41619_() && ItemStack.m_150942_(slot.m_7993_(), moved)) {
                    moved = m_7648_(player, slotId);
                }
                return;
            }
            Slot slot = f_38839_.get(slotId);
            ItemStack inSlot = slot.m_7993_();
            if (inSlot.m_41619_()) {
                if (!carried.m_41619_()) {
                    int amount = button == 0 ? carried.m_41613_() : 1;
                    carried = slot.m_150656_(carried, amount);
                }
            } else if (slot.m_8010_(player)) {
                if (carried.m_41619_()) {
                    int amount = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                    carried = slot.m_150647_(amount, Integer.MAX_VALUE, player);
                } else if (slot.m_5857_(carried)) {
                    if (ItemStack.m_150942_(inSlot, carried)) {
                        int amount = button == 0 ? carried.m_41613_() : 1;
                        carried = slot.m_150656_(carried, amount);
                    } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                        ItemStack old = inSlot;
                        slot.m_269060_(carried);
                        carried = old;
                    }
                } else if (ItemStack.m_150942_(inSlot, carried)) {
                    ItemStack taken = slot.m_150647_(inSlot.m_41613_(), carried.m_41741_() - carried.m_41613_(), player);
                    carried.m_41769_(taken.m_41613_());
                }
            }
            slot.m_6654_();
        } else if (clickType == ClickType.SWAP && slotId >= 0 && slotId < f_38839_.size()) {
            Slot slot = f_38839_.get(slotId);
            ItemStack hotbar = inventory.m_8020_(button);
            ItemStack inSlot = slot.m_7993_();
            if (hotbar.m_41619_() && inSlot.m_41619_()) {
                return;
            }
            if (hotbar.m_41619_()) {
                if (slot.m_8010_(player)) {
                    inventory.m_6836_(button, inSlot);
                    slot.m_269060_(ItemStack.f_41583_);
                    slot.m_142406_(player, inSlot);
                }
            } else if (inSlot.m_41619_()) {
                if (slot.m_5857_(hotbar)) {
                    int max = slot.m_5866_(hotbar);
                    if (hotbar.m_41613_() > max) {
                        slot.m_269060_(hotbar.m_41620_(max));
                    } else {
                        inventory.m_6836_(button, ItemStack.f_41583_);
                        slot.m_269060_(hotbar);
                    }
                }
            } else if (slot.m_8010_(player) && slot.m_5857_(hotbar)) {
                int max = slot.m_5866_(hotbar);
                if (hotbar.m_41613_() > max) {
                    slot.m_269060_(hotbar.m_41620_(max));
                    slot.m_142406_(player, inSlot);
                    if (!inventory.m_36054_(inSlot)) {
                        player.m_36176_(inSlot, true);
                    }
                } else {
                    inventory.m_6836_(button, inSlot);
                    slot.m_269060_(hotbar);
                    slot.m_142406_(player, inSlot);
                }
            }
        } else if (clickType == ClickType.CLONE && player.m_150110_().f_35937_ && carried.m_41619_() && slotId >= 0
                && slotId < f_38839_.size()) {
            Slot slot = f_38839_.get(slotId);
            if (slot.m_6657_()) {
                ItemStack copy = slot.m_7993_().m_41777_();
                copy.m_41764_(copy.m_41741_());
                carried = copy;
            }
        } else if (clickType == ClickType.THROW && carried.m_41619_() && slotId >= 0 && slotId < f_38839_.size()) {
            Slot slot = f_38839_.get(slotId);
            int amount = button == 0 ? 1 : slot.m_7993_().m_41613_();
            ItemStack thrown = slot.m_150647_(amount, Integer.MAX_VALUE, player);
            player.m_36176_(thrown, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0 && slotId < f_38839_.size()) {
            Slot clickedSlot = f_38839_.get(slotId);
            if (!carried.m_41619_() && (!clickedSlot.m_6657_() || !clickedSlot.m_8010_(player))) {
                int start = button == 0 ? 0 : f_38839_.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < f_38839_.size() && carried.m_41613_() < carried.m_41741_();
                            i += step) {
                        Slot slot = f_38839_.get(i);
                        if (slot.m_6657_() && ItemStack.m_150942_(slot.m_7993_(), carried) && slot.m_8010_(player)
                                && m_5882_(carried, slot)) {
                            ItemStack here = slot.m_7993_();
                            if (pass != 0 || here.m_41613_() != here.m_41741_()) {
                                ItemStack taken = slot.m_150647_(here.m_41613_(),
                                        carried.m_41741_() - carried.m_41613_(), player);
                                carried.m_41769_(taken.m_41613_());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * moveItemStackTo: merges the stack into matching stacks of slots start..end-1 (backwards when
     * reverse), then into the first empty slot that accepts it. True when anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            int i = reverse ? end - 1 : start;
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int max = slot.m_5866_(here);
                    int total = here.m_41613_() + stack.m_41613_();
                    if (total <= max) {
                        stack.m_41764_(0);
                        here.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (here.m_41613_() < max) {
                        stack.m_41774_(max - here.m_41613_());
                        here.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = slot.m_5866_(stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

}
