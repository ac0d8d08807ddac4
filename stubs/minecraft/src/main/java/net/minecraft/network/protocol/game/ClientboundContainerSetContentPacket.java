// Stand-in for net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket (outside code that cannot be had here): every slot of a menu and the carried stack.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetContentPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final List<ItemStack> items;
    private final ItemStack carried;

    /**
     * No state id is taken or written here. Minecraft's packet carries one, as a var-int after the
     * container id.
     */
    public ClientboundContainerSetContentPacket(int containerId, List<ItemStack> items, ItemStack carried) {
        this.containerId = containerId;
        this.items = new ArrayList<>();
        for (ItemStack stack : items) {
            this.items.add(stack.m_41777_());
        }
        this.carried = carried.m_41777_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.writeByte(containerId);
        buffer.m_130130_(items.size());
        for (ItemStack stack : items) {
            ClientboundContainerSetSlotPacket.writeItem(buffer, stack);
        }
        ClientboundContainerSetSlotPacket.writeItem(buffer, carried);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.handleContainerContent(this);
    }

    public int m_131956_() {
        return containerId;
    }

    public List<ItemStack> m_131957_() {
        return items;
    }

    public ItemStack m_182708_() {
        return carried;
    }
}
