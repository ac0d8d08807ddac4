// Stand-in for net.minecraft.network.protocol.game.ClientboundOpenScreenPacket (outside code that cannot be had here): the server opened a menu for the player.
package net.minecraft.network.protocol.game;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/**
 * The menu the server opened: its container id, type and title; with the extra data the loader's own opening
 * message carries for menu types that build their client menu from it (null when there is none).
 */
public class ClientboundOpenScreenPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;
    private final FriendlyByteBuf extraData;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) {
        this(containerId, type, title, null);
    }

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, FriendlyByteBuf extraData) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
        this.extraData = extraData;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130130_(containerId);
        // The menu type is written as its registry key, where Minecraft writes its numeric
        // registry id; the extra data is never written.
        buffer.m_130085_(BuiltInRegistries.MENU.getKey(type));
        buffer.m_130083_(title);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.handleOpenScreen(this);
    }

    public int m_132820_() {
        return containerId;
    }

    public MenuType<?> m_132822_() {
        return type;
    }

    public Component m_132823_() {
        return title;
    }

    public FriendlyByteBuf extraData() {
        return extraData;
    }
}
