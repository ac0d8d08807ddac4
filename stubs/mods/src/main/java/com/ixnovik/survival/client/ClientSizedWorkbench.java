// Stand-in for com.ixnovik.survival.client.ClientSizedWorkbench (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

import net.minecraft.client.multiplayer.ClientPacketListener;

/** Client side of the sized workbench: the connection its grid size was received on. */
public final class ClientSizedWorkbench {
    private static ClientPacketListener connection;

    private ClientSizedWorkbench() {}

    /** Binds the state to this connection; a different one drops the state of the previous. */
    public static synchronized void bind(ClientPacketListener value) {
        connection = value;
    }

    public static synchronized ClientPacketListener current() {
        return connection;
    }

    public static synchronized boolean boundTo(ClientPacketListener value) {
        return value != null && connection == value;
    }
}
