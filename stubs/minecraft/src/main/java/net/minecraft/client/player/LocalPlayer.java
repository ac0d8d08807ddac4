// Stand-in for net.minecraft.client.player.LocalPlayer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The player the client controls. */
public class LocalPlayer extends Player {
    public Input f_108618_ = new Input();
    private boolean spectator;
    private boolean creative;
    private int inventoryOpenRequests;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
    }

    public void setGameModeFlags(boolean spectator, boolean creative) {
        this.spectator = spectator;
        this.creative = creative;
    }

    public boolean isSpectator() {
        // Here this flag and the creative flag come from setGameModeFlags, whereas Minecraft reads
        // them from the game mode in the player's tab-list entry.
        return spectator;
    }

    public boolean m_5833_() {
        return isSpectator();
    }

    public boolean isCreative() {
        return creative;
    }

    public boolean m_7500_() {
        return isCreative();
    }

    /** closeContainer: the server is told the screen of its menu closed, then the menu and its screen close here */
    @Override
    public void m_6915_() {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            minecraft.getConnection().send(
                    new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(f_36096_.f_38840_));
        }
        super.m_6915_();
        minecraft.setScreen(null);
    }

    /** Asks the server to open the inventory of what the player rides; counted here. */
    public void m_108628_() {
        // This only counts requests; Minecraft's player sends the server a command packet to open
        // the inventory.
        inventoryOpenRequests++;
    }

    public int inventoryOpenRequests() {
        return inventoryOpenRequests;
    }
}
