// Stand-in for net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.network.chat.Component;

import net.minecraft.client.gui.screens.Screen;

/** The new-world dialog, over the state of its choices. */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(Screen lastScreen, WorldCreationContext context) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(context);
    }

    public WorldCreationUiState m_267748_() {
        return uiState;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
