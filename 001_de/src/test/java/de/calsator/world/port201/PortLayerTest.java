/*
 * Exercises the port layer's replacements for loader and Java APIs in plain JVM tests. It covers
 * stream codecs, payload registration and in-process delivery, list helpers and attachments stored
 * per holder object. Payloads are registered through PayloadRegistrar and sent through
 * PacketDistributor, which delivers a payload to the registered handler within the call.
 */
package de.calsator.world.port201;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The port layer's codecs, payload channels, list helpers and in-memory attachments. */
class PortLayerTest {

    record Ping(BlockPos pos, int n, String text) implements CustomPacketPayload {
        static final Type<Ping> TYPE = CustomPacketPayload.createType("port_test:ping");
        /**
         * ofMember takes the encoder first and the decoder second, so read must consume the fields
         * in the order write produces them.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Ping> CODEC = StreamCodec.ofMember(Ping::write, Ping::read);

        static Ping read(RegistryFriendlyByteBuf buffer) {
            // Fields are read in write's order (position, number, text), and both sides cap the
            // text at 64.
            return new Ping(buffer.m_130135_(), buffer.m_130242_(), buffer.m_130136_(64));
        }

        void write(RegistryFriendlyByteBuf buffer) {
            buffer.m_130064_(pos);
            buffer.m_130130_(n);
            buffer.m_130072_(text, 64);
        }

        @Override
        public Type<Ping> type() {
            return TYPE;
        }
    }

    record Pong() implements CustomPacketPayload {
        static final Type<Pong> TYPE = new Type<>(new ResourceLocation("port_test", "pong"));

        @Override
        public Type<Pong> type() {
            return TYPE;
        }
    }

    @Test
    void streamCodecRoundTrip() {
        // No registry access is passed; these payloads encode no registry-based values.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        Ping ping = new Ping(new BlockPos(1, -2, 3), 42, "hallo");
        Ping.CODEC.encode(buffer, ping);
        assertEquals(ping, Ping.CODEC.decode(buffer));
        // No bytes are left over, so decode consumed exactly what encode wrote.
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void unitCodecWritesNothingAndRefusesOtherValues() {
        StreamCodec<RegistryFriendlyByteBuf, String> unit = StreamCodec.unit("only");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        unit.encode(buffer, "only");
        assertEquals(0, buffer.readableBytes());
        assertEquals("only", unit.decode(buffer));
        // A unit codec only accepts the value it was built with; any other value fails at encode.
        assertThrows(IllegalStateException.class, () -> unit.encode(buffer, "other"));
    }

    @Test
    void payloadsTravelTheirRegisteredDirectionOnly() {
        AtomicReference<Ping> received = new AtomicReference<>();
        // Ping is registered for the server direction with a handler that stores what arrives, and
        // Pong for the client direction only.
        PayloadRegistrar.create("port_test", "1")
                .playToServer(Ping.TYPE, Ping.CODEC, (payload, context) -> received.set(payload))
                .playToClient(Pong.TYPE, StreamCodec.unit(new Pong()));

        Ping ping = new Ping(BlockPos.f_121853_, 7, "x");
        PacketDistributor.sendToServer(ping);
        // Delivery happens within sendToServer, so the handler has already run when this line
        // checks it.
        assertEquals(ping, received.get());

        // Pong is registered only toward the client, so sending it to the server is refused.
        assertThrows(IllegalArgumentException.class, () -> PacketDistributor.sendToServer(new Pong()));
        // Registering the same payload type a second time is refused.
        assertThrows(IllegalStateException.class,
                () -> PayloadRegistrar.create("port_test", "1").playToClient(Pong.TYPE, StreamCodec.unit(new Pong())));
        assertFalse(NetworkRegistry.hasChannel(null, Ping.TYPE.id()));
    }

    @Test
    void java21ListMethods() {
        List<Integer> list = new ArrayList<>(List.of(1, 2, 3));
        assertEquals(3, J17Lists.last(list));
        assertEquals(List.of(3, 2, 1), J17Lists.reversed(list));
        assertEquals(3, J17Lists.removeLast(list));
        assertEquals(List.of(1, 2), list);
        // The long 5,000,000,000 is beyond int range and clamps to the upper bound 100.
        assertEquals(100, J17Lists.clamp(5_000_000_000L, 0, 100));
        // An empty list throws NoSuchElementException rather than returning null.
        assertThrows(java.util.NoSuchElementException.class, () -> J17Lists.last(new ArrayList<>()));
    }

    @Test
    void attachmentsLiveOnTheirHolder() {
        // The builder's supplier gives 5 as the value a holder gets on first read.
        AttachmentType<Integer> count = AttachmentRegister.create("port_test")
                .register("count", () -> AttachmentType.builder(() -> 5).serialize(Codec.INT).build());
        Object holder = new Object();
        Object other = new Object();
        // getExistingDataOrNull never creates a value, but getData creates and stores the default
        // 5, so hasData becomes true.
        assertNull(Attachments.getExistingDataOrNull(holder, count));
        assertEquals(5, Attachments.getData(holder, count));
        assertTrue(Attachments.hasData(holder, count));
        // setData returns the previous value, here the default 5.
        assertEquals(5, Attachments.setData(holder, count, 9));
        assertEquals(9, Attachments.getExistingDataOrNull(holder, count));
        // Attachments are kept per holder object; the other holder has none.
        assertFalse(Attachments.hasData(other, count));
        // removeData returns the value it took away and leaves the holder without data.
        assertEquals(9, Attachments.removeData(holder, count));
        assertFalse(Attachments.hasData(holder, count));
    }
}
