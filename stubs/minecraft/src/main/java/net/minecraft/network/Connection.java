// Stand-in for net.minecraft.network.Connection (outside code that cannot be had here): one end of a network connection: a netty handler that hands packets to its listener and sends packets out.
package net.minecraft.network;

import com.mojang.logging.LogUtils;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import java.net.SocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import org.slf4j.Logger;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final PacketFlow receiving;
    private final Queue<Packet<?>> pendingWhileClosed = new ConcurrentLinkedQueue<>();
    private Channel channel;
    private SocketAddress address;
    private PacketListener packetListener;
    private ConnectionProtocol protocol = ConnectionProtocol.HANDSHAKING;
    private Component disconnectedReason;
    private boolean disconnectionHandled;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        channel = context.channel();
        address = channel.remoteAddress();
        flushPending();
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        m_129507_(Component.m_237115_("disconnect.endOfStream"));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        // The public class handles a timeout separately and, on a first fault, tries to send the
        // peer a disconnect packet before closing; this stub only logs at debug level and
        // disconnects at once.
        LOGGER.debug("Connection error", cause);
        m_129507_(Component.m_237110_("disconnect.genericReason", "Internal Exception: " + cause));
    }

    /** Hands an incoming packet to the listener while the channel is open. */
    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        if (channel != null && channel.isOpen() && packetListener != null) {
            handle(packet, packetListener);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void handle(Packet<T> packet, PacketListener listener) {
        packet.m_5797_((T) listener);
    }

    public PacketFlow m_178313_() {
        return receiving;
    }

    public PacketFlow m_178314_() {
        return receiving.m_178539_();
    }

    public void m_129498_(ConnectionProtocol protocol) {
        this.protocol = protocol;
    }

    public ConnectionProtocol m_178315_() {
        return protocol;
    }

    public void m_129505_(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener m_129538_() {
        return packetListener;
    }

    /** Sends a packet; while no channel is open it waits and goes out once one is. */
    public void m_129512_(Packet<?> packet) {
        if (m_129536_()) {
            flushPending();
            channel.writeAndFlush(packet);
        } else {
            pendingWhileClosed.add(packet);
        }
    }

    public void send(Packet<?> packet) {
        m_129512_(packet);
    }

    private void flushPending() {
        if (channel == null || !channel.isOpen()) return;
        Packet<?> packet;
        while ((packet = pendingWhileClosed.poll()) != null) channel.writeAndFlush(packet);
    }

    public void m_129483_() {
        flushPending();
    }

    public SocketAddress m_129523_() {
        return address;
    }

    public boolean m_129536_() {
        return channel != null && channel.isOpen();
    }

    public boolean m_129537_() {
        return channel == null;
    }

    public Channel channel() {
        return channel;
    }

    /** Closes the channel and tells the listener once, with the reason. */
    public void m_129507_(Component reason) {
        // The public class stores the reason only when it closes an open channel, and calls the
        // listener's disconnect handler later; this stub always stores the reason and calls the
        // listener here, once.
        if (channel != null && channel.isOpen()) channel.close();
        disconnectedReason = reason;
        if (!disconnectionHandled && packetListener != null) {
            disconnectionHandled = true;
            packetListener.m_7026_(reason);
        }
    }

    public Component m_129540_() {
        return disconnectedReason;
    }
}
