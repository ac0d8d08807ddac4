// Stand-in for net.minecraft.network.ConnectionProtocol (outside code that cannot be had here): the stage a connection is in.
package net.minecraft.network;

/**
 * Holds ids only, no packet sets.
 */
public enum ConnectionProtocol {
    HANDSHAKING(-1),
    PLAY(0),
    STATUS(1),
    LOGIN(2);

    private final int id;

    ConnectionProtocol(int id) {
        this.id = id;
    }

    public int m_129582_() {
        return id;
    }
}
