// Stand-in for com.ixnovik.survival.client.DtcCharacterScreen (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The character screen: level, XP towards the next level, and free skill points. */
public class DtcCharacterScreen extends Screen {
    private final int level;
    private final long xp;
    private final long nextLevelXp;
    private final int freePoints;

    public DtcCharacterScreen(int level, long xp, long nextLevelXp, int freePoints) {
        super(Component.m_237115_("b7_survival.character.title"));
        this.level = level;
        this.xp = xp;
        this.nextLevelXp = nextLevelXp;
        this.freePoints = freePoints;
    }

    /** Share of the way to the next level, 0 to 1. */
    public float progress() {
        return nextLevelXp <= 0 ? 1.0f : Math.min(1.0f, Math.max(0.0f, xp / (float) nextLevelXp));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = this.f_96543_ / 2 - 100;
        int top = this.f_96544_ / 2 - 30;
        graphics.m_280509_(left, top, left + 200, top + 60, PostApocalypticUiTheme.PANEL);
        graphics.m_280509_(left + 8, top + 40, left + 8 + Math.round(184 * progress()), top + 46, PostApocalypticUiTheme.ACCENT);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("b7_survival.character.level",
                new Object[]{level, freePoints}), left + 8, top + 8, PostApocalypticUiTheme.TEXT, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
