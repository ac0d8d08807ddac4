// Stand-in for net.minecraftforge.network.simple.SimpleChannel (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

/**
 * A mod channel of indexed message types. A message is written as its index byte followed by its encoder's
 * bytes, then read back on the receiving side and handed to its handler with a {@link NetworkEvent.Context}.
 * Both sides run in this process: messages to the server are received at once; messages to a client go to the
 * client receiver when one is attached ({@link #setClientReceiver}), otherwise into that player's outbox.
 */
public class SimpleChannel {
    private record Registered<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    /** The bytes sent to one player that no client received. */
    public record Sent(ServerPlayer player, byte[] bytes) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Registered<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Registered<?>> byType = new ConcurrentHashMap<>();
    private final List<Sent> outbox = new ArrayList<>();
    private volatile ClientReceiver clientReceiver;
    private volatile Supplier<ServerPlayer> localSender = () -> null;

    /** The client end of the loop: receives the bytes sent to a player. */
    @FunctionalInterface
    public interface ClientReceiver {
        void receive(ServerPlayer player, FriendlyByteBuf buffer);
    }

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) {
            throw new IllegalArgumentException("Message index " + index + " is outside 0..255");
        }
        Registered<M> registered = new Registered<>(index, messageType, encoder, decoder, messageConsumer,
                networkDirection);
        if (byIndex.putIfAbsent(index, registered) != null) {
            throw new IllegalArgumentException("Message index " + index + " already used on channel " + name);
        }
        byType.put(messageType, registered);
    }

    /** The message's index byte and encoded bytes. */
    @SuppressWarnings("unchecked")
    public <M> FriendlyByteBuf encode(M message) {
        Registered<M> registered = (Registered<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Message type " + message.getClass().getName()
                    + " is not registered on channel " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(registered.index());
        registered.encoder().accept(message, buffer);
        return buffer;
    }

    /** Reads one message from the bytes and hands it to its handler; false when the handler left it unhandled. */
    @SuppressWarnings("unchecked")
    public boolean receive(FriendlyByteBuf buffer, NetworkEvent.Context context) {
        int index = buffer.readUnsignedByte();
        Registered<Object> registered = (Registered<Object>) byIndex.get(index);
        // An unknown index throws here, while Forge logs it and drops the message.
        if (registered == null) {
            throw new IllegalStateException("Unknown message index " + index + " on channel " + name);
        }
        if (registered.direction().isPresent() && registered.direction().get() != context.getDirection()) {
            throw new IllegalStateException("Message " + registered.type().getName() + " received "
                    + context.getDirection() + " on channel " + name);
        }
        Object message = registered.decoder().apply(buffer);
        registered.handler().accept(message, () -> context);
        return context.getPacketHandled();
    }

    /** Sends to the players the target names. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            FriendlyByteBuf buffer = encode(message);
            // Nothing goes over a connection, unlike Forge. With a receiver attached, it gets the
            // bytes at once with the index byte still unread. Without one, they are kept in the
            // outbox. Each player gets a freshly encoded buffer because the receiver reads it.
            ClientReceiver receiver = clientReceiver;
            if (receiver != null) {
                receiver.receive(player, buffer);
            } else {
                byte[] bytes = new byte[buffer.readableBytes()];
                buffer.readBytes(bytes);
                synchronized (outbox) {
                    outbox.add(new Sent(player, bytes));
                }
            }
        }
    }

    /** Sends from the client to the server: the server side reads and handles it now. */
    public <M> void sendToServer(M message) {
        // Forge sends over the client's connection. Here the server-side handler runs at once on
        // the calling thread, and the sender is whatever the local sender gives, null unless one
        // was set.
        FriendlyByteBuf buffer = encode(message);
        receive(buffer, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, localSender.get()));
    }

    /** Whether the other end of the connection has this channel in a version both sides accept. */
    public boolean isRemotePresent(Connection connection) {
        String remote = NetworkRegistry.remoteVersion(connection, name);
        return remote != null && clientAcceptedVersions.test(remote) && serverAcceptedVersions.test(remote);
    }

    /** Attaches the client end: bytes sent to players go to it instead of the outbox. */
    public void setClientReceiver(ClientReceiver receiver) {
        this.clientReceiver = receiver;
    }

    /** Names the player a client-side send comes from. */
    public void setLocalSender(Supplier<ServerPlayer> sender) {
        this.localSender = sender;
    }

    /** Takes the bytes sent to players while no client was attached. */
    public List<Sent> drainOutbox() {
        synchronized (outbox) {
            List<Sent> taken = List.copyOf(outbox);
            outbox.clear();
            return taken;
        }
    }
}
