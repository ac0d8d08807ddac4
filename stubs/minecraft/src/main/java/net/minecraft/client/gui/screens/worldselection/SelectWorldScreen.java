// Stand-in for net.minecraft.client.gui.screens.worldselection.SelectWorldScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

/** The world list: one row per save in the saves folder (each folder with a level.dat), read as the game reads them. */
public class SelectWorldScreen extends Screen {
    private static final int ROW_HEIGHT = 36;

    private final Screen lastScreen;
    private final Path saves;
    private WorldSelectionList list;

    public SelectWorldScreen(Screen lastScreen) {
        this(lastScreen, null);
    }

    public SelectWorldScreen(Screen lastScreen, Path saves) {
        super(Component.translatable("selectWorld.title"));
        this.lastScreen = lastScreen;
        this.saves = saves;
    }

    public WorldSelectionList list() {
        return list;
    }

    @Override
    protected void m_7856_() {
        // Saves are read at once, on every layout, unlike the game, which loads summaries in the
        // background. No search box or world buttons are added either.
        list = new WorldSelectionList();
        LevelStorageSource source = new LevelStorageSource(saves != null ? saves
                : f_96541_.gameDirectory.toPath().resolve("saves"));
        for (LevelStorageSource.LevelDirectory directory : source.findLevelCandidates()) {
            LevelSummary summary = source.m_230820_(directory, false).apply(directory.dataFile(), null);
            if (summary != null) {
                list.add(summary);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int y = 32;
        for (WorldSelectionList.WorldListEntry entry : list.entries()) {
            entry.render(graphics, f_96543_ / 2 - 110, y, 220, ROW_HEIGHT);
            y += ROW_HEIGHT;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
