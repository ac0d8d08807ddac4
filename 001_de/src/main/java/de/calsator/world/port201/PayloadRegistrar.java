/*
 * Binds each payload type to its own Forge SimpleChannel and routes received payloads to handlers.
 * register puts a Channel into the shared static map, rejecting duplicate ids, and then opens it.
 * Opening creates the Forge channel and registers one message whose encoder, decoder and receiver
 * delegate to the type's codec and handler. Senders and channel queries find channels through the
 * same map. On receipt, work is queued to the main thread: server-bound payloads go to the handler
 * given at registration, and client-bound ones go to Port211.handleClient.
 */
package de.calsator.world.port201;

import de.calsator.world.port211.Port211;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers payload types the way NeoForge's {@code PayloadRegistrar} does, on Forge's network:
 * each payload type gets its own Forge channel named by the type's id, with the registrar's
 * version as the channel version. Client-bound payloads are handed to the handler set with
 * {@link #setClientHandler} (kept in {@link Port211}); server-bound payloads to the handler given
 * here.
 */
public final class PayloadRegistrar {
    private static final Logger LOGGER = LoggerFactory.getLogger("b7_world/port201");

    /** Every registered payload type by id; one channel per type. */
    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new ConcurrentHashMap<>();

    /**
     * Only compared with each type's id to warn about foreign payloads; it is not part of the
     * channel name.
     */
    private final String namespace;
    /**
     * Becomes each channel's protocol version, sent to the peer and compared with the peer's.
     */
    private final String version;

    private PayloadRegistrar(String namespace, String version) {
        this.namespace = Objects.requireNonNull(namespace, "namespace");
        this.version = Objects.requireNonNull(version, "version");
    }

    /** A registrar for the payloads of one mod, with the version both sides must agree on. */
    public static PayloadRegistrar create(String namespace, String version) {
        return new PayloadRegistrar(namespace, version);
    }

    /** A payload the client sends to the server; the handler runs on the server. */
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Required here because receive calls serverHandler for every server-bound message without
        // a null check.
        Objects.requireNonNull(handler, "handler");
        register(type, codec, NetworkDirection.PLAY_TO_SERVER, handler);
        return this;
    }

    /**
     * A payload the server sends to clients; it reaches the handler set with
     * {@link #setClientHandler} for its type, or nothing when none is set.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // There is no server handler; receive sends client-bound payloads to Port211.handleClient
        // instead.
        register(type, codec, NetworkDirection.PLAY_TO_CLIENT, null);
        return this;
    }

    /** Sets (or replaces) the client-side handler of a client-bound payload type. */
    public static <T extends CustomPacketPayload> void setClientHandler(CustomPacketPayload.Type<T> type,
            IPayloadHandler<T> handler) {
        // Nothing here checks that the type was registered with playToClient.
        Port211.registerClient(Objects.requireNonNull(type, "type"), Objects.requireNonNull(handler, "handler"));
    }

    private <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkDirection direction,
            IPayloadHandler<T> serverHandler) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(codec, "codec");
        // A namespace mismatch only logs a warning; the payload still registers under its full id.
        if (!namespace.equals(type.id().m_135827_())) {
            LOGGER.warn("[port201] payload {} registered by the registrar of {}", type.id(), namespace);
        }
        Channel<T> channel = new Channel<>(type, codec, direction, serverHandler, version);
        // putIfAbsent makes the duplicate check and the insert one step. Of two registrations of
        // one id, even from different registrars, exactly one wins and the other throws.
        if (CHANNELS.putIfAbsent(type.id(), channel) != null) {
            throw new IllegalStateException("[port201] payload type registered twice: " + type.id());
        }
        // Runs after the insert, so the map briefly holds a channel whose forge is null;
        // NetworkRegistry.hasChannel checks for that.
        channel.open();
    }

    /** The channel of a registered payload type; an unregistered type throws. */
    static Channel<?> channel(CustomPacketPayload.Type<?> type) {
        // Used by PacketDistributor, which therefore never receives null.
        Channel<?> channel = CHANNELS.get(type.id());
        if (channel == null) {
            throw new IllegalStateException("[port201] payload type not registered: " + type.id());
        }
        return channel;
    }

    /** The channel registered for a payload id, or null. */
    static Channel<?> channel(ResourceLocation id) {
        return CHANNELS.get(id);
    }

    /** What travels in a Forge message: the payload itself. */
    record Message(CustomPacketPayload payload) {
    }

    /** One payload type with its codec, direction and Forge channel. */
    static final class Channel<T extends CustomPacketPayload> {
        final CustomPacketPayload.Type<T> type;
        final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
        final NetworkDirection direction;
        final IPayloadHandler<T> serverHandler;
        final String version;
        /**
         * Not final: open() sets it, and it is null until then.
         */
        SimpleChannel forge;

        Channel(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                NetworkDirection direction, IPayloadHandler<T> serverHandler, String version) {
            this.type = type;
            this.codec = codec;
            this.direction = direction;
            this.serverHandler = serverHandler;
            this.version = version;
        }

        void open() {
            // The channel is named by the payload id, and both version predicates are
            // version::equals, so the peer must report the identical string; "1" against "1.0" is
            // refused.
            forge = net.minecraftforge.network.NetworkRegistry.newSimpleChannel(type.id(), () -> version, version::equals, version::equals);
            // Index 0 is enough because each channel carries one message type; the direction
            // passed limits which way Forge lets the message travel.
            forge.registerMessage(0, Message.class, this::encode, this::decode, this::receive, Optional.of(direction));
        }

        /** Only payloads of this channel's type are written. */
        @SuppressWarnings("unchecked")
        void encode(Message message, FriendlyByteBuf buffer) {
            // Guards the unchecked cast below, which would otherwise hand a payload of another
            // type to this codec.
            if (!type.equals(message.payload().type())) {
                throw new IllegalArgumentException("[port201] payload " + message.payload().type().id()
                        + " sent on channel " + type.id());
            }
            // wrap reuses a buffer that is already registry-aware, or else makes a view with the
            // running server's registries, which are null on a client without a server.
            codec.encode(RegistryFriendlyByteBuf.wrap(buffer), (T) message.payload());
        }

        Message decode(FriendlyByteBuf buffer) {
            return new Message(codec.decode(RegistryFriendlyByteBuf.wrap(buffer)));
        }

        @SuppressWarnings("unchecked")
        void receive(Message message, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context forgeContext = contextSupplier.get();
            // The cast is unchecked but cannot fail, because decode only produces this channel's
            // T.
            T payload = (T) message.payload();
            if (direction == NetworkDirection.PLAY_TO_SERVER) {
                // Handlers run as queued work on the main thread, not on the network thread the
                // message arrived on.
                forgeContext.enqueueWork(() -> serverHandler.handle(payload, new Context(forgeContext, false)));
            } else {
                forgeContext.enqueueWork(() -> Port211.handleClient(payload, new Context(forgeContext, true)));
            }
            // The message is marked handled at once, before the queued handler has run.
            forgeContext.setPacketHandled(true);
        }
    }

    /** The handler's view of a Forge message context. */
    private record Context(NetworkEvent.Context forge, boolean clientBound) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return forge.enqueueWork(task);
        }

        @Override
        public Player player() {
            // Forge has no sender for client-bound messages, so the local player comes from the
            // client side instead.
            return clientBound ? LocalPlayerAccess.player() : forge.getSender();
        }
    }

    /** Loaded only when a client-bound payload arrives, so the server never touches client classes. */
    private static final class LocalPlayerAccess {
        static Player player() {
            return Minecraft.m_91087_().f_91074_;
        }
    }
}
