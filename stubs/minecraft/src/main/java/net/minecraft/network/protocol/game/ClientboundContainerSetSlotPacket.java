// Stand-in for net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket (outside code that cannot be had here): one slot of a menu changed (container id -1: the carried stack).
package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    /** The container id that stands for the stack the cursor carries. */
    public static final int CARRIED_ITEM = -1;

    private final int containerId;
    private final int slot;
    private final ItemStack stack;

    /**
     * No state id is taken here. Minecraft writes one between the container id and the slot.
     */
    public ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack stack) {
        this.containerId = containerId;
        this.slot = slot;
        this.stack = stack.m_41777_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.writeByte(containerId);
        buffer.writeShort(slot);
        writeItem(buffer, stack);
    }

    /** A stack as its saved tag. */
    static void writeItem(FriendlyByteBuf buffer, ItemStack stack) {
        // Here a stack goes out as its saved tag. Minecraft's item encoding writes a presence
        // flag, then the item id, count and tag.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            net.minecraft.nbt.NbtIo.m_128941_(stack.m_41739_(new CompoundTag()), new java.io.DataOutputStream(bytes));
        } catch (java.io.IOException e) {
            throw new io.netty.handler.codec.EncoderException(e);
        }
        buffer.m_130087_(bytes.toByteArray());
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.handleContainerSetSlot(this);
    }

    public int m_131982_() {
        return containerId;
    }

    public int m_131990_() {
        return slot;
    }

    public ItemStack m_131991_() {
        return stack;
    }
}
