/*
 * Routes payloads to Forge. Each send looks up the channel of the payload's type and checks that
 * the type was registered for the direction of the call. It then hands Forge a Message wrapping
 * the payload, with a Forge target. The channel's encoder later writes the payload with its codec.
 */
package de.calsator.world.port201;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.network.NetworkDirection;

/**
 * Sends registered payloads (NeoForge's {@code PacketDistributor}) through the Forge channel
 * {@link PayloadRegistrar} opened for their type. A payload sent the wrong way is refused.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Sends a client-bound payload to one player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The target fails fast with a named message here, because Forge receives the player only
        // inside a supplier.
        Objects.requireNonNull(player, "player");
        PayloadRegistrar.Channel<?> channel = channel(payload, NetworkDirection.PLAY_TO_CLIENT);
        channel.forge.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new PayloadRegistrar.Message(payload));
    }

    /** Sends a client-bound payload to every player tracking the chunk. */
    public static void sendToPlayersTrackingChunk(LevelChunk chunk, CustomPacketPayload payload) {
        Objects.requireNonNull(chunk, "chunk");
        PayloadRegistrar.Channel<?> channel = channel(payload, NetworkDirection.PLAY_TO_CLIENT);
        channel.forge.send(net.minecraftforge.network.PacketDistributor.TRACKING_CHUNK.with(() -> chunk),
                new PayloadRegistrar.Message(payload));
    }

    /** Sends a server-bound payload from this client to the server. */
    public static void sendToServer(CustomPacketPayload payload) {
        PayloadRegistrar.Channel<?> channel = channel(payload, NetworkDirection.PLAY_TO_SERVER);
        channel.forge.sendToServer(new PayloadRegistrar.Message(payload));
    }

    private static PayloadRegistrar.Channel<?> channel(CustomPacketPayload payload, NetworkDirection direction) {
        Objects.requireNonNull(payload, "payload");
        // Throws IllegalStateException for a type that no registrar registered.
        PayloadRegistrar.Channel<?> channel = PayloadRegistrar.channel(payload.type());
        // A playToServer payload given to sendToPlayer lands here: PLAY_TO_SERVER against
        // PLAY_TO_CLIENT throws IllegalArgumentException before anything is sent.
        if (channel.direction != direction) {
            throw new IllegalArgumentException("[port201] payload " + payload.type().id() + " is registered for "
                    + channel.direction + ", not " + direction);
        }
        return channel;
    }
}
