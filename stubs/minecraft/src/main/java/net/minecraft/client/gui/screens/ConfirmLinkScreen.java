// Stand-in for net.minecraft.client.gui.screens.ConfirmLinkScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

import net.minecraft.client.Minecraft;

/** Asks before a link is opened; answering returns to the screen it came from. No browser is started here. */
public class ConfirmLinkScreen extends Screen {
    private final String url;
    private final Screen lastScreen;
    private final boolean trusted;

    public ConfirmLinkScreen(String url, Screen lastScreen, boolean trusted) {
        super(Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"));
        this.url = url;
        this.lastScreen = lastScreen;
        this.trusted = trusted;
    }

    /** Opens the question for the link, to come back to the given screen. */
    public static void confirmLinkNow(String url, Screen lastScreen, boolean trusted) {
        Minecraft.getInstance().m_91152_(new ConfirmLinkScreen(url, lastScreen, trusted));
    }

    public static void m_274480_(String url, Screen lastScreen, boolean trusted) {
        confirmLinkNow(url, lastScreen, trusted);
    }

    public String url() {
        return url;
    }

    public boolean trusted() {
        return trusted;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(lastScreen);
    }
}
