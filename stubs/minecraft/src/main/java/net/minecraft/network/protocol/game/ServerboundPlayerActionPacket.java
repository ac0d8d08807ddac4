// Stand-in for net.minecraft.network.protocol.game.ServerboundPlayerActionPacket (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    public static class Action {
    }
}
