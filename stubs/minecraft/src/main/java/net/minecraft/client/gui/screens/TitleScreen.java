// Stand-in for net.minecraft.client.gui.screens.TitleScreen (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
