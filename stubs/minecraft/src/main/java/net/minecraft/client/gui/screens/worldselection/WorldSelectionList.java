// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldSelectionList (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelSummary;

/** The rows of the world list, one per saved world. */
public class WorldSelectionList {
    private final List<WorldListEntry> entries = new ArrayList<>();

    public WorldListEntry add(LevelSummary summary) {
        WorldListEntry entry = new WorldListEntry(summary);
        entries.add(entry);
        return entry;
    }

    public List<WorldListEntry> entries() {
        return List.copyOf(entries);
    }

    /** One saved world in the list. */
    public static final class WorldListEntry {
        final LevelSummary f_101695_;

        WorldListEntry(LevelSummary summary) {
            this.f_101695_ = summary;
        }

        public LevelSummary summary() {
            return f_101695_;
        }

        /** A row: the world's name and folder, and the experimental warning when it has one. */
        public void render(GuiGraphics guiGraphics, int x, int y, int width, int height) {
            // No world icon is drawn in this stub, though the text still starts past a 32-pixel
            // slot; Minecraft's row draws the world's icon in that slot.
            Minecraft minecraft = Minecraft.getInstance();
            guiGraphics.m_280056_(minecraft.font, f_101695_.getLevelName(), x + 32 + 3, y + 1, 0xFFFFFFFF, false);
            guiGraphics.m_280056_(minecraft.font, f_101695_.getLevelId(), x + 32 + 3, y + 12, 0xFF808080, false);
            renderExperimentalWarning(guiGraphics, x, y, width, height);
        }

        /** renderExperimentalWarning: a world made with experimental settings shows the warning icon at the row's right. */
        private void renderExperimentalWarning(GuiGraphics guiGraphics, int x, int y, int width, int height) {
            if (f_101695_.isExperimental()) {
                guiGraphics.m_280411_(ICON_OVERLAY, x + width - 16, y + (height - 16) / 2, 16, 16, 96.0F, 0.0F, 16, 16,
                        256, 256);
            }
        }
    }

    /** The icons of the world list (the warning icon at u 96). */
    private static final ResourceLocation ICON_OVERLAY = new ResourceLocation("textures/gui/world_selection.png");
}
