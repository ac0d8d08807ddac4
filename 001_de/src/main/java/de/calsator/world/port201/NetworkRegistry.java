/*
 * Answers whether a peer can receive a payload. It looks up the Forge channel that
 * PayloadRegistrar opened for the id and asks Forge whether the listener's connection announced
 * that channel.
 */
package de.calsator.world.port201;

import b7port.b7_world.B7Alt;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;

/** Channel queries of NeoForge's {@code NetworkRegistry}, answered by Forge's channels. */
public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    /**
     * Whether the other end of the listener's connection has the channel of the payload id: the
     * id must be registered here, and the remote side must have announced the same channel.
     */
    public static boolean hasChannel(Object listener, ResourceLocation id) {
        PayloadRegistrar.Channel<?> channel = PayloadRegistrar.channel(id);
        // An unregistered id, or one whose channel is not opened yet, gives false.
        if (channel == null || channel.forge == null) return false;
        Connection connection = B7Alt.connection(listener);
        return connection != null && channel.forge.isRemotePresent(connection);
    }
}
