// Stand-in for net.minecraft.client.gui.navigation.FocusNavigationEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.navigation;

/** Why the focus moves: tab (forward or back), an arrow key, or the first focus of a screen. */
public interface FocusNavigationEvent {
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }

    record ArrowNavigation(ScreenDirection direction) implements FocusNavigationEvent {
    }

    record InitialFocus() implements FocusNavigationEvent {
    }
}
