// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The client's side of the game mode: it records the container button and slot clicks and the uses on blocks it
 * sends, sends the clicks to the server, and uses a block on the client's level first, as the game does.
 */
public class MultiPlayerGameMode {
    /** One use of the held item on a block: the hand and where the block was hit. */
    public record UseOn(InteractionHand hand, BlockHitResult hit) {
    }

    /** One container button click: the menu's container id and the button id. */
    public record ButtonClick(int containerId, int buttonId) {
    }

    /** One click on a container slot. */
    public record SlotClick(int containerId, int slotId, int button, ClickType type) {
    }

    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private final List<ButtonClick> buttonClicks = new ArrayList<>();
    private final List<SlotClick> slotClicks = new ArrayList<>();
    private final List<UseOn> usesOn = new ArrayList<>();
    private boolean serverControlledInventory;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.add(new ButtonClick(containerId, buttonId));
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    public void m_105208_(int containerId, int buttonId) {
        handleInventoryButtonClick(containerId, buttonId);
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type) {
        // The click is recorded and sent without being applied first to the player's open menu,
        // which Minecraft's client does before sending.
        slotClicks.add(new SlotClick(containerId, slotId, button, type));
        connection.send(new ServerboundContainerClickPacket(containerId, slotId, button, type));
    }

    /** useItemOn: the block is used on the client's level, and the use is sent to the server; the client's result. */
    public InteractionResult m_233732_(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        // No packet is sent and only the block's own use is tried here; Minecraft's method also
        // sends the use to the server and may fall back to using the held item.
        usesOn.add(new UseOn(hand, hit));
        return player.m_9236_().m_8055_(hit.m_82425_()).m_60664_(player.m_9236_(), player, hand, hit);
    }

    public List<UseOn> usesOn() {
        return Collections.unmodifiableList(usesOn);
    }

    public List<SlotClick> slotClicks() {
        return Collections.unmodifiableList(slotClicks);
    }

    public List<ButtonClick> buttonClicks() {
        return Collections.unmodifiableList(buttonClicks);
    }

    public void setServerControlledInventory(boolean serverControlledInventory) {
        this.serverControlledInventory = serverControlledInventory;
    }

    /** True when the player rides something whose inventory the server opens. */
    public boolean isServerControlledInventory() {
        // This returns a flag set by hand; Minecraft works it out from whether the player rides a
        // vehicle with its own inventory screen.
        return serverControlledInventory;
    }

    public boolean m_105292_() {
        return isServerControlledInventory();
    }
}
