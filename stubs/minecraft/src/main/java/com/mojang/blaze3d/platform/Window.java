// Stand-in for com.mojang.blaze3d.platform.Window (outside code that cannot be had here); members as the pack calls them.
package com.mojang.blaze3d.platform;

/** A window of a given size in pixels, with a gui scale; no real window is opened. */
public class Window {
    private int width;
    private int height;
    private double guiScale = 1.0;

    /**
     * Unlike the game's Window, no native window is created and the size given here never changes
     * afterwards.
     */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        int scaled = (int) (width / guiScale);
        return width / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int getGuiScaledHeight() {
        int scaled = (int) (height / guiScale);
        return height / guiScale > scaled ? scaled + 1 : scaled;
    }

    public int m_85443_() {
        return getScreenWidth();
    }

    public int m_85444_() {
        return getScreenHeight();
    }

    public int m_85445_() {
        return getGuiScaledWidth();
    }

    public int m_85446_() {
        return getGuiScaledHeight();
    }

}
