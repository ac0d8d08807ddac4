// Stand-in for net.neoforged.neoforge.client.ClientHooks (outside code that cannot be had here); members as the host calls them.
package net.neoforged.neoforge.client;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client's hooks: the client tick's events on the NeoForge bus. */
public final class ClientHooks {
    private ClientHooks() {
    }

    public static void fireClientTickPre() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
    }

    public static void fireClientTickPost() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
