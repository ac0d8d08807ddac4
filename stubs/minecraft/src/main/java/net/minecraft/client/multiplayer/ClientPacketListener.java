// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The client's connection to the server: keeps the packets sent, in order, and sends them down its connection when it
 * has one; handles those the server sends: a menu the server opened opens here too (its client menu made by the menu
 * type, its screen by {@link MenuScreens}), the contents, slots and data slots of the player's menus are set as the
 * server sent them; titles, sounds and block-entity data are kept as received.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final List<Packet<?>> sent = new ArrayList<>();
    private final List<Packet<?>> received = new ArrayList<>();
    private Component disconnectReason;

    public ClientPacketListener(Minecraft minecraft) {
        this(minecraft, null);
    }

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /**
     * Every packet is recorded here, and with no connection nothing is sent; Minecraft's listener
     * always sends through its connection.
     */
    public void send(Packet<?> packet) {
        sent.add(packet);
        if (connection != null) {
            connection.m_129512_(packet);
        }
    }

    public List<Packet<?>> sent() {
        return Collections.unmodifiableList(sent);
    }

    /** The packets handled so far, in order. */
    public List<Packet<?>> received() {
        return Collections.unmodifiableList(received);
    }

    @Override
    public void setTitleText(ClientboundSetTitleTextPacket packet) {
        // Like the sound and block-entity handlers below, this only records the packet, while
        // Minecraft shows the title, plays the sound or loads the data into the block entity; none
        // of these handlers first moves to the game thread as Minecraft's do.
        received.add(packet);
    }

    @Override
    public void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {
        received.add(packet);
    }

    @Override
    public void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
        received.add(packet);
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        received.add(packet);
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        received.add(packet);
    }

    /** The menu's client side is made from its type (and extra data), and its registered screen opens. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        received.add(packet);
        if (minecraft.player == null) {
            return;
        }
        AbstractContainerMenu menu = packet.m_132822_().create(packet.m_132820_(), minecraft.player.m_150109_(),
                packet.extraData());
        Screen screen = MenuScreens.create(packet.m_132822_(), menu, minecraft.player.m_150109_(), packet.m_132823_());
        if (screen != null) {
            minecraft.player.f_36096_ = menu;
            minecraft.setScreen(screen);
        }
    }

    /** Every slot of the player's inventory menu (container 0) or of the open menu, and the carried stack. */
    @Override
    public void handleContainerContent(ClientboundContainerSetContentPacket packet) {
        received.add(packet);
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        if (packet.m_131956_() == 0) {
            player.f_36095_.m_182410_(packet.m_131957_(), packet.m_182708_());
        } else if (packet.m_131956_() == player.f_36096_.f_38840_) {
            player.f_36096_.m_182410_(packet.m_131957_(), packet.m_182708_());
        }
    }

    /** One slot of the inventory menu or of the open menu, or the carried stack. */
    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        received.add(packet);
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // This stub handles only the carried stack, the inventory menu and the open menu;
        // Minecraft also sets a player-inventory slot directly for container id -2.
        if (packet.m_131982_() == ClientboundContainerSetSlotPacket.CARRIED_ITEM) {
            player.f_36096_.m_142503_(packet.m_131991_());
        } else if (packet.m_131982_() == 0) {
            player.f_36095_.m_182406_(packet.m_131990_(), packet.m_131991_());
        } else if (packet.m_131982_() == player.f_36096_.f_38840_) {
            player.f_36096_.m_182406_(packet.m_131990_(), packet.m_131991_());
        }
    }

    /** One data slot of the open menu. */
    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        received.add(packet);
        LocalPlayer player = minecraft.player;
        if (player != null && packet.m_131969_() == player.f_36096_.f_38840_) {
            player.f_36096_.m_7511_(packet.m_131970_(), packet.m_131971_());
        }
    }

    @Override
    public void m_7026_(Component reason) {
        // Only the reason is stored here, while Minecraft's listener also leaves the game and
        // shows a disconnect screen.
        disconnectReason = reason;
    }

    @Override
    public boolean m_6198_() {
        // This is true until a disconnect is reported; Minecraft asks whether the connection is
        // still open.
        return disconnectReason == null;
    }

    public Component disconnectReason() {
        return disconnectReason;
    }
}
