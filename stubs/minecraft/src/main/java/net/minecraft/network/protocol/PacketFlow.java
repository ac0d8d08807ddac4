// Stand-in for net.minecraft.network.protocol.PacketFlow (outside code that cannot be had here): the direction packets travel.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;

    public PacketFlow m_178539_() {
        return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND;
    }
}
