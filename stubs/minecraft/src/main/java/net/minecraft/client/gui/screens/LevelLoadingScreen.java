// Stand-in for net.minecraft.client.gui.screens.LevelLoadingScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shown while a world is being prepared; Escape does not close it. */
public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.empty());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
