// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The server's side of a player's connection: sends packets down the connection and handles what the client sends
 * up it (slot clicks, button clicks and closes of the open menu, player actions).
 */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    /** connection */
    public final Connection f_9742_;
    /** player */
    public ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
        connection.m_129505_(this);
    }

    /** handleContainerButtonClick: the open menu's button, when the click is for that menu and it is still valid */
    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        // Handlers here run on the calling thread; Minecraft first reschedules each packet onto
        // the server thread.
        ServerPlayer player = f_9743_;
        if (player.f_36096_.f_38840_ == packet.m_133934_() && !player.m_5833_() && player.f_36096_.m_6875_(player)
                && player.f_36096_.m_6366_(player, packet.m_133935_())) {
            player.f_36096_.m_38946_();
        }
    }

    /**
     * handleContainerClick: the click on a slot of the open menu, when the click is for that menu and it is still
     * valid; the slots it changed go back to the client
     */
    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        ServerPlayer player = f_9743_;
        if (player.f_36096_.f_38840_ == packet.getContainerId() && !player.m_5833_()
                && player.f_36096_.m_6875_(player)) {
            // The slot index and state id go unchecked here; Minecraft rejects bad slot indexes
            // and resends the whole menu when the state id does not match.
            player.f_36096_.m_150399_(packet.getSlotNum(), packet.getButtonNum(), packet.getClickType(), player);
            player.f_36096_.m_38946_();
        }
    }

    /** handleContainerClose: the client closed the screen of the open menu */
    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        f_9743_.m_9230_();
    }

    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        m_7502_(packet);
    }

    /** onDisconnect: the player leaves the server */
    @Override
    public void m_7026_(Component reason) {
        // This stub only removes the player from the list; Minecraft also tells the other players
        // that this one left.
        if (server.m_6846_().m_11314_().contains(f_9743_)) {
            server.m_6846_().m_11286_(f_9743_);
        }
    }

    @Override
    public boolean m_6198_() {
        return f_9742_.m_129536_();
    }

    /** send */
    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }

    /**
     * handlePlayerAction: the player swaps the items of its hands, drops one or all of the selected stack, lets go
     * of the item in use, or digs (the game mode breaks the block over the ticks it takes).
     */
    public void m_7502_(ServerboundPlayerActionPacket packet) {
        ServerPlayer player = f_9743_;
        switch (packet.m_134285_()) {
            case SWAP_ITEM_WITH_OFFHAND -> {
                if (!player.m_5833_()) {
                    ItemStack offhand = player.m_6844_(EquipmentSlot.OFFHAND);
                    player.m_8061_(EquipmentSlot.OFFHAND, player.m_6844_(EquipmentSlot.MAINHAND));
                    player.m_8061_(EquipmentSlot.MAINHAND, offhand);
                    player.m_5810_();
                }
            }
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                if (!player.m_5833_()) {
                    Inventory inventory = player.m_150109_();
                    ItemStack selected = inventory.m_36056_();
                    int amount = packet.m_134285_() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS
                            ? selected.m_41613_() : 1;
                    player.m_36176_(inventory.m_7407_(inventory.f_35977_, amount), true);
                }
            }
            case RELEASE_USE_ITEM -> player.m_5810_();
            // The action's sequence number is never acknowledged here; Minecraft sends the client
            // an acknowledgement up to it after each dig action.
            case START_DESTROY_BLOCK, STOP_DESTROY_BLOCK, ABORT_DESTROY_BLOCK -> player.f_8941_.m_214168_(
                    packet.m_134282_(), packet.m_134285_(), packet.m_134283_(), player.m_9236_().m_151558_(),
                    packet.m_237984_());
        }
    }

}
