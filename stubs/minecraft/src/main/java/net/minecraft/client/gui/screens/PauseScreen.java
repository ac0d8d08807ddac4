// Stand-in for net.minecraft.client.gui.screens.PauseScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The game menu, shown with or without its buttons. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    /**
     * No screen init is defined, so no buttons are ever laid out, unlike the game's pause menu.
     */
    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }
}
