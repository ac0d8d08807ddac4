// Stand-in for net.minecraft.client.gui.screens.worldselection.SelectWorldScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.network.chat.Component;

import net.minecraft.client.gui.screens.Screen;

/** The world list. */
public class SelectWorldScreen extends Screen {
    private final Screen lastScreen;

    public SelectWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
