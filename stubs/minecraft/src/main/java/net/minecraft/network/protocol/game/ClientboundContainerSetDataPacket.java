// Stand-in for net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket (outside code that cannot be had here): one data slot of a menu changed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Unlike Minecraft, whose packet also has a constructor that reads the container id, data id and
 * value back from a buffer, this stub only builds the packet from three ints, so it can be written
 * but not decoded from a buffer.
 */
public class ClientboundContainerSetDataPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int id;
    private final int value;

    public ClientboundContainerSetDataPacket(int containerId, int id, int value) {
        this.containerId = containerId;
        this.id = id;
        this.value = value;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.writeByte(containerId);
        buffer.writeShort(id);
        buffer.writeShort(value);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.handleContainerSetData(this);
    }

    public int m_131969_() {
        return containerId;
    }

    public int m_131970_() {
        return id;
    }

    public int m_131971_() {
        return value;
    }
}
