// Stand-in for net.minecraft.network.protocol.game.ServerboundContainerClickPacket (outside code that cannot be had here): a click on a slot of an open container screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;

public class ServerboundContainerClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int slotNum;
    private final int buttonNum;
    private final ClickType clickType;

    public ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ClickType clickType) {
        this.containerId = containerId;
        this.slotNum = slotNum;
        this.buttonNum = buttonNum;
        this.clickType = clickType;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        // Minecraft also writes a state id, the changed slots and the carried item; this stub
        // writes none of them.
        buffer.writeByte(containerId);
        buffer.writeShort(slotNum);
        buffer.writeByte(buttonNum);
        buffer.m_130068_(clickType);
    }

    @Override
    public void m_5797_(ServerGamePacketListener handler) {
        handler.handleContainerClick(this);
    }

    public int getContainerId() {
        return containerId;
    }

    public int getSlotNum() {
        return slotNum;
    }

    public int getButtonNum() {
        return buttonNum;
    }

    public ClickType getClickType() {
        return clickType;
    }
}
