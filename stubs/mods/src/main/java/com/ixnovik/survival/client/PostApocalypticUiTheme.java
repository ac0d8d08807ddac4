// Stand-in for com.ixnovik.survival.client.PostApocalypticUiTheme (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

/** Colours of the survival UI theme (ARGB). */
public final class PostApocalypticUiTheme {
    public static final int BACKGROUND = 0xE0141210;
    public static final int PANEL = 0xE01E1B17;
    public static final int BORDER = 0xFF5A5044;
    public static final int TEXT = 0xFFE8E2D6;
    public static final int ACCENT = 0xFFC8792E;

    private PostApocalypticUiTheme() {}
}
