// Stand-in for net.minecraft.client.gui.screens.TitleScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu. */
public class TitleScreen extends Screen {
    /**
     * No init is defined, so no buttons or logo appear, unlike the game's main menu.
     */
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
