// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (outside code that cannot be had here): the client's handler of play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/**
 * Minecraft's listener declares a handler for every clientbound play packet, but only these nine
 * are declared here.
 */
public interface ClientGamePacketListener extends PacketListener {
    void setTitleText(ClientboundSetTitleTextPacket packet);

    void setSubtitleText(ClientboundSetSubtitleTextPacket packet);

    void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerContent(ClientboundContainerSetContentPacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);

    void handleContainerSetData(ClientboundContainerSetDataPacket packet);
}
