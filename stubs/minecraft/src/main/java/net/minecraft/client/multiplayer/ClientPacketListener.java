// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/** The client's connection to the server: keeps the packets sent, in order. */
public class ClientPacketListener {
    private final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        sent.add(packet);
    }

    public List<Packet<?>> sent() {
        return Collections.unmodifiableList(sent);
    }
}
