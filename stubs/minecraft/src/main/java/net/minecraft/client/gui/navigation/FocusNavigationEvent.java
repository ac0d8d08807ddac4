// Stand-in for net.minecraft.client.gui.navigation.FocusNavigationEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.navigation;

public class FocusNavigationEvent {
    public static class ArrowNavigation {
    }
    public static class TabNavigation {
    }
}
